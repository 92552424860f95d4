package de.raldaro.village;

import de.raldaro.shrine.VillageBondType;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/**
 * What a village of the living network asks for during one need cycle. Each village type has two
 * needs that alternate from one completed cycle to the next. Needs are stored by name.
 */
public enum VillageNeed {
    /**
     * Declaration order matters: within a type, the first need starts and next() alternates in
     * this order. Names are saved and read back with valueOf, so renaming a constant makes saved
     * networks load read-only.
     */
    GRANARY_HARVEST(VillageBondType.GRANARY, "wheat", "wheat_seeds"),
    GRANARY_PANTRY(VillageBondType.GRANARY, "bread", "potato"),
    FORGE_FUEL(VillageBondType.FORGE, "coal"),
    FORGE_METAL(VillageBondType.FORGE, "iron_ingot", "copper_ingot"),
    PASTURE_FODDER(VillageBondType.PASTURE, "hay_block", "wheat"),
    PASTURE_TEXTILES(VillageBondType.PASTURE, "white_wool", "leather"),
    APIARY_FLOWERS(VillageBondType.APIARY, "dandelion"),
    APIARY_STORES(VillageBondType.APIARY, "honey_bottle", "honeycomb"),
    ARCHIVE_PAPER(VillageBondType.ARCHIVE, "paper"),
    ARCHIVE_INK(VillageBondType.ARCHIVE, "ink_sac", "feather");

    private final VillageBondType villageType;
    private final List<Identifier> items;

    VillageNeed(VillageBondType villageType, String... items) {
        this.villageType = villageType;
        // Ids take the default namespace: "wheat" becomes minecraft:wheat.
        this.items = Arrays.stream(items).map(Identifier::withDefaultNamespace).toList();
    }

    public VillageBondType villageType() {
        return villageType;
    }

    /** Lower-case name, at most 32 characters; also the suffix of the need's translation key. */
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    public Component label() {
        return Component.translatable("text.village-quest.village_network.need." + key());
    }

    /** True for the items that meet this need, the ones the regional buyback lists among them. */
    public boolean matches(Item item) {
        // A null or unregistered item matches nothing.
        Identifier id = item == null ? null : BuiltInRegistries.ITEM.getKey(item);
        return id != null && items.contains(id);
    }

    /**
     * The need of the next cycle for a village of the given type: the other need of that type.
     * A need of another type starts the type's order again from its first need.
     */
    public static VillageNeed next(VillageBondType type, VillageNeed current) {
        // A null type gives null, so a village without a type gets no need.
        if (type == null) return null;
        List<VillageNeed> own = Arrays.stream(values()).filter(need -> need.villageType == type).toList();
        // Example: GRANARY_HARVEST gives GRANARY_PANTRY, which gives GRANARY_HARVEST again. A null
        // or foreign need has index -1 and yields the first.
        return own.get((own.indexOf(current) + 1) % own.size());
    }
}

// Stand-in for the game's static registries (net.minecraft.core.registries.BuiltInRegistries); owners of the content register into them.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final Registry<Registry<?>> REGISTRY = new Registry<>(Registries.REGISTRY);
    /** Defaulted to minecraft:air. */
    public static final Registry<Block> BLOCK = add(new Registry<>(Registries.BLOCK, Identifier.withDefaultNamespace("air")));
    /** Defaulted to minecraft:air. */
    public static final Registry<Item> ITEM = add(new Registry<>(Registries.ITEM, Identifier.withDefaultNamespace("air")));
    /** Defaulted to minecraft:pig. */
    public static final Registry<EntityType<?>> ENTITY_TYPE =
            add(new Registry<>(Registries.ENTITY_TYPE, Identifier.withDefaultNamespace("pig")));
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = add(new Registry<>(Registries.DATA_COMPONENT_TYPE));
    public static final Registry<Potion> POTION = add(new Registry<>(Registries.POTION));
    public static final Registry<net.minecraft.world.entity.ai.village.poi.PoiType> POINT_OF_INTEREST_TYPE =
            add(new Registry<>(Registries.POINT_OF_INTEREST_TYPE));
    public static final Registry<net.minecraft.world.entity.npc.villager.VillagerProfession> VILLAGER_PROFESSION =
            add(new Registry<>(Registries.VILLAGER_PROFESSION));

    /** Data-driven in the game (not built in): its entries are host data, reached through the registry access. */
    private static final Registry<net.minecraft.world.item.enchantment.Enchantment> ENCHANTMENT =
            add(new Registry<>(Registries.ENCHANTMENT));

    private static <T> Registry<T> add(Registry<T> registry) {
        Registry.register(REGISTRY, registry.key().identifier(), registry);
        return registry;
    }

    static {
        // Keep last. Bootstrap order as in the game: registries, then component types, which then
        // bring in the blocks and their items (see the end of DataComponents and Blocks).
        try {
            // Loading this class also registers component types, blocks, items and potions; the
            // game leaves that to its bootstrap step.
            java.lang.invoke.MethodHandles.lookup().ensureInitialized(net.minecraft.core.component.DataComponents.class);
            java.lang.invoke.MethodHandles.lookup().ensureInitialized(net.minecraft.world.item.alchemy.Potions.class);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

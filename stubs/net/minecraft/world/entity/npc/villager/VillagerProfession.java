// Stand-in for the game's villager profession (net.minecraft.world.entity.npc.villager.VillagerProfession), registered in
// BuiltInRegistries.VILLAGER_PROFESSION: which point of interest is its job site.
package net.minecraft.world.entity.npc.villager;

import java.util.function.Predicate;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.entity.ai.village.poi.PoiTypes;

/**
 * Only the held job site is kept here; the game's profession also has a name, an acquirable job
 * site, requested items, secondary points of interest and a work sound.
 */
public record VillagerProfession(Predicate<Holder<PoiType>> heldJobSite) {
    public static final ResourceKey<VillagerProfession> NONE = register("none", type -> false);
    /**
     * The game also has an armorer profession, which this list lacks.
     */
    public static final ResourceKey<VillagerProfession> BUTCHER = register("butcher", PoiTypes.BUTCHER);
    public static final ResourceKey<VillagerProfession> CARTOGRAPHER = register("cartographer", PoiTypes.CARTOGRAPHER);
    public static final ResourceKey<VillagerProfession> CLERIC = register("cleric", PoiTypes.CLERIC);
    public static final ResourceKey<VillagerProfession> FARMER = register("farmer", PoiTypes.FARMER);
    public static final ResourceKey<VillagerProfession> FISHERMAN = register("fisherman", PoiTypes.FISHERMAN);
    public static final ResourceKey<VillagerProfession> FLETCHER = register("fletcher", PoiTypes.FLETCHER);
    public static final ResourceKey<VillagerProfession> LEATHERWORKER = register("leatherworker", PoiTypes.LEATHERWORKER);
    public static final ResourceKey<VillagerProfession> LIBRARIAN = register("librarian", PoiTypes.LIBRARIAN);
    public static final ResourceKey<VillagerProfession> MASON = register("mason", PoiTypes.MASON);
    public static final ResourceKey<VillagerProfession> NITWIT = register("nitwit", type -> false);
    public static final ResourceKey<VillagerProfession> SHEPHERD = register("shepherd", PoiTypes.SHEPHERD);
    public static final ResourceKey<VillagerProfession> TOOLSMITH = register("toolsmith", PoiTypes.TOOLSMITH);
    public static final ResourceKey<VillagerProfession> WEAPONSMITH = register("weaponsmith", PoiTypes.WEAPONSMITH);

    private static ResourceKey<VillagerProfession> register(String name, ResourceKey<PoiType> jobSite) {
        return register(name, type -> type.is(jobSite));
    }

    private static ResourceKey<VillagerProfession> register(String name, Predicate<Holder<PoiType>> heldJobSite) {
        Registry.register(BuiltInRegistries.VILLAGER_PROFESSION, Identifier.withDefaultNamespace(name),
                new VillagerProfession(heldJobSite));
        return ResourceKey.create(Registries.VILLAGER_PROFESSION, Identifier.withDefaultNamespace(name));
    }
}

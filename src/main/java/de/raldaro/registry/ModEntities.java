/*
 * Creates three entity types as static fields, each registered under the village-quest namespace
 * when the class loads. register() then attaches default attributes to each type, giving the two
 * humanoid types their own attributes and the pack mule the vanilla chested-horse set.
 */
package de.raldaro.registry;

import de.raldaro.entity.AmbientAdventurerEntity;
import de.raldaro.entity.CaravanPackMuleEntity;
import de.raldaro.entity.KingdomNpcEntity;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.equine.Mule;

/** The mod's entity types, under village-quest:<path>, with their default attributes. */
public final class ModEntities {
    /**
     * Both humanoid types share a 0.6 wide, 1.8 tall hitbox and the MISC category, unlike the pack
     * mule, which is CREATURE.
     */
    public static final EntityType<KingdomNpcEntity> KINGDOM_NPC = register("kingdom_npc",
            EntityType.Builder.of(KingdomNpcEntity::new, MobCategory.MISC).sized(0.6F, 1.8F));
    public static final EntityType<AmbientAdventurerEntity> AMBIENT_ADVENTURER = register("ambient_adventurer",
            EntityType.Builder.of(AmbientAdventurerEntity::new, MobCategory.MISC).sized(0.6F, 1.8F));
    /** The caravans' pack mule, mule-sized. */
    public static final EntityType<CaravanPackMuleEntity> CARAVAN_PACK_MULE = register("caravan_pack_mule",
            EntityType.Builder.of(CaravanPackMuleEntity::new, MobCategory.CREATURE).sized(1.3964844F, 1.6F));

    private ModEntities() {}

    /** Registers the types (by loading the class) and their attributes; must run before any of them is made. */
    public static void register() {
        FabricDefaultAttributeRegistry.register(KINGDOM_NPC, KingdomNpcEntity.createAttributes());
        FabricDefaultAttributeRegistry.register(AMBIENT_ADVENTURER, AmbientAdventurerEntity.createAttributes());
        // The mule reuses the vanilla chested-horse attributes instead of a createAttributes of
        // its own.
        FabricDefaultAttributeRegistry.register(CARAVAN_PACK_MULE, Mule.createBaseChestedHorseAttributes());
    }

    private static <T extends Entity> EntityType<T> register(String path, EntityType.Builder<T> builder) {
        // The key is built first because builder.build needs it, and the same identifier then
        // names the registry entry.
        ResourceKey<EntityType<?>> key = ResourceKey.create(Registries.ENTITY_TYPE,
                Identifier.fromNamespaceAndPath("village-quest", path));
        // Registry.register returns the registered type, so each static field holds the very
        // instance the registry keeps.
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, key.identifier(), builder.build(key));
    }
}

// Stand-in for Fabric's entity attribute registration (net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry).
package net.fabricmc.fabric.api.object.builder.v1.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;

public final class FabricDefaultAttributeRegistry {
    private static final Map<EntityType<?>, AttributeSupplier> SUPPLIERS = new HashMap<>();

    private FabricDefaultAttributeRegistry() {}

    public static void register(EntityType<? extends LivingEntity> type, AttributeSupplier.Builder builder) {
        SUPPLIERS.put(type, builder.build());
    }

    /** The stand-in's hook for DefaultAttributes: the supplier registered for the type, or null. */
    public static AttributeSupplier registered(EntityType<?> type) {
        return SUPPLIERS.get(type);
    }
}

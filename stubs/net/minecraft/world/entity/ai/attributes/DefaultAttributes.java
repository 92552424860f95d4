// Stand-in for the game's attribute defaults by entity type (net.minecraft.world.entity.ai.attributes.DefaultAttributes).
package net.minecraft.world.entity.ai.attributes;

import net.fabricmc.fabric.api.object.builder.v1.entity.FabricDefaultAttributeRegistry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;

/**
 * Fabric's registrations first (as its hook into this class does), then the player's and the iron golem's;
 * any other type has the plain living defaults (the game itself has a table for each vanilla type).
 */
public final class DefaultAttributes {
    private static final AttributeSupplier PLAYER = LivingEntity.createLivingAttributes()
            .add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
            .add(Attributes.BLOCK_INTERACTION_RANGE).build();
    private static final AttributeSupplier IRON_GOLEM = LivingEntity.createLivingAttributes()
            .add(Attributes.MAX_HEALTH, 100.0).add(Attributes.MOVEMENT_SPEED, 0.25).add(Attributes.ATTACK_DAMAGE, 15.0).build();
    private static final AttributeSupplier LIVING = LivingEntity.createLivingAttributes().build();

    private DefaultAttributes() {}

    public static AttributeSupplier getSupplier(EntityType<? extends LivingEntity> type) {
        AttributeSupplier registered = FabricDefaultAttributeRegistry.registered(type);
        if (registered != null) return registered;
        if (type == EntityTypes.PLAYER) return PLAYER;
        // Any other type gets living defaults here; the game's table lookup gives null.
        return type == EntityTypes.IRON_GOLEM ? IRON_GOLEM : LIVING;
    }
}

// Stand-in for the game's attribute modifier (net.minecraft.world.entity.ai.attributes.AttributeModifier): an id, an amount and how it applies.
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.resources.Identifier;

public record AttributeModifier(Identifier id, double amount, Operation operation) {
    /** Only the added amount is used by the mod. */
    public enum Operation {
        ADD_VALUE
    }
}

// Stand-in for the game's attribute value of one entity (net.minecraft.world.entity.ai.attributes.AttributeInstance): a base value and modifiers.
package net.minecraft.world.entity.ai.attributes;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;

/** Modifiers are kept by id with their added amounts. */
public class AttributeInstance {
    private final Holder<Attribute> attribute;
    private final Map<Identifier, Double> modifiers = new HashMap<>();
    private double baseValue;

    public AttributeInstance(Holder<Attribute> attribute, double baseValue) {
        this.attribute = attribute;
        this.baseValue = baseValue;
    }

    public void setBaseValue(double baseValue) {
        this.baseValue = baseValue;
    }

    /** Not saved with the entity; one with the same id is replaced. */
    public void addTransientModifier(AttributeModifier modifier) {
        modifiers.put(modifier.id(), modifier.amount());
    }

    public void removeModifier(Identifier id) {
        modifiers.remove(id);
    }

    public boolean hasModifier(Identifier id) {
        return modifiers.containsKey(id);
    }

    /** The base value plus the added amounts of the modifiers. */
    public double getValue() {
        // Unlike the game, the sum is not clamped to the attribute's range.
        double value = baseValue;
        for (double amount : modifiers.values()) value += amount;
        return value;
    }
}

// Stand-in for the game's equipment slot groups (net.minecraft.world.entity.EquipmentSlotGroup): where an item's modifiers apply.
package net.minecraft.world.entity;

public enum EquipmentSlotGroup {
    /**
     * Only the off-hand group exists here.
     */
    OFFHAND(EquipmentSlot.OFFHAND);

    private final EquipmentSlot slot;

    EquipmentSlotGroup(EquipmentSlot slot) {
        this.slot = slot;
    }

    public boolean test(EquipmentSlot slot) {
        return this.slot == slot;
    }
}

// Stand-in for the game's item model lookup (net.minecraft.client.renderer.item.ItemModelResolver): fills an item snapshot; models only show.
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ItemModelResolver {
    /**
     * Only emptiness is recorded; the game's resolver also fills in the item's model.
     */
    public void updateForLiving(ItemStackRenderState state, ItemStack stack, ItemDisplayContext context, LivingEntity entity) {
        state.empty = stack.isEmpty();
    }
}

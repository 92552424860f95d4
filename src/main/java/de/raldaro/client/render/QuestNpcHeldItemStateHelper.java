package de.raldaro.client.render;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Held-item extraction for NPCs when another client mod has changed the game's own: the main hand
 * goes on the main arm, the off hand on the other, and an item whose model fails is left out
 * instead of breaking the frame.
 */
public final class QuestNpcHeldItemStateHelper {
    private QuestNpcHeldItemStateHelper() {
    }

    public static void extractSafeHeldItemState(LivingEntity entity, AvatarRenderState state, ItemModelResolver items) {
        // Hands follow the main arm: a left-handed NPC has its main-hand item on the left.
        state.mainArm = entity.getMainArm();
        boolean rightMain = state.mainArm == HumanoidArm.RIGHT;
        ItemStack right = rightMain ? entity.getMainHandItem() : entity.getOffhandItem();
        ItemStack left = rightMain ? entity.getOffhandItem() : entity.getMainHandItem();
        resolve(state.rightHandItem, right, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, entity, items);
        resolve(state.leftHandItem, left, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, entity, items);
        // A hand with an item is raised as if holding it; the renderer may still override the pose.
        state.rightArmPose = state.rightHandItem.isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
        state.leftArmPose = state.leftHandItem.isEmpty() ? HumanoidModel.ArmPose.EMPTY : HumanoidModel.ArmPose.ITEM;
    }

    private static void resolve(ItemStackRenderState target, ItemStack stack, ItemDisplayContext context,
                                LivingEntity entity, ItemModelResolver items) {
        // Cleared first, so an empty stack or a failed model leaves nothing from an earlier frame.
        target.clear();
        if (stack.isEmpty()) return;
        try {
            // Only RuntimeException is caught. Errors still propagate.
            items.updateForLiving(target, stack, context, entity);
        } catch (RuntimeException failure) {
            // A model another mod broke hides the item for this frame.
            target.clear();
        }
    }
}

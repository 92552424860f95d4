// Stand-in for the game's snapshot of an entity holding items (net.minecraft.client.renderer.entity.state.ArmedEntityRenderState).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class ArmedEntityRenderState extends LivingEntityRenderState {
    public HumanoidArm mainArm = HumanoidArm.RIGHT;
    public HumanoidModel.ArmPose rightArmPose = HumanoidModel.ArmPose.EMPTY;
    public HumanoidModel.ArmPose leftArmPose = HumanoidModel.ArmPose.EMPTY;
    public final ItemStackRenderState rightHandItem = new ItemStackRenderState();
    public final ItemStackRenderState leftHandItem = new ItemStackRenderState();

    /** The game's own extraction of the held items: main hand on the main arm, off hand on the other. */
    public static void extractArmedEntityRenderState(LivingEntity entity, ArmedEntityRenderState state,
            ItemModelResolver items, float partialTick) {
        state.mainArm = entity.getMainArm();
        boolean rightMain = state.mainArm == HumanoidArm.RIGHT;
        ItemStack right = rightMain ? entity.getMainHandItem() : entity.getOffhandItem();
        ItemStack left = rightMain ? entity.getOffhandItem() : entity.getMainHandItem();
        items.updateForLiving(state.rightHandItem, right, ItemDisplayContext.THIRD_PERSON_RIGHT_HAND, entity);
        items.updateForLiving(state.leftHandItem, left, ItemDisplayContext.THIRD_PERSON_LEFT_HAND, entity);
    }
}

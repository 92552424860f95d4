/*
 * Draws the items in an NPC's right and left hand from the state already filled for this frame.
 * Each hand gets its own pushed pose: the model moves it to that hand's pivot, two turns and an
 * offset bring the item to the palm, and the item submits itself with the entity's light, overlay
 * and outline.
 */
package de.raldaro.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.entity.HumanoidArm;

/**
 * Draws the items an NPC holds from the state that QuestNpcHeldItemStateHelper filled, in place of
 * the game's held-item layer.
 */
public final class QuestNpcHeldItemLayer extends RenderLayer<AvatarRenderState, QuestNpcPlayerModel> {
    public QuestNpcHeldItemLayer(RenderLayerParent<AvatarRenderState, QuestNpcPlayerModel> parent) {
        super(parent);
    }

    @Override
    public void submit(PoseStack poses, SubmitNodeCollector collector, int light, AvatarRenderState state, float yRot,
                       float xRot) {
        // An invisible NPC shows neither item.
        if (state.isInvisible) return;
        hand(poses, collector, light, state, HumanoidArm.RIGHT, state.rightHandItem);
        hand(poses, collector, light, state, HumanoidArm.LEFT, state.leftHandItem);
    }

    private void hand(PoseStack poses, SubmitNodeCollector collector, int light, AvatarRenderState state,
                      HumanoidArm arm, ItemStackRenderState item) {
        // An empty hand skips the push and pop entirely.
        if (item.isEmpty()) return;
        poses.pushPose();
        getParentModel().translateToHand(state, arm, poses);
        // From the hand pivot to the palm, with the item pointing forward: the game's own
        // placement.
        poses.mulPose(Axis.XP.rotationDegrees(-90.0F));
        poses.mulPose(Axis.YP.rotationDegrees(180.0F));
        // The sideways offset is mirrored per arm: +1/16 for the right hand, -1/16 for the left.
        poses.translate((arm == HumanoidArm.LEFT ? -1 : 1) / 16.0F, 0.125F, -0.625F);
        item.submit(poses, collector, light, LivingEntityRenderer.getOverlayCoords(state, 0.0F), state.outlineColor);
        // Undoes this hand's transforms so the next hand starts from the entity's pose.
        poses.popPose();
    }
}

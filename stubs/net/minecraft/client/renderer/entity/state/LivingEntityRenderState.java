// Stand-in for the game's per-frame living entity snapshot (net.minecraft.client.renderer.entity.state.LivingEntityRenderState).
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
}

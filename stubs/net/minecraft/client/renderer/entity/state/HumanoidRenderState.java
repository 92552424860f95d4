// Stand-in for the game's humanoid snapshot (net.minecraft.client.renderer.entity.state.HumanoidRenderState).
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends ArmedEntityRenderState {
}

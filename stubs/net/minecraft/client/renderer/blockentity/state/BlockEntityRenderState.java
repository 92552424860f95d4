// Stand-in for the game's per-frame block entity render snapshot (net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState); nothing is rendered.
package net.minecraft.client.renderer.blockentity.state;

public class BlockEntityRenderState {
}

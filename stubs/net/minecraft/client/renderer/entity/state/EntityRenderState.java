// Stand-in for the game's per-frame entity snapshot (net.minecraft.client.renderer.entity.state.EntityRenderState).
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public boolean isInvisible;
    public int outlineColor;
}

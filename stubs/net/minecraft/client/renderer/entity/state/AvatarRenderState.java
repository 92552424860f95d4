// Stand-in for the game's player-shaped snapshot (net.minecraft.client.renderer.entity.state.AvatarRenderState): a humanoid with a skin.
package net.minecraft.client.renderer.entity.state;

import net.minecraft.world.entity.player.PlayerSkin;

public class AvatarRenderState extends HumanoidRenderState {
    public PlayerSkin skin;
}

// Stand-in for the game's player skin (net.minecraft.world.entity.player.PlayerSkin): body, cape and elytra textures and the arm width.
package net.minecraft.world.entity.player;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra,
        PlayerModelType model, boolean secure) {
    public static PlayerSkin insecure(ClientAsset.Texture body, ClientAsset.Texture cape, ClientAsset.Texture elytra,
            PlayerModelType model) {
        return new PlayerSkin(body, cape, elytra, model, false);
    }
}

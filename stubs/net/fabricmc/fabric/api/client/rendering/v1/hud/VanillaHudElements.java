// Stand-in for Fabric's ids of the game's HUD layers (net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements).
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.resources.Identifier;

public final class VanillaHudElements {
    private VanillaHudElements() {}

    public static final Identifier BOSS_BAR = Identifier.withDefaultNamespace("boss_bar");
}

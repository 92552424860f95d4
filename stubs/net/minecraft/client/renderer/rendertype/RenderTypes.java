// Stand-in for the game's render type factory (net.minecraft.client.renderer.rendertype.RenderTypes).
package net.minecraft.client.renderer.rendertype;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private RenderTypes() {}

    public static RenderType entityCutout(Identifier texture) {
        return new RenderType("entity_cutout[" + texture + "]");
    }
}

// Stand-in for the game's render type (net.minecraft.client.renderer.rendertype.RenderType): how a model is drawn, here only its name.
package net.minecraft.client.renderer.rendertype;

public final class RenderType {
    private final String name;

    RenderType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

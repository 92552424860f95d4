// Stand-in for the game's client asset reference (net.minecraft.core.ClientAsset): an id and, for textures, the texture path.
package net.minecraft.core;

import net.minecraft.resources.Identifier;

public interface ClientAsset {
    Identifier id();

    interface Texture extends ClientAsset {
        Identifier texturePath();
    }
}

/*
 * Holds the visibility, active flag, rotation and bob values read when drawing each frame.
 */
package de.raldaro.client.render;

import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

public final class WayshrineCrystalRenderState extends BlockEntityRenderState {
    public boolean visible;
    public boolean active;
    public float rotation;
    public float bob;
}

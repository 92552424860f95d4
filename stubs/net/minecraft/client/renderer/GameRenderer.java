// Stand-in for the client's frame renderer (net.minecraft.client.renderer.GameRenderer): the camera; no frame is drawn.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.world.phys.Vec3;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera mainCamera() {
        return mainCamera;
    }

    /**
     * A world point in normalised screen coordinates (-1..1 across the window). No frame is drawn, so
     * nothing has a place on screen: every coordinate is NaN.
     */
    public Vec3 projectPointToScreen(Vec3 point) {
        return new Vec3(Double.NaN, Double.NaN, Double.NaN);
    }
}

// Stand-in for the client's camera (net.minecraft.client.Camera): where the view is and where it looks; no frame is drawn, so it stays at the origin looking south.
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

public class Camera {
    /**
     * Fixed here; the game's camera follows the viewed entity.
     */
    private final Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private final float xRot = 0.0F;
    private final float yRot = 0.0F;

    public Vec3 position() {
        return position;
    }

    /** Pitch in degrees. */
    public float xRot() {
        return xRot;
    }

    /** Yaw in degrees. */
    public float yRot() {
        return yRot;
    }
}

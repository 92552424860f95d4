// Stand-in for the game's mob head control (net.minecraft.world.entity.ai.control.LookControl); looking is only shown, so it holds the wanted point.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class LookControl {
    private Vec3 wanted;

    public void setLookAt(Entity entity, float maxYaw, float maxPitch) {
        // Ignores the game's turn limits.
        setLookAt(entity.getX(), entity.getEyeY(), entity.getZ());
    }

    public void setLookAt(double x, double y, double z) {
        wanted = new Vec3(x, y, z);
    }
}

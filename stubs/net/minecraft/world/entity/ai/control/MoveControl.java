// Stand-in for the game's mob move control (net.minecraft.world.entity.ai.control.MoveControl); the plain mob moves by its path, so this holds the wish.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.phys.Vec3;

public class MoveControl {
    private Vec3 wanted;
    private double speed;

    public void setWantedPosition(double x, double y, double z, double speed) {
        this.wanted = new Vec3(x, y, z);
        this.speed = speed;
    }
}

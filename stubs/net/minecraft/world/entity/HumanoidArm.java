// Stand-in for the game's arm sides (net.minecraft.world.entity.HumanoidArm).
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT,
    RIGHT
}

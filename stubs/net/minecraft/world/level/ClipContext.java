// Stand-in for a ray through the level (net.minecraft.world.level.ClipContext): from, to, what blocks it and who casts it.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public record ClipContext(Vec3 from, Vec3 to, Block block, Fluid fluid, Entity entity) {
    /** Which block shapes stop the ray; only collision shapes exist here. */
    public enum Block {
        COLLIDER
    }

    /** Which fluids stop the ray; the stand-in has no fluid blocks. */
    public enum Fluid {
        NONE
    }

    public Vec3 getFrom() {
        return from;
    }

    public Vec3 getTo() {
        return to;
    }
}

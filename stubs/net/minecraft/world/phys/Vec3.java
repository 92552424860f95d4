// Stand-in for the game's 3D vector (net.minecraft.world.phys.Vec3): an immutable position.
package net.minecraft.world.phys;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

/**
 * An immutable x, y, z vector with vector arithmetic, distances, a unit vector from pitch and yaw,
 * and a codec that writes a three-number list and fails to parse a list that does not give exactly
 * three numbers.
 */
public class Vec3 {
    /** A list of the three coordinates, as the game saves an entity's "Pos". */
    public static final Codec<Vec3> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Vec3 value) {
            return DataResult.success(ops.createList(List.of(value.x, value.y, value.z).stream().map(ops::createDouble)));
        }

        @Override
        public <T> DataResult<Vec3> parse(DynamicOps<T> ops, T input) {
            return ops.getStream(input).flatMap(entries -> {
                List<Double> xyz = entries.map(entry -> ops.getNumberValue(entry).result().map(Number::doubleValue)
                        .orElse(Double.NaN)).toList();
                return xyz.size() != 3 || xyz.contains(Double.NaN) ? DataResult.error(() -> "Invalid position " + input)
                        : DataResult.success(new Vec3(xyz.get(0), xyz.get(1), xyz.get(2)));
            });
        }
    };

    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** The unit vector a head turned by the pitch (xRot) and yaw (yRot), in degrees, looks along. */
    public static Vec3 directionFromRotation(float xRot, float yRot) {
        double pitch = Math.toRadians(xRot), yaw = Math.toRadians(-yRot);
        return new Vec3(Math.sin(yaw) * Math.cos(pitch), -Math.sin(pitch), Math.cos(yaw) * Math.cos(pitch));
    }

    public Vec3 add(double dx, double dy, double dz) {
        return new Vec3(x + dx, y + dy, z + dz);
    }

    public Vec3 subtract(Vec3 other) {
        return new Vec3(x - other.x, y - other.y, z - other.z);
    }

    /** The unit vector along this one; the zero vector stays zero. */
    public Vec3 normalize() {
        double length = Math.sqrt(x * x + y * y + z * z);
        return length < 1.0E-5 ? new Vec3(0, 0, 0) : new Vec3(x / length, y / length, z / length);
    }

    public double dot(Vec3 other) {
        return x * other.x + y * other.y + z * other.z;
    }

    public double distanceTo(Vec3 other) {
        return Math.sqrt(distanceToSqr(other));
    }

    public double distanceToSqr(Vec3 other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Vec3 other && Double.compare(x, other.x) == 0 && Double.compare(y, other.y) == 0
                && Double.compare(z, other.z) == 0;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(x) * 961 + Double.hashCode(y) * 31 + Double.hashCode(z);
    }

    @Override
    public String toString() {
        return "(" + x + ", " + y + ", " + z + ")";
    }
}

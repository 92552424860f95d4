// Stand-in for the game's save format version (net.minecraft.world.level.storage.DataVersion).
package net.minecraft.world.level.storage;

public record DataVersion(int version) {
}

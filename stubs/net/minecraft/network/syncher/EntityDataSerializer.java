// Stand-in for the game's synced entity value type (net.minecraft.network.syncher.EntityDataSerializer).
package net.minecraft.network.syncher;

public interface EntityDataSerializer<T> {
}

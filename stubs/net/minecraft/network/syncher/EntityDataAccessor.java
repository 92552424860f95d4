// Stand-in for the game's synced entity value key (net.minecraft.network.syncher.EntityDataAccessor).
package net.minecraft.network.syncher;

public record EntityDataAccessor<T>(int id, EntityDataSerializer<T> serializer) {
}

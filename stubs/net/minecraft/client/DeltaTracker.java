// Stand-in for the game's frame timing (net.minecraft.client.DeltaTracker); nothing is animated, so it holds nothing.
package net.minecraft.client;

public interface DeltaTracker {
}

// Stand-in for the game's world generation noises (net.minecraft.world.level.levelgen.RandomState); the stand-in generates nothing.
package net.minecraft.world.level.levelgen;

public final class RandomState {
}

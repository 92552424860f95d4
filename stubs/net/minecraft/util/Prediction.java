// Stand-in for the game's client-prediction choice for item drops (net.minecraft.util.Prediction).
package net.minecraft.util;

public enum Prediction {
    SERVER_ONLY
}

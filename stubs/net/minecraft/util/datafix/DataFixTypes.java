// Stand-in for the game's data fixer kinds (net.minecraft.util.datafix.DataFixTypes); the host fixes nothing, data is read as written.
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL
}

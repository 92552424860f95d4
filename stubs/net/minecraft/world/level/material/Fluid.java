// Stand-in for the game's fluid kind (net.minecraft.world.level.material.Fluid).
package net.minecraft.world.level.material;

public class Fluid {
}

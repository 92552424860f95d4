// Stand-in for the game's block set type (net.minecraft.world.level.block.state.properties.BlockSetType): whether its doors open by hand.
package net.minecraft.world.level.block.state.properties;

public record BlockSetType(String name, boolean canOpenByHand) {
    public static final BlockSetType OAK = new BlockSetType("oak", true);
}

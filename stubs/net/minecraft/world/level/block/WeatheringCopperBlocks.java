// Stand-in for the game's family of one copper block in its four ageing stages, unwaxed and waxed (net.minecraft.world.level.block.WeatheringCopperBlocks).
package net.minecraft.world.level.block;

public record WeatheringCopperBlocks(Stages weathering, Stages waxed) {
    /** One block per ageing stage. */
    public record Stages(Block unaffected, Block exposed, Block weathered, Block oxidized) {
    }
}

// Stand-in for the game's provider of one fixed block state (net.minecraft.world.level.levelgen.feature.stateproviders.SimpleStateProvider).
package net.minecraft.world.level.levelgen.feature.stateproviders;

import net.minecraft.world.level.block.state.BlockState;

public class SimpleStateProvider extends BlockStateProvider {
    private final BlockState state;

    public SimpleStateProvider(BlockState state) {
        this.state = state;
    }

    public BlockState state() {
        return state;
    }
}

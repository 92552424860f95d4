// Stand-in for the game's chunk (net.minecraft.world.level.chunk.LevelChunk): the block states of one 16x16 column.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** Holds only the blocks that are not air. */
public class LevelChunk {
    private final ChunkPos pos;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();

    public LevelChunk(ChunkPos pos) {
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return pos;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    /** Returns the state before the change, or null when the block already had this state. */
    public BlockState setBlockState(BlockPos pos, BlockState state, int flags) {
        // Flags ignored; the game also updates heightmaps, light and block entities.
        BlockState before = getBlockState(pos);
        if (before.equals(state)) return null;
        if (state.is(Blocks.AIR)) blocks.remove(pos.immutable());
        else blocks.put(pos.immutable(), state);
        return before;
    }
}

// Stand-in for Fabric's server chunk events (net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

public final class ServerChunkEvents {
    private ServerChunkEvents() {}

    public static final Event<Load> CHUNK_LOAD = EventFactory.createArrayBacked(Load.class,
            listeners -> (world, chunk, newlyGenerated) -> {
                for (Load listener : listeners) {
                    listener.onChunkLoad(world, chunk, newlyGenerated);
                }
            });

    @FunctionalInterface
    public interface Load {
        void onChunkLoad(ServerLevel world, LevelChunk chunk, boolean newlyGenerated);
    }
}

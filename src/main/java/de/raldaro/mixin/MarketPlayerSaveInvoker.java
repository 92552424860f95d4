/*
 * Mixin interface that lets other code call PlayerList's save for one player and read its playerIo
 * player data storage.
 */
package de.raldaro.mixin;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.PlayerDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the player list's player save and its player data storage. */
@Mixin(PlayerList.class)
public interface MarketPlayerSaveInvoker {
    @Invoker("save")
    void villageQuest$saveMarketPlayer(ServerPlayer player);

    @Accessor("playerIo")
    PlayerDataStorage villageQuest$marketPlayerStorage();
}

/*
 * Writes the market state, quest state and one player's data to disk synchronously, reads each
 * back, and reports whether the stored copies match snapshots taken beforehand. It must run on the
 * server thread while the server is live; otherwise it returns false without writing anything.
 * Expected tags are captured before any save, so the check compares disk contents against the
 * state at call time. On a mismatch or any failure both saved-data objects are marked dirty again
 * so the next regular save rewrites them.
 */
package de.raldaro.kingdom;

import de.raldaro.data.QuestState;
import de.raldaro.mixin.MarketPlayerSaveInvoker;
import de.raldaro.mixin.MarketSavedDataFileInvoker;

import java.io.IOException;

import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.SavedDataStorage;
import net.minecraft.world.level.storage.TagValueOutput;

final class NativeMarketSaveBarrier {
    private NativeMarketSaveBarrier() {}

    static boolean persist(ServerPlayer player, LivingKingdomsState kingdoms, QuestState quests) {
        MinecraftServer server = player.level().getServer();
        // Off-thread or during shutdown nothing is saved and the caller gets false.
        if (!server.isSameThread() || server.isStopped() || server.isShutdown()) return false;
        try {
            ProblemReporter.Collector problems = new ProblemReporter.Collector();
            TagValueOutput output = TagValueOutput.createWithContext(problems, player.registryAccess());
            player.saveWithoutId(output);
            // Any problem reported while serialising the player aborts before any data is written
            // or marked dirty.
            if (!problems.isEmpty()) return false;
            CompoundTag expectedPlayer = output.buildResult();
            CompoundTag expectedMarket = LivingKingdomsState.toNbt(kingdoms);
            RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, player.registryAccess());
            CompoundTag expectedWallet = (CompoundTag) QuestState.TYPE.codec().encodeStart(ops, quests).getOrThrow();

            SavedDataStorage storage = server.overworld().getDataStorage();
            // Force both saved data to be written before reading them back from disk.
            kingdoms.setDirty();
            quests.setDirty();
            storage.saveAndJoin();

            MarketSavedDataFileInvoker files = (MarketSavedDataFileInvoker) storage;
            // Passing the current data version lets the read-back tags be brought to the same
            // version as the expected snapshots.
            int version = SharedConstants.getCurrentVersion().dataVersion().version();
            // A file without a "data" compound reads as an empty tag, which is then compared like
            // any other.
            CompoundTag savedMarket = storage.readTagFromDisk(files.villageQuest$marketDataFile(LivingKingdomsState.TYPE.id()),
                    LivingKingdomsState.TYPE.dataFixType(), version).getCompoundOrEmpty("data");
            CompoundTag savedWallet = storage.readTagFromDisk(files.villageQuest$marketDataFile(QuestState.TYPE.id()),
                    QuestState.TYPE.dataFixType(), version).getCompoundOrEmpty("data");

            MarketPlayerSaveInvoker playerStorage = (MarketPlayerSaveInvoker) server.getPlayerList();
            playerStorage.villageQuest$saveMarketPlayer(player);
            // If the player file cannot be loaded, null is passed on for comparison.
            CompoundTag savedPlayer = playerStorage.villageQuest$marketPlayerStorage().load(player.nameAndId()).orElse(null);

            boolean verified = MarketSavedCheckpoint.matches(player.getUUID(),
                    expectedMarket, expectedWallet, expectedPlayer,
                    savedMarket, savedWallet, savedPlayer);
            if (!verified) {
                // Keep the data dirty so the regular save writes it again.
                kingdoms.setDirty();
                quests.setDirty();
            }
            return verified;
        } catch (IOException | RuntimeException unavailable) {
            kingdoms.setDirty();
            quests.setDirty();
            return false;
        }
    }
}

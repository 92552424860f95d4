// Stand-in for the game's player file store (net.minecraft.world.level.storage.PlayerDataStorage): <world>/playerdata/<uuid>.dat.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.players.NameAndId;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.player.Player;

public class PlayerDataStorage {
    private final Path playerDir;

    public PlayerDataStorage(Path playerDir) {
        this.playerDir = playerDir;
    }

    /** Writes the player's save record (compressed NBT), replacing the file only once the new one is complete. */
    public void save(Player player) {
        ProblemReporter.Collector problems = new ProblemReporter.Collector();
        TagValueOutput output = TagValueOutput.createWithContext(problems, player.registryAccess());
        player.saveWithoutId(output);
        Path file = playerDir.resolve(player.getUUID() + ".dat");
        try {
            Files.createDirectories(playerDir);
            Path temp = Files.createTempFile(playerDir, player.getUUID() + "-", ".dat");
            NbtIo.writeCompressed(output.buildResult(), temp);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException failed) {
            throw new UncheckedIOException("Failed to save player data for " + player.getUUID(), failed);
        }
    }

    /** The saved record of a player, empty when the player has no file. */
    public Optional<CompoundTag> load(NameAndId player) {
        Path file = playerDir.resolve(player.id() + ".dat");
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        try {
            return Optional.of(NbtIo.readCompressed(file));
        } catch (IOException failed) {
            // A file that cannot be read throws here, unlike the game, which logs a warning and
            // loads the player as if there were no file.
            throw new UncheckedIOException("Failed to load player data for " + player.name(), failed);
        }
    }
}

// Stand-in for the game's player name and id pair (net.minecraft.server.players.NameAndId).
package net.minecraft.server.players;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public record NameAndId(UUID id, String name) {
    /** The id an offline-mode server gives a name, so one name always finds its own player file. */
    public static NameAndId createOffline(String name) {
        return new NameAndId(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
    }
}

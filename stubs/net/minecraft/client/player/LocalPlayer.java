// Stand-in for the client's own player (net.minecraft.client.player.LocalPlayer): the player a client acts as, in its client level.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.entity.player.Player;

public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, NameAndId profile) {
        super(level, profile);
    }

    // The client's copy knows no game mode; nothing on the client asks for it.
    @Override
    public boolean isSpectator() {
        return false;
    }

    @Override
    public boolean isCreative() {
        return false;
    }
}

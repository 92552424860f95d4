/*
 * Two-step personal reset: "reset" records a confirmation ticket and warns the player, and "reset
 * confirm" spends that ticket and runs PersonalResetService.restart. Both steps reject players who
 * are dead, not in survival, or not a player at all. A missing, expired or foreign ticket turns
 * confirm into a fresh request.
 */
package de.raldaro.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import de.raldaro.data.PersonalResetService;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

/** Two-step confirmation flow for a player's personal reset. */
public final class PersonalResetCommand {
    /**
     * One ledger shared by all players, keyed by UUID.
     */
    private static final PersonalResetConfirmations CONFIRMATIONS = new PersonalResetConfirmations();

    private PersonalResetCommand() {}

    public static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.literal("reset")
            .executes(ctx -> request(ctx.getSource().getPlayer()))
            .then(Commands.literal("confirm")
                .executes(ctx -> confirm(ctx.getSource().getPlayer())));
    }

    private static boolean eligible(ServerPlayer player) {
        // Only living players in survival mode may reset.
        return player != null && player.isAlive() && !player.isCreative()
            && !player.isSpectator()
            && player.gameMode != null
            && player.gameMode.getGameModeForPlayer() == GameType.SURVIVAL;
    }

    private static int request(ServerPlayer player) {
        if (!eligible(player)) return 0;
        // Uses wall-clock milliseconds, so the ticket expires after real time, not game ticks.
        CONFIRMATIONS.request(player.level().getServer(), player.getUUID(), System.currentTimeMillis());
        player.sendSystemMessage(Component.translatable("command.village-quest.personal_reset.warning"), false);
        player.sendSystemMessage(Component.translatable(
            "command.village-quest.personal_reset.confirm", "/vq reset confirm"), false);
        return 1;
    }

    private static int confirm(ServerPlayer player) {
        if (!eligible(player)) return 0;
        MinecraftServer server = player.level().getServer();
        // consume always removes the ticket, so a failed confirm issues and warns about a new one
        // and returns 1.
        if (!CONFIRMATIONS.consume(server, player.getUUID(), System.currentTimeMillis())) {
            return request(player);
        }
        // The ticket is already spent here, so a blocked reset needs a new request.
        if (!PersonalResetService.restart(player)) {
            player.sendSystemMessage(
                Component.translatable("command.village-quest.personal_reset.blocked"), false);
            return 0;
        }
        player.sendSystemMessage(Component.translatable("command.village-quest.personal_reset.done"), false);
        return 1;
    }
}

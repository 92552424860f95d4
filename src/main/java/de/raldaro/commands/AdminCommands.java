package de.raldaro.commands;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import de.raldaro.caravan.TradeRouteService;
import de.raldaro.economy.ProsperityService;
import de.raldaro.kingdom.ArtifactJourneyService;
import de.raldaro.kingdom.KingdomAttackService;
import de.raldaro.network.Payloads;
import de.raldaro.network.UiTestTourPayload;
import de.raldaro.quest.QuestBookHelper;
import de.raldaro.quest.special.FriendsQuestService;
import de.raldaro.reward.VanillaRewardService;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The /vq command root. Most subcommands are what the mod's clickable chat texts run; each one
 * acts for the player who runs it, and a non-player source gets 0.
 */
public final class AdminCommands {
    private AdminCommands() {}

    public static void register() {
        // Registered in every environment, dedicated or integrated.
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) ->
                dispatcher.register(Commands.literal("vq")
                        .then(PersonalResetCommand.command())
                        .then(NpcSkinPreviewService.command())
                        .then(friends())
                        .then(rewards())
                        .then(aid())
                        .then(artifacts())
                        .then(routes())
                        .then(journal())
                        .then(prosperity())
                        .then(uiTour())));
    }

    /**
     * Operators and the owner of a singleplayer world may spawn and clear NPC bodies; so may the
     * server console.
     */
    static boolean canManageRespawn(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        // A source without a player (the console) may always.
        if (player == null) return true;
        MinecraftServer server = source.getServer();
        // Either the singleplayer world's owner or an operator.
        return server.isSingleplayerOwner(player.nameAndId()) || server.getPlayerList().isOp(player.nameAndId());
    }

    /** "/vq friends <npc uuid> <action>": a choice offered by a friends-quest guest. */
    private static LiteralArgumentBuilder<CommandSourceStack> friends() {
        return Commands.literal("friends")
                .then(Commands.argument("npc", StringArgumentType.word())
                        .then(Commands.argument("action", StringArgumentType.word())
                                .executes(ctx -> FriendsQuestService.command(ctx.getSource().getPlayer(),
                                        StringArgumentType.getString(ctx, "npc"),
                                        StringArgumentType.getString(ctx, "action")))));
    }

    /** "/vq rewards claim": delivers pending reward goods and opens the earned reward choices. */
    private static LiteralArgumentBuilder<CommandSourceStack> rewards() {
        return Commands.literal("rewards")
                .then(Commands.literal("claim").executes(ctx -> {
                    ServerPlayer player = ctx.getSource().getPlayer();
                    // A non-player source gets 0; otherwise the claim's result is returned.
                    return player == null ? 0 : VanillaRewardService.claim(player.level(), player);
                }));
    }

    /**
     * "/vq aid help|refuse <incident>" answers a caravan-attack warning; "/vq aid apologize"
     * apologizes to the distrusting leader standing near the player.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> aid() {
        return Commands.literal("aid")
                .then(Commands.literal("help").then(Commands.argument("incident", StringArgumentType.word())
                        .executes(ctx -> KingdomAttackService.choose(ctx.getSource().getPlayer(),
                                StringArgumentType.getString(ctx, "incident"), true))))
                .then(Commands.literal("refuse").then(Commands.argument("incident", StringArgumentType.word())
                        .executes(ctx -> KingdomAttackService.choose(ctx.getSource().getPlayer(),
                                StringArgumentType.getString(ctx, "incident"), false))))
                .then(Commands.literal("apologize")
                        .executes(ctx -> KingdomAttackService.apologize(ctx.getSource().getPlayer())));
    }

    /**
     * "/vq uitour" (operators): starts the UI test tour on the player's client, which walks every
     * screen with sample data; 0 when the client has no tour.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> uiTour() {
        // Uses the same permission check, so the console passes but then gets 0 for having no
        // player.
        return Commands.literal("uitour").requires(AdminCommands::canManageRespawn).executes(ctx -> {
            ServerPlayer player = ctx.getSource().getPlayer();
            // canSend is false when the client has not registered the tour payload's channel.
            if (player == null || !ServerPlayNetworking.canSend(player, UiTestTourPayload.ID)) return 0;
            ServerPlayNetworking.send(player, new UiTestTourPayload());
            return 1;
        });
    }

    /** "/vq artifacts target|reserve|road": the artifact journey's choices at the player's council. */
    private static LiteralArgumentBuilder<CommandSourceStack> artifacts() {
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("artifacts");
        // One literal per action; each lambda captures that iteration's action.
        for (String action : new String[] {"target", "reserve", "road"}) {
            root.then(Commands.literal(action).executes(ctx -> {
                ServerPlayer player = ctx.getSource().getPlayer();
                // 1 only when the council accepted the action.
                return player != null && ArtifactJourneyService.council(player, action) ? 1 : 0;
            }));
        }
        return root;
    }

    /** "/vq routes": opens the player's trade-route map, as the map's own open action (0) does. */
    private static LiteralArgumentBuilder<CommandSourceStack> routes() {
        return Commands.literal("routes").executes(ctx -> {
            ServerPlayer player = ctx.getSource().getPlayer();
            if (player == null) return 0;
            // Action 0 is the map's open action, as sent by the map's own button.
            TradeRouteService.handleMapAction(player, new Payloads.TradeRouteActionPayload(0, 0, 0));
            return 1;
        });
    }

    /** "/vq journal": opens the player's journal. */
    private static LiteralArgumentBuilder<CommandSourceStack> journal() {
        return Commands.literal("journal").executes(ctx -> {
            ServerPlayer player = ctx.getSource().getPlayer();
            if (player == null) return 0;
            QuestBookHelper.openJournal(player.level(), player);
            return 1;
        });
    }

    /** "/vq prosperity": opens the player's prosperity view, as an action that buys nothing ("") answers it. */
    private static LiteralArgumentBuilder<CommandSourceStack> prosperity() {
        return Commands.literal("prosperity").executes(ctx -> {
            ServerPlayer player = ctx.getSource().getPlayer();
            if (player == null) return 0;
            // An empty item id buys nothing, so the handler only answers with the view.
            ProsperityService.handleAction(player, new Payloads.EconomyActionPayload(0, ""));
            return 1;
        });
    }
}

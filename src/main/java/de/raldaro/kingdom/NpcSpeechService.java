/*
 * Delivers NPC speech to players as a chat message and, where the client has the channel, an
 * NpcSpeechPayload. Per-server state holds cooldowns, refusal choices, a payload sequence and
 * queued answers. That state is created on first use and dropped when the server stops. exchange
 * speaks a question at once and queues the answer, which the end-of-tick handler installed by
 * register delivers when due. Every spoken line ends in send, which checks thread, recipient and
 * cooldown before writing chat and the payload.
 */
package de.raldaro.kingdom;

import de.raldaro.entity.KingdomNpcEntity;
import de.raldaro.network.NpcSpeechPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

public final class NpcSpeechService {
    private NpcSpeechService() {}

    /**
     * Keyed weakly by server so a stopped server's Runtime cannot keep it reachable; register also
     * removes the entry on SERVER_STOPPED.
     */
    private static final Map<MinecraftServer, Runtime> RUNTIMES = new WeakHashMap<>();

    /**
     * speaker is the NPC that answers and other the one that asked; due is an overworld game time
     * in ticks.
     */
    private record Reply(String dimension, UUID speaker, UUID other, Component line, long due) {}

    private static final class Runtime {
        long sequence;
        final NpcSpeechCooldown cooldown = new NpcSpeechCooldown();
        final NpcRefusalDialogue refusal = new NpcRefusalDialogue();
        final List<Reply> replies = new ArrayList<>();
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            Runtime runtime = RUNTIMES.get(server); if (runtime == null) return;
            long now = server.overworld().getGameTime();
            // Due replies are copied out before removal so the list is not changed while it is
            // iterated; a reply rejected below is gone for good.
            var due = runtime.replies.stream().filter(r -> r.due <= now).toList();
            runtime.replies.removeAll(due);
            for (Reply reply : due) {
                ServerLevel world = server.getLevel(ResourceKey.create(Registries.DIMENSION, Identifier.parse(reply.dimension))); if (world == null) continue;
                Entity speaker = world.getEntity(reply.speaker), other = world.getEntity(reply.other);
                // The answer is spoken only if both entities are kingdom NPCs in that level,
                // available, alive and awake, within 6 blocks (36 is the squared distance) and in
                // line of sight; paced true skips the general cooldown.
                if (speaker instanceof KingdomNpcEntity npc && other instanceof KingdomNpcEntity partner && KingdomNpcService.available(world, npc).isPresent() && KingdomNpcService.available(world, partner).isPresent() && npc.isAlive() && partner.isAlive() && !npc.isSleeping() && !partner.isSleeping() && npc.distanceToSqr(partner) <= 36 && npc.hasLineOfSight(partner)) nearby(world, npc, reply.line, true);
            }
        });
        ServerLifecycleEvents.SERVER_STOPPED.register(RUNTIMES::remove);
    }

    static void exchange(ServerLevel world, Entity first, Entity second, Component question, Component answer) {
        if (!world.getServer().isSameThread()) return;
        Runtime runtime = RUNTIMES.computeIfAbsent(world.getServer(), ignored -> new Runtime());
        // Keep the number of pending replies bounded.
        if (runtime.replies.size() >= 32) return;
        // The question goes out now through the cooldown-checked path, while the answer is queued
        // for 100 ticks later with the roles swapped, so second replies to first.
        nearby(world, first, question);
        runtime.replies.add(new Reply(world.dimension().identifier().toString(), second.getUUID(), first.getUUID(), answer.copy(), world.getServer().overworld().getGameTime() + 100));
    }

    /**
     * Builds the chat fallback as the speaker's name in gold, a dark grey ": ", then the line; any
     * null argument returns false.
     */
    public static boolean privateLine(ServerPlayer player, Entity speaker, Component line) {
        return player != null && speaker != null && line != null && privateLine(player, speaker, line,
                speaker.getDisplayName().copy().withStyle(ChatFormatting.GOLD)
                        .append(Component.literal(": ").withStyle(ChatFormatting.DARK_GRAY)).append(line));
    }

    public static boolean privateLine(ServerPlayer player, Entity speaker, Component line, Component fallback) {
        return player != null && speaker != null && line != null && speaker.level() instanceof ServerLevel world
                && send(world, player, speaker, line, fallback, NpcSpeechPayload.Scope.PRIVATE, player.getUUID());
    }

    public static void privateRefusal(ServerPlayer actor, KingdomNpcEntity npc, UUID person) {
        if (!(npc.level() instanceof ServerLevel world) || actor.level() != world || !world.getServer().isSameThread()) return;
        Runtime runtime = RUNTIMES.computeIfAbsent(world.getServer(), ignored -> new Runtime());
        // refusal.next decides from the refused person, the actor and the current tick whether a
        // refusal is spoken and which numbered variant; an empty result means silence.
        OptionalInt variant = runtime.refusal.next(person, actor.getUUID(), world.getServer().overworld().getGameTime());
        if (variant.isEmpty()) return;
        MutableComponent line = Component.translatable("message.village-quest.market.refusal." + variant.getAsInt(), npc.getDisplayName());
        // Pacing already came from refusal.next, so refusalPaced skips the general cooldown; the
        // same translated line is both chat fallback and payload text.
        send(world, actor, npc, line, line, NpcSpeechPayload.Scope.PRIVATE, actor.getUUID(), true);
    }

    public static void nearby(ServerLevel world, Entity speaker, Component line) {
        nearby(world, speaker, line, false);
    }

    /**
     * Queued answers are paced by their exchange, so they skip the general cooldown.
     */
    private static void nearby(ServerLevel world, Entity speaker, Component line, boolean paced) {
        if (world == null || speaker == null || line == null) return;
        // Players are filtered with NEARBY scope and no intended recipient, then only the 16
        // closest to the speaker are passed on, each still checked again by send.
        world.getServer().getPlayerList().getPlayers().stream()
                .filter(player -> NpcSpeechBuffer.recipient(NpcSpeechPayload.Scope.NEARBY, null, player.getUUID(),
                        player.level() == world, player.distanceToSqr(speaker)))
                .sorted(Comparator.comparingDouble(speaker::distanceToSqr)).limit(16)
                .forEach(player -> send(world, player, speaker, line, line, NpcSpeechPayload.Scope.NEARBY, null, paced));
    }

    private static boolean send(ServerLevel world, ServerPlayer player, Entity speaker, Component line,
            Component fallback, NpcSpeechPayload.Scope scope, UUID intended) {
        return send(world, player, speaker, line, fallback, scope, intended, false);
    }

    private static boolean send(ServerLevel world, ServerPlayer player, Entity speaker, Component line,
            Component fallback, NpcSpeechPayload.Scope scope, UUID intended, boolean refusalPaced) {
        if (!world.getServer().isSameThread() || !speaker.isAlive() || speaker instanceof KingdomNpcEntity npc && npc.isSleeping()
                || !NpcSpeechBuffer.recipient(scope, intended, player.getUUID(), player.level() == world,
                        player.distanceToSqr(speaker))) return false;
        Runtime runtime = RUNTIMES.computeIfAbsent(world.getServer(), ignored -> new Runtime());
        long now = world.getServer().overworld().getGameTime();
        // The cooldown is keyed on speaker, player and the line's plain text at overworld time,
        // and is told whether this is nearby speech.
        if (!refusalPaced && !runtime.cooldown.allow(speaker.getUUID(), player.getUUID(), line.getString(), now,
                scope == NpcSpeechPayload.Scope.NEARBY)) return false;
        // Chat is written before the payload checks, so once the checks above pass the player
        // always gets the fallback and the result is true.
        player.sendSystemMessage(fallback);
        // No payload for text over 1024 characters, a name over 96, a client without the channel,
        // or a sequence that cannot be incremented.
        if (line.getString().length() > 1024 || speaker.getDisplayName().getString().length() > 96
                || !ServerPlayNetworking.canSend(player, NpcSpeechPayload.ID) || runtime.sequence >= Long.MAX_VALUE)
            return true;
        ServerPlayNetworking.send(player, new NpcSpeechPayload(world.dimension().identifier().toString(), speaker.getUUID(), speaker.getId(), ++runtime.sequence,
                NpcSpeechBuffer.duration(line.getString().length()), scope, speaker.getDisplayName(), line));
        return true;
    }
}

/*
 * Tracks, per server and player, the last attack warning sent and whether the player chose to
 * help. observe runs on the server thread, refreshes the cached warning, and sends a warning with
 * clickable help and refuse buttons for a new incident. choose answers those buttons within a
 * short window, and helped later records the completed help and tells a distrusted player when it
 * is accepted. apologize and talk let a distrusting village leader say what would repair the
 * relation.
 */
package de.raldaro.kingdom;

import de.raldaro.caravan.TradeRouteService;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.entity.KingdomNpcEntity;
import de.raldaro.village.LivingVillageNetworkState;
import de.raldaro.village.VillageNeed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Delivers single foreseeable attack warnings and records the defender's choice. */
public final class KingdomAttackService {
    private KingdomAttackService() {
    }

    // Last attack warning delivered to a player and whether they chose to help.
    private record Warning(TradeRouteService.AttackOpportunity attack, long issued, boolean helping) {
    }

    /**
     * Weak keys let the cache of a stopped server be collected; each inner map holds one warning
     * per player UUID.
     */
    private static final Map<MinecraftServer, Map<UUID, Warning>> WARNINGS
            = new WeakHashMap<>();

    /**
     * Calls made off the server thread do nothing, since the caches are plain HashMaps shared
     * across calls.
     */
    static void observe(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (!server.isSameThread()) return;
        Map<UUID, Warning> cache = WARNINGS.computeIfAbsent(server, ignored -> new HashMap<>());
        long now = server.overworld().getGameTime();
        // Prunes warnings that are older than 2400 ticks, dated in the future, or held for players
        // no longer online, before looking at the current player.
        cache.entrySet().removeIf(e -> now < e.getValue().issued || now - e.getValue().issued > 2_400
                || server.getPlayerList().getPlayer(e.getKey()) == null);
        Optional<TradeRouteService.AttackOpportunity> found = TradeRouteService.attackOpportunity(player);
        if (found.isEmpty()) return;
        KingdomRelations relations = LivingKingdomsState.get(server).relations();
        TradeRouteService.AttackOpportunity attack = found.get();
        // No warning is sent for an incident the relations already record as seen for this player
        // and village.
        if (relations.attackSeen(player.getUUID(), attack.village(), attack.incident())) return;
        Warning old = cache.get(player.getUUID());
        // Once the player chose to help with this incident, the helping entry is kept so a fresh
        // warning cannot overwrite it.
        if (old != null && old.attack.incident().equals(attack.incident()) && old.helping) return;
        // The warning gets the current tick on every pass, even when no message follows, so the
        // answer window in choose runs from the latest observation.
        cache.put(player.getUUID(), new Warning(attack, now, false));
        QuestState quests = QuestState.get(server);
        PlayerQuestData data = quests.getPlayerData(player.getUUID());
        // The last notified incident is saved in the player's quest data, so the chat messages go
        // out once per incident even after cache pruning; the quest state is then marked dirty.
        if (attack.incident().toString().equals(data.getTradeRouteString("kingdoms.attack.notice"))) return;
        data.setTradeRouteString("kingdoms.attack.notice", attack.incident().toString());
        quests.setDirty();
        String town = LivingKingdomsState.get(server).village(attack.village()).orElseThrow().name();
        player.sendSystemMessage(Component.translatable("message.village-quest.kingdom.attack_warning",
                town, attack.position().getX(), attack.position().getZ(), attack.incident().toString())
                .append(Component.literal("\n\n")).append(Component.translatable(
                        "message.village-quest.kingdom.attack_warning.rules")));
        // Both buttons carry the incident id as text for the aid command.
        player.sendSystemMessage(Component.translatable("message.village-quest.kingdom.attack_help")
                .withStyle(s -> s.withColor(0x57a550).withClickEvent(new ClickEvent
                        .RunCommand("/vq aid help " + attack.incident())))
                .append(Component.literal("  "))
                .append(Component.translatable("message.village-quest.kingdom.attack_refuse")
                        .withStyle(s -> s.withColor(0xa55252).withClickEvent(
                                new ClickEvent.RunCommand(
                                        "/vq aid refuse " + attack.incident())))));
    }

    /**
     * Returns 1 when a choice is recorded and 0 otherwise. A malformed id returns 0 without a
     * message, while a valid id that does not match gets the neutral message.
     */
    public static int choose(ServerPlayer player, String incidentText, boolean help) {
        if (player == null || !player.level().getServer().isSameThread()) return 0;
        MinecraftServer server = player.level().getServer();
        long now = server.overworld().getGameTime();
        Map<UUID, Warning> cache = WARNINGS.get(server);
        Warning warning = cache == null ? null : cache.get(player.getUUID());
        UUID incident;
        try {
            incident = UUID.fromString(incidentText);
        } catch (IllegalArgumentException malformed) {
            return 0;
        }
        Optional<TradeRouteService.AttackOpportunity> exact = TradeRouteService.attackOpportunity(player);
        // An answer counts only within 200 ticks of the latest warning, only for the warned
        // incident, and only while the player still faces an opportunity with the same incident,
        // village and connection; a warning already marked as helping cannot be answered again.
        if (warning == null || warning.helping || now < warning.issued || now - warning.issued > 200
                || !warning.attack.incident().equals(incident) || exact.filter(a ->
                a.incident().equals(incident) && a.village().equals(warning.attack.village())
                        && a.connection().equals(warning.attack.connection())).isEmpty()) {
            player.sendSystemMessage(Component.translatable("message.village-quest.kingdom.attack_neutral"));
            return 0;
        }
        if (help) {
            // Marks the warning as helping with a new timestamp, which starts the 2400-tick window
            // that helped and the pruning in observe allow.
            cache.put(player.getUUID(), new Warning(warning.attack, now, true));
            player.sendSystemMessage(Component.translatable("message.village-quest.kingdom.attack_help_chosen"));
            return 1;
        }
        KingdomRelations relations = LivingKingdomsState.get(server).relations();
        // Read before the refusal, so the reply can tell whether this refusal is what made the
        // village distrust the player.
        boolean alreadyDistrusted = relations.distrusts(player.getUUID(), warning.attack.village());
        // If the relations do not accept the refusal, nothing is sent and the warning stays
        // cached.
        if (!relations.refusedAttack(player.getUUID(), warning.attack.village(), incident)) return 0;
        cache.remove(player.getUUID());
        LivingKingdomsState.VillageView town = LivingKingdomsState.get(server).village(warning.attack.village()).orElseThrow();
        // Not distrusted before and distrusted after picks the distrust line; any other
        // combination uses the plain refused line.
        String key = !alreadyDistrusted && relations.distrusts(player.getUUID(), warning.attack.village())
                ? "message.village-quest.kingdom.attack_distrust"
                : "message.village-quest.kingdom.attack_refused";
        player.sendSystemMessage(Component.translatable(key, town.name()));
        return 1;
    }

    /** Apologizes to the only distrusting leader standing near the player at their council. */
    public static int apologize(ServerPlayer player) {
        // Refuses while the player is dead, spectating, sleeping, flashing from a hit, or within
        // 200 ticks of being hurt by a mob. Because && binds before the last ||, the mob timer is
        // read only when a mob is recorded.
        if (player == null || !player.level().getServer().isSameThread() || !player.isAlive()
                || player.isSpectator() || player.isSleeping() || player.hurtTime > 0
                || player.getLastHurtByMob() != null && player.tickCount - player.getLastHurtByMobTimestamp() < 200) return 0;
        LivingKingdomsState state = LivingKingdomsState.get(player.level().getServer());
        long now = player.level().getServer().overworld().getGameTime();
        // Candidates are loaded leaders who are not on a visit, whose village distrusts the
        // player, and whose living, awake, available body is within 8 blocks and in line of sight.
        // The village's official council anchor must also be allowed to spawn now, sit in the
        // player's dimension and lie within 8 blocks of the player.
        List<KingdomPersonRegistry.View> nearby = state.people().loadedPeople().stream()
                .filter(p -> p.role() == KingdomPersonRegistry.Role.LEADER && p.visit() == null
                        && state.relations().distrusts(player.getUUID(), p.village()) && p.body() != null)
                .filter(p -> player.level().getEntity(p.body()) instanceof KingdomNpcEntity body
                        && body.isAlive() && !body.isSleeping() && player.distanceToSqr(body) <= 64.0
                        && player.hasLineOfSight(body)
                        && KingdomNpcService.available(player.level(), body).isPresent())
                .filter(p -> state.anchors().official(p.village(), BuildingScanner.Role.COUNCIL).filter(a ->
                        state.anchors().maySpawn(a.id(), now) && a.dimension().equals(player.level()
                                .dimension().identifier().toString()) && a.position().distSqr(player.blockPosition())
                                <= 64.0).isPresent()).toList();
        // Zero matches and several matches are both refused, so the apology never goes to an
        // ambiguous leader.
        if (nearby.size() != 1) {
            player.sendSystemMessage(Component.translatable("message.village-quest.kingdom.attack_apology_unavailable"));
            return 0;
        }
        KingdomPersonRegistry.View leader = nearby.getFirst();
        Optional<LivingVillageNetworkState.VillageSnapshot> live = KingdomMarketDemandService.current(player, leader.village());
        // The apology is recorded against the village's current need. If there is no live snapshot
        // or the relations reject it, nothing changes and the unavailable message is sent.
        if (live.isEmpty() || !state.relations().apologizeAttack(player.getUUID(), leader.village(),
                live.get().need())) {
            player.sendSystemMessage(Component.translatable("message.village-quest.kingdom.attack_apology_unavailable"));
            return 0;
        }
        // The cast holds because the filter above already checked, in this same call, that this id
        // resolves to a KingdomNpcEntity.
        KingdomNpcEntity body = (KingdomNpcEntity) player.level().getEntity(leader.body());
        NpcSpeechService.privateLine(player, body, Component.translatable(
                "message.village-quest.kingdom.attack_apology." + leader.personality(),
                state.village(leader.village()).orElseThrow().name(),
                state.relations().attackRepairNeed(player.getUUID(), leader.village()).orElseThrow().label()));
        return 1;
    }

    /**
     * Completes a help choice only on the server thread, only for a player in this world, and only
     * when the cached warning is marked helping, is under 2400 ticks old and has a matching
     * incident text.
     */
    public static void helped(ServerLevel world, ServerPlayer player, String incidentText) {
        MinecraftServer server = world.getServer();
        if (!server.isSameThread() || player.level() != world) return;
        Map<UUID, Warning> cache = WARNINGS.get(server);
        Warning warning = cache == null ? null : cache.get(player.getUUID());
        long now = server.overworld().getGameTime();
        if (warning == null || !warning.helping || now < warning.issued || now - warning.issued > 2_400
                || !warning.attack.incident().toString().equals(incidentText)) return;
        // The warning is removed before recording, so one help cannot be credited twice.
        cache.remove(player.getUUID());
        LivingKingdomsState state = LivingKingdomsState.get(server);
        boolean distrusted = state.relations().distrusts(player.getUUID(), warning.attack.village());
        // The repaired message is sent only when the help is recorded and the player was
        // distrusted before it.
        if (state.relations().helpedAttack(player.getUUID(), warning.attack.village(), warning.attack.incident()) && distrusted) {
            player.sendSystemMessage(Component.translatable("message.village-quest.kingdom.attack_repaired",
                    state.village(warning.attack.village()).orElseThrow().name()));
        }
    }

    /**
     * Speaks only to players the village distrusts. With a pending repair need and an available
     * person it uses that personality's apology line naming the town and the need; otherwise it
     * uses a generic memory line.
     */
    static void talk(ServerPlayer player, KingdomNpcEntity body, UUID village) {
        LivingKingdomsState state = LivingKingdomsState.get(player.level().getServer());
        if (state.relations().distrusts(player.getUUID(), village)) {
            Optional<VillageNeed> pending = state.relations().attackRepairNeed(
                    player.getUUID(), village);
            Optional<KingdomPersonRegistry.View> person = KingdomNpcService.available(player.level(), body);
            MutableComponent text = pending.isPresent() && person.isPresent()
                    ? Component.translatable("message.village-quest.kingdom.attack_apology." + person.get().personality(),
                    state.village(village).orElseThrow().name(), pending.get().label())
                    : Component.translatable("message.village-quest.kingdom.attack_memory");
            NpcSpeechService.privateLine(player, body, text);
        }
    }
}

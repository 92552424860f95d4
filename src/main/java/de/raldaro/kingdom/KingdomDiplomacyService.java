/*
 * Turns diplomacy choices from the building screen into offers or acceptances, and builds the
 * paged diplomacy view. actNative runs on the server thread and checks the choice through
 * actFromView and act. After a new offer, it asks the partner's leader for an immediate answer,
 * stores that answer and sends it to the player. The view lists the player's contacts, 32 per
 * page, each with one deal slot per deal type, a route reason, a meeting flag and a relation
 * summary from explain. Host, partner and pair revisions are checked before anything changes, so a
 * stale screen fails instead of acting.
 */
package de.raldaro.kingdom;

import de.raldaro.caravan.KingdomRouteConnections;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.network.BuildingPayloads;
import de.raldaro.shrine.VillageBondService;
import de.raldaro.shrine.VillageContactService;
import de.raldaro.village.LivingVillageNetworkState;
import de.raldaro.village.VillageLifeState;
import de.raldaro.village.VillageNeed;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.TreeMap;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Handles diplomacy deal offers and responses and builds the diplomacy view. */
public final class KingdomDiplomacyService {
    private KingdomDiplomacyService() { }

    /**
     * Returns false off the server thread or when validation fails. A response ends once
     * acceptance succeeds, while an offer goes on to get the partner leader's reaction. The
     * offered deal is read back with orElseThrow from the ledger that act has just written to.
     */
    static boolean actNative(ServerPlayer player, UUID host, long hostRevision, BuildingPayloads.Partner partner, long pairRevision, int action, boolean response) {
        if (player == null || !player.level().getServer().isSameThread()) return false;
        MinecraftServer server = player.level().getServer();
        LivingKingdomsState state = LivingKingdomsState.get(server);
        PlayerQuestData data = QuestState.get(server).getPlayerData(player.getUUID());
        if (!actFromView(state, data, player.getUUID(), host, hostRevision, partner, pairRevision, action, response)) return false;
        if (response) return true;
        // Offer actions pack type and terms together: action 7 means type ordinal 7 / 3 = 2, and
        // act used terms ordinal 7 % 3 = 1.
        KingdomDiplomacy.Type type = KingdomDiplomacy.Type.values()[action / 3];
        Optional<KingdomPersonRegistry.View> person = state.people()
            .ensure(partner.village(), KingdomPersonRegistry.Role.LEADER, 0);
        Optional<LivingVillageNetworkState.VillageSnapshot> village = KingdomMarketDemandService.current(player, partner.village());
        KingdomDiplomacy.View offered = state.diplomacy().between(host, partner.village(), type).orElseThrow();
        // Without a leader, the reaction is UNKNOWN with the offered terms, no need and
        // personality 0. Otherwise the leader's personality, the partner's current need and its
        // condition (both null when there is no snapshot) shape the answer.
        KingdomNegotiation.Answer answer = person.isEmpty()
            ? new KingdomNegotiation.Answer(KingdomNegotiation.Reaction.UNKNOWN, offered.terms(), null, 0)
            : KingdomNegotiation.answer(person.get().personality(), type, offered.terms(),
                village.map(LivingVillageNetworkState.VillageSnapshot::need).orElse(null),
                village.map(LivingVillageNetworkState.VillageSnapshot::condition).orElse(null));
        state.diplomacy().respond(offered, answer);
        // The message key combines the personality with the lower-cased reaction. The preferred
        // terms ordinal and the need label (empty when there is no need) fill its arguments.
        player.sendSystemMessage(Component.translatable(
            "screen.village-quest.building.diplomacy_response." + answer.personality() + "." + answer.reaction().name().toLowerCase(Locale.ROOT),
            Component.translatable("screen.village-quest.building.diplomacy_terms." + answer.preferred().ordinal()),
            answer.need() == null ? Component.empty() : answer.need().label()));
        return true;
    }

    /**
     * Collects the villages known from the player's contact history whose canonical id still matches,
     * excluding the home village.
     */
    static List<LivingKingdomsState.VillageView> contacts(LivingKingdomsState state, PlayerQuestData data, UUID home) {
        // Keying a TreeMap by village id drops duplicate contacts and returns them sorted by id.
        TreeMap<UUID, LivingKingdomsState.VillageView> result = new TreeMap<>();
        // At most 1024 history slots are scanned, even when the recorded count is higher.
        for (int index = 0; index < Math.min(1024,
            VillageBondService.historicalVillageCount(data)); index++) {
            VillageContactService.VillageContact contact = VillageContactService.read(data, index);
            if (contact == null) continue;
            String dimension = data.getTradeRouteString(VillageBondService.villageKey(index, "dimension"));
            String canonical = data.getTradeRouteString(VillageBondService.villageKey(index, "canonical_id"));
            try {
                // A slot counts only if the village found at its stored position still has the
                // stored canonical id, so a different village at that spot is not taken for it. An
                // IllegalArgumentException during the lookup just skips the slot.
                state.byLegacy(new VillageLifeState.VillageKey(dimension, contact.x(), contact.z()))
                    .filter(candidate -> candidate.id().toString().equals(canonical) && !candidate.id().equals(home))
                    .ifPresent(candidate -> result.put(candidate.id(), candidate));
            } catch (IllegalArgumentException ignored) {
            }
        }
        return List.copyOf(result.values());
    }

    /**
     * Overload without route connections, so every partner's route reason becomes "none".
     */
    public static BuildingPayloads.Diplomacy view(LivingKingdomsState state, PlayerQuestData data, UUID player, UUID home, int page) {
        return view(state, data, player, home, page, List.of());
    }

    /**
     * The view may be read by anyone who manages the home village or knows it as a contact.
     */
    static boolean canRead(LivingKingdomsState state, PlayerQuestData data, UUID player, UUID home) {
        // NONE is refused as a player. It is also passed as the excluded id, so that home itself
        // can be found among the player's contacts.
        return state != null && data != null && player != null && !player.equals(BuildingPayloads.NONE)
            && state.village(home).isPresent() && (state.canManageVillage(player, home)
            || contacts(state, data, BuildingPayloads.NONE).stream().anyMatch(village -> village.id().equals(home)));
    }

    public static BuildingPayloads.Diplomacy view(LivingKingdomsState state, PlayerQuestData data, UUID player, UUID home, int page,
            List<KingdomRouteConnections.Connection> transportConnections) {
        if (!canRead(state, data, player, home)) return BuildingPayloads.Diplomacy.EMPTY;
        List<LivingKingdomsState.VillageView> contacts = contacts(state, data, home);
        // Rounds up to whole pages: 65 contacts give (65 + 31) / 32 = 3 pages, and a requested
        // page 7 is clamped to 2. No contacts still give one empty page.
        int pages = Math.max(1, (contacts.size() + 31) / 32);
        int clamped = Math.max(0, Math.min(pages - 1, page));
        List<BuildingPayloads.Partner> entries = contacts.stream().skip((long) clamped * 32L)
            .limit(32L).map(village -> new BuildingPayloads.Partner(
            village.id(), village.name(), village.revision(), Arrays.stream(KingdomDiplomacy.Type.values())
            .map(type -> state.diplomacy().between(home, village.id(), type).map(deal -> {
                // With no stored answer, the reaction and need are "none" and the preferred terms
                // and personality are 0.
                Optional<KingdomNegotiation.Answer> answer = state.diplomacy().answer(deal);
                return new BuildingPayloads.Deal(deal.revision(), deal.status().ordinal(), deal.terms().ordinal(),
                    !deal.from().equals(home), answer.map(it -> it.reaction().name().toLowerCase(Locale.ROOT)).orElse("none"),
                    answer.map(it -> it.preferred().ordinal()).orElse(0),
                    answer.map(KingdomNegotiation.Answer::personality).orElse(0),
                    answer.map(KingdomNegotiation.Answer::need).map(VillageNeed::key).orElse("none"));
            }).orElse(new BuildingPayloads.Deal(-1L, -1, 0, false))).toList(),
            transportConnections.stream().filter(connection -> connection.joins(home, village.id()))
                .sorted(Comparator.comparing(connection -> !connection.active()))
                .map(KingdomRouteConnections.Connection::reason).findFirst().orElse("none"),
            state.diplomacy().between(home, village.id(), KingdomDiplomacy.Type.FRIENDSHIP)
                .flatMap(state.diplomacy()::meetingHost).filter(home::equals).isPresent(),
            explain(state, player, home, village.id()))).toList();
        // Even a readable view is marked read-only when the diplomacy ledger is read-only or the
        // player cannot manage home.
        return new BuildingPayloads.Diplomacy(clamped, pages, entries,
            state.diplomacy().readOnly() || !state.canManageVillage(player, home));
    }

    /**
     * Returns UNKNOWN while any of the relations, diplomacy or autonomy ledgers is read-only.
     * Otherwise it derives reputation, trend, causes and repair advice from deals, shared memory,
     * autonomy and the player's personal standing.
     */
    static BuildingPayloads.Relation explain(LivingKingdomsState state, UUID player, UUID home, UUID other) {
        if (state.relations().readOnly() || state.diplomacy().readOnly() || state.autonomy().readOnly()) return BuildingPayloads.Relation.UNKNOWN;
        Optional<KingdomRelations.View> memory = state.relations().between(home, other);
        KingdomRelations.Personal person = state.relations().personal(player, other);
        UUID disappointed = other;
        // If the other village does not distrust the player but home does, home's personal
        // relation is reported instead, and home is named as the disappointed village.
        if (!person.distrust() && state.relations().personal(player, home).distrust()) {
            person = state.relations().personal(player, home);
            disappointed = home;
        }
        // Keeps causes in the order they are added and drops duplicates.
        LinkedHashSet<String> causes = new LinkedHashSet<>();
        boolean trade = false;
        boolean friendship = false;
        boolean prepared = false;
        boolean paused = false;
        for (KingdomDiplomacy.Type type : KingdomDiplomacy.Type.values()) {
            Optional<KingdomDiplomacy.View> deal = state.diplomacy().between(home, other, type);
            if (deal.isEmpty()) continue;
            // Signed deals add their type name as a cause and mark either friendship or trade.
            // Prepared and paused only set flags, and those flags add their causes after the loop.
            switch (deal.get().status()) {
                case SIGNED -> {
                    causes.add(type.name().toLowerCase(Locale.ROOT));
                    if (type == KingdomDiplomacy.Type.FRIENDSHIP) friendship = true;
                    else trade = true;
                }
                case PREPARED -> prepared = true;
                case PAUSED -> paused = true;
                default -> { }
            }
        }
        if (prepared) causes.add("prepared");
        if (paused) causes.add("paused");
        // Broken means broken and not yet repaired. Repaired also covers a remembered
        // reconciliation when loyalty was never broken.
        boolean broken = memory.filter(it -> it.loyaltyBroken() && !it.loyaltyRepaired()).isPresent();
        boolean repaired = memory.filter(it -> it.loyaltyRepaired() || (!it.loyaltyBroken() && it.reconciliationRemembered())).isPresent();
        boolean aid = memory.filter(KingdomRelations.View::aidRemembered).isPresent();
        if (memory.filter(it -> it.deliveries() > 0).isPresent()) causes.add("delivery");
        if (aid) causes.add("aid");
        // "loyalty" is added whenever loyalty was ever broken, so a repaired break shows both it
        // and "reconciliation".
        if (memory.filter(KingdomRelations.View::loyaltyBroken).isPresent()) causes.add("loyalty");
        if (repaired) causes.add("reconciliation");
        if (person.distrust()) causes.add("attack");
        state.autonomy().between(home, other).ifPresent(it -> {
            if (it.habit() > 0) causes.add("reliable");
            if (it.request() != null) causes.add(it.request() == KingdomDiplomacy.Type.SUPPLY ? "initiative_aid" : "initiative_bond");
        });
        state.diplomacy().between(home, other, KingdomDiplomacy.Type.TRADE)
            .filter(state.diplomacy()::autonomous).ifPresent(it -> causes.add("autonomous"));
        boolean tense = broken || person.distrust() || paused;
        // The first matching case wins. For example, a signed friendship with remembered aid and
        // no tension gives "friendly", and its trend is "improving" whenever a memory exists.
        String reputation = tense ? "strained" : friendship ? "friendly" : aid ? "cooperating" : trade ? "trading" : "acquainted";
        String trend = tense ? "strained" : repaired ? "rebuilding" : memory.isPresent() ? "improving" : "steady";
        // Under distrust, a repair need of "none" suggests an apology; any other need suggests
        // freight.
        String repair = person.distrust() ? (person.repairNeed().equals("none") ? "attack_apology" : "attack_freight")
            : broken ? "loyalty" : repaired || paused || prepared ? "negotiate" : "none";
        // The repair need and the disappointed village's name are only filled in while there is
        // distrust.
        return new BuildingPayloads.Relation(reputation, trend, List.copyOf(causes), repair,
            person.distrust() ? person.repairNeed() : "none",
            person.distrust() ? state.village(disappointed).orElseThrow().name() : "");
    }

    /**
     * Checks the action range before indexing the partner's deals. Responses use 0..2 directly as
     * the deal index, and offers use 0..8 divided by 3.
     */
    static boolean actFromView(LivingKingdomsState state, PlayerQuestData data, UUID player, UUID home, long hostRevision,
            BuildingPayloads.Partner partner, long pairRevision, int action, boolean response) {
        // The chosen row's pair revision must still match the one the client saw.
        if (partner == null || action < 0 || action > (response ? 2 : 8)
            || partner.deals().get(response ? action : action / 3).revision() != pairRevision) return false;
        return act(state, data, player, home, hostRevision, partner.village(), partner.revision(), pairRevision, action, response);
    }

    /**
     * Either offers a deal of the chosen type and terms, or accepts the other side's pending offer.
     */
    static boolean act(LivingKingdomsState state, PlayerQuestData data, UUID player, UUID home, long hostRevision, UUID other,
            long otherRevision, long pairRevision, int action, boolean response) {
        // Rejects the action unless the player manages home, the action is in range, home still
        // has hostRevision, and the partner is still a contact at otherRevision.
        if (state == null || data == null || !state.canManageVillage(player, home) || action < 0 || action > (response ? 2 : 8)
            || state.village(home).filter(village -> village.revision() == hostRevision).isEmpty()
            || contacts(state, data, home).stream().noneMatch(village -> village.id().equals(other) && village.revision() == otherRevision)) return false;
        KingdomDiplomacy.Type type = KingdomDiplomacy.Type.values()[response ? action : action / 3];
        // A response only accepts a deal that the other village offered. An offer takes its terms
        // from action % 3, so action 4 offers type ordinal 1 with terms ordinal 1.
        return response
            ? state.diplomacy().between(home, other, type).filter(deal -> !deal.from().equals(home))
                .flatMap(deal -> state.diplomacy().accept(player, deal.id(), pairRevision)).isPresent()
            : state.diplomacy().offer(player, home, other, hostRevision, otherRevision, type, pairRevision, KingdomDiplomacy.Terms.values()[action % 3]).isPresent();
    }
}

package de.raldaro.reputation;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.village.VillageLifeState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;

/** Builds the player's standing as the journal, the caravan master and the trust screen show it. */
public final class ReputationViewService {
    /** Villages listed at most, as many as the view payload reads. */
    static final int MAX_VILLAGES = 256;
    /** Trust from which a trader greets the player as trusted (see KingdomNpcService). */
    static final int TRUSTED = 40;

    private ReputationViewService() {}

    /**
     * The standing: guild trust (score), the average trust over the villages listed (guildScore),
     * how many villages are listed (rank), whether guild trust reaches the trusted mark, whether
     * caravans and notice boards serve at all, the trust bound, running trader warnings, one page
     * of villages, closed amends cases (history) and the open one (null for none).
     */
    public record View(int schema, long revision, boolean enabled, boolean writable, int score, int guildScore,
            int rank, boolean trusted, boolean servicesOpen, int maxScore, int warnings, int page,
            List<VillageView> villages, List<CaseView> history, CaseView active) {
        public View {
            // Copies keep the record's lists fixed after it is built.
            villages = List.copyOf(villages);
            history = List.copyOf(history);
        }
    }

    /** An amends case with a village: its stage, ticks left, marks paid and owed, the aid asked. */
    public record CaseView(UUID id, boolean resolved, int stage, int ticks, int paid, int owed, List<AidView> aid) {
        public CaseView {
            aid = List.copyOf(aid);
        }
    }

    /** One kind of aid asked in a case: the amount delivered, the amount required and its reward. */
    public record AidView(int kind, int amount, int required, int reward) {}

    /** A village the player has standing with; harmed while it has an open amends case. */
    public record VillageView(VillageLifeState.VillageKey village, int trust, boolean harmed) {}

    /**
     * The villages the player has a trust value with, each with that trust, the closed amends
     * cases and the oldest open one; the view has a single page.
     */
    public static View view(MinecraftServer server, UUID player) {
        QuestState state = QuestState.get(server);
        PlayerQuestData data = state.getPlayerData(player);
        SocialReputationData social = data.socialReputation();
        // The social server tick is sent as the view's revision.
        long tick = state.socialServerTick();
        List<VillageView> all = new ArrayList<>();
        for (VillageLifeState.VillageKey key : social.trustedVillages()) {
            // At most 256 villages are listed; the rest are left out.
            if (all.size() >= MAX_VILLAGES) break;
            // A village counts as harmed exactly while it has an open case.
            all.add(new VillageView(key, social.localTrust(key), ReparationService.openCase(social, key) != null));
        }
        // The sum is a long so many large trust values cannot overflow. The division truncates
        // toward zero: 10 and 15 give 12, and -5 and -2 give -3.
        int average = all.isEmpty() ? 0 : (int) (all.stream().mapToLong(VillageView::trust).sum() / all.size());
        // Schema 1, page 0. Services count as open only when caravan trade and notice accepting
        // are both allowed. The active case is the first open one, the oldest still running.
        return new View(1, tick, SocialReputationService.enabled(), social.writable(), social.guildTrust(),
                average, all.size(), social.guildTrust() >= TRUSTED,
                SocialReputationRules.decision(SocialReputationRules.ServiceKind.CARAVAN_TRADE, social, null).allowed()
                && SocialReputationRules.decision(SocialReputationRules.ServiceKind.NOTICE_ACCEPT, social, null).allowed(),
                SocialReputationRules.MAX_TRUST, social.activeTraderWarnings(tick), 0,
                all, social.cases("history").stream().map(entry -> ReparationService.view((CompoundTag) entry)).toList(),
                social.cases("cases").isEmpty() ? null : ReparationService.view(social.cases("cases").getCompoundOrEmpty(0)));
    }
}

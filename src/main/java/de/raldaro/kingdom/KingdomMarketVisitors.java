/*
 * Builds each market's list of arriving traders for the current game day and hands it to the
 * market-day ledger. The shorter observe overloads fill in capacity, readiness and routes. The
 * full observe then updates market and travel state, takes foreign traders from active route
 * partners first and home traders after, and passes the list to marketDays().observe. plan builds
 * a trader's goods from the regional catalog plus an optional buyback entry. profile resolves a
 * village's bond type and binds it in marketHomes the first time the owner's quest records confirm
 * it.
 */
package de.raldaro.kingdom;

import de.raldaro.caravan.KingdomRouteConnections;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.shrine.VillageBondService;
import de.raldaro.shrine.VillageBondType;
import de.raldaro.shrine.VillageContactService;
import de.raldaro.util.QuestCalendar;
import de.raldaro.village.VillageLifeState;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/** Plans the daily market visits of home and routed foreign traders. */
final class KingdomMarketVisitors {
    private KingdomMarketVisitors() {}

    /**
     * Uses the market's recognized capacity as the trader maximum and treats a read-only
     * recognition store as a resolver that is not ready.
     */
    static Optional<KingdomMarketLedger.VisitView> observe(LivingKingdomsState state, QuestState quests, UUID market,
                                                           UUID bondHolder, long gameTime, long currentTick,
                                                           boolean resolverReady, boolean seasonallyOpen) {
        if (state == null) {
            return Optional.empty();
        }
        return observe(state, quests, market, bondHolder, gameTime, currentTick,
                state.recognition().capacity(market),
                resolverReady && !state.recognition().readOnly(),
                seasonallyOpen);
    }

    /**
     * Passes no route connections, so no foreign traders arrive and home catalogs list no
     * partners.
     */
    static Optional<KingdomMarketLedger.VisitView> observe(LivingKingdomsState state, QuestState quests,
            UUID market, UUID bondHolder, long gameTime, long currentTick, int maximumTraders,
            boolean resolverReady, boolean seasonallyOpen) {
        return observe(state, quests, market, bondHolder, gameTime, currentTick, maximumTraders,
                resolverReady, seasonallyOpen, List.of());
    }

    static Optional<KingdomMarketLedger.VisitView> observe(LivingKingdomsState state, QuestState quests,
            UUID market, UUID bondHolder, long gameTime, long currentTick, int maximumTraders,
            boolean resolverReady, boolean seasonallyOpen,
            List<KingdomRouteConnections.Connection> routes) {
        // Missing input or a read-only market-day store returns before markets and travel state
        // are touched.
        if (state == null || quests == null || market == null || state.marketDays().readOnly()) {
            return Optional.empty();
        }
        KingdomAnchorRegistry.AnchorView anchor = state.anchors()
                .official(market, BuildingScanner.Role.MARKET).orElse(null);
        // The market is active only with a ready resolver, an open season and an official market
        // anchor that may still continue at this tick.
        boolean active = resolverReady && seasonallyOpen && anchor != null
                && state.anchors().mayContinue(anchor.id(), currentTick);
        // Market and travel state are observed on every call, even when inactive, and before any
        // planning.
        state.markets().observe(market, currentTick, active);
        state.marketTravel().observe(market, gameTime, currentTick, active, routes);
        List<KingdomMarketLedger.TraderPlan> arrivals = new ArrayList<>();
        // Planning runs at most once per market and day, and only between ticks 1000 and 11999 of
        // the day; negative game times never plan.
        if (active && !state.marketDays().plannedToday(market, gameTime)
                && gameTime >= 0L && Math.floorMod(gameTime, QuestCalendar.DAY_TICKS) >= 1_000
                && Math.floorMod(gameTime, QuestCalendar.DAY_TICKS) < 12_000) {
            // Staffing is bounded by earned capacity and by the usable market places.
            int staffCap = Math.min(maximumTraders,
                    state.marketPlaces().usable(anchor.id(), currentTick).size());
            // On two of every three days, connected partner villages may send traders.
            boolean selected = Math.floorMod(gameTime / QuestCalendar.DAY_TICKS
                    + market.getLeastSignificantBits(), 3) != 0;
            // Partners are the far ends of active connections touching this market, deduplicated
            // and sorted for a stable order; for example, day 7 plus low bits of 2 gives
            // floorMod(9, 3) = 0, so no partners come that day.
            List<UUID> partners = selected ? routes.stream()
                    .filter(connection -> connection.active() && (connection.home().equals(market)
                            || connection.destination().equals(market)))
                    .map(connection -> connection.home().equals(market) ? connection.destination()
                            : connection.home())
                    .distinct().sorted().toList() : List.of();
            // Each partner sends at most one trader.
            for (UUID partner : partners) {
                // Foreign traders fill at most half of the earned capacity.
                int foreignCapacity = Math.min(staffCap, (maximumTraders + 1) / 2);
                // With maximumTraders 5 and four usable places, foreignCapacity is min(4, 6 / 2) =
                // 3, so a fourth partner is skipped.
                if (arrivals.size() >= foreignCapacity || !state.marketTravel().permits(partner, market)) {
                    continue;
                }
                Optional<VillageBondType> type = profile(state, quests, partner, bondHolder);
                if (type.isEmpty()) {
                    continue;
                }
                // Slots are bounded by the partner's own recognized capacity, and the first slot
                // whose trader can be planned for this day is taken.
                for (int slot = 0; slot < state.recognition().capacity(partner); slot++) {
                    Optional<KingdomPersonRegistry.View> trader = state.people()
                            .ensure(partner, KingdomPersonRegistry.Role.MARKET_TRADER, slot);
                    if (trader.isPresent() && state.marketTravel().canPlan(
                            market, trader.get().id(), gameTime / QuestCalendar.DAY_TICKS)) {
                        arrivals.add(plan(state, trader.get(), type.get(), routes,
                                gameTime / QuestCalendar.DAY_TICKS));
                        break;
                    }
                }
            }
            // Home traders fill what remains up to staffCap, so foreign arrivals already use up
            // places; slots beyond maximumTraders are never tried.
            Optional<VillageBondType> type = profile(state, quests, market, bondHolder);
            if (type.isPresent()) {
                for (int slot = 0; slot < maximumTraders && arrivals.size() < staffCap; slot++) {
                    Optional<KingdomPersonRegistry.View> trader = state.people()
                            .ensure(market, KingdomPersonRegistry.Role.MARKET_TRADER, slot);
                    if (trader.isPresent() && state.marketTravel().canPlan(
                            market, trader.get().id(), gameTime / QuestCalendar.DAY_TICKS)) {
                        arrivals.add(plan(state, trader.get(), type.get(), routes,
                                gameTime / QuestCalendar.DAY_TICKS));
                    }
                }
            }
        }
        // The ledger gets the list even when it is empty, as it is outside planning hours or when
        // inactive.
        return state.marketDays().observe(market, gameTime, currentTick, maximumTraders, arrivals,
                active, routes);
    }

    /**
     * Uses game day 0 for both the catalog and the buyback seed.
     */
    static KingdomMarketLedger.TraderPlan plan(LivingKingdomsState state,
            KingdomPersonRegistry.View trader, VillageBondType type,
            List<KingdomRouteConnections.Connection> routes) {
        return plan(state, trader, type, routes, 0L);
    }

    static KingdomMarketLedger.TraderPlan plan(LivingKingdomsState state,
            KingdomPersonRegistry.View trader, VillageBondType type,
            List<KingdomRouteConnections.Connection> routes, long gameDay) {
        // Partners that equal the home, lack permitted travel from home or have no bound profile
        // are dropped, and at most five distinct type and level pairs remain.
        UUID home = trader.village();
        // Catalog partners are permitted connected neighbors that have a known market profile.
        List<KingdomMarketCatalog.Partner> partners = routes.stream()
                .filter(connection -> connection.active() && (connection.home().equals(home)
                        || connection.destination().equals(home)))
                .map(connection -> connection.home().equals(home) ? connection.destination()
                        : connection.home())
                .filter(partner -> !partner.equals(home)).distinct().sorted()
                .filter(partner -> state.marketTravel().permits(home, partner))
                .map(partner -> state.marketHomes().profile(partner).map(partnerHome ->
                        new KingdomMarketCatalog.Partner(partnerHome.type(),
                                state.recognition().level(partner))))
                .flatMap(Optional::stream).distinct().limit(5).toList();
        KingdomMarketLedger.TraderPlan base = KingdomMarketCatalog.regional(trader, type,
                state.recognition().level(home), gameDay, partners);
        // The seed mixes the trader's appearance seed with the day rotated left by 17 bits, so one
        // trader on one day always queries with the same seed.
        Optional<KingdomMarketLedger.Goods> buy = state.markets()
                .buybackOffer(home, trader.appearanceSeed() ^ Long.rotateLeft(gameDay, 17));
        if (buy.isEmpty()) {
            return base;
        }
        // A buyback request replaces the last entry of a full eight-entry inventory.
        ArrayList<KingdomMarketLedger.Goods> goods = new ArrayList<>(base.goods());
        // A full list of eight drops its last entry and still ends with eight; a list of six
        // simply grows to seven.
        if (goods.size() == 8) {
            goods.removeLast();
        }
        goods.add(buy.get());
        // The rebuilt plan keeps the trader id and home and puts the buyback entry last.
        return new KingdomMarketLedger.TraderPlan(trader.id(), home, goods);
    }

    /** Prefers a bound home profile; otherwise binds one after verifying the owner's village record. */
    private static Optional<VillageBondType> profile(LivingKingdomsState state, QuestState quests,
                                                     UUID market, UUID bondHolder) {
        // A bound profile skips every record check below.
        Optional<KingdomMarketHomes.Profile> known = state.marketHomes().profile(market);
        if (known.isPresent()) {
            return known.map(KingdomMarketHomes.Profile::type);
        }
        LivingKingdomsState.VillageView village = state.village(market).orElse(null);
        if (village == null) {
            return Optional.empty();
        }
        Optional<KingdomMarketLedger.HomeNeedSource> pinned = state.markets().homeNeedSource(market);
        // The owner is taken from the pinned need source, else the founder of a custom village,
        // else the bond holder.
        UUID owner = pinned.map(KingdomMarketLedger.HomeNeedSource::owner)
                .orElse(village.origin() == LivingKingdomsState.Origin.CUSTOM
                        ? village.founder() : bondHolder);
        PlayerQuestData data = quests.getPlayersView().get(owner);
        if (data == null) {
            return Optional.empty();
        }
        int observed = pinned.map(KingdomMarketLedger.HomeNeedSource::index).orElse(-1);
        if (observed < 0) {
            // Without a pinned index, search the owner's records for this village's id.
            for (int index = 0; index < VillageBondService.historicalVillageCount(data); index++) {
                if (market.toString().equals(data.getTradeRouteString(
                        VillageBondService.villageKey(index, "canonical_id")))) {
                    observed = index;
                    break;
                }
            }
        }
        VillageContactService.VillageContact legacy = VillageContactService.read(data, observed);
        VillageLifeState.VillageKey key = village.legacyKey();
        int slotType = data.getTradeRouteInt(VillageBondService.villageKey(observed, "type"));
        // Accepts only a record typed 1 to 5 whose canonical id and dimension match and whose
        // contact x and z resolve back to this same village.
        if (legacy == null || slotType < 1
                || slotType > 5
                || !market.toString().equals(data.getTradeRouteString(
                VillageBondService.villageKey(observed, "canonical_id")))
                || !key.dimension().equals(data.getTradeRouteString(
                VillageBondService.villageKey(observed, "dimension")))
                || state.byLegacy(new VillageLifeState.VillageKey(key.dimension(), legacy.x(),
                legacy.z())).filter(resolved -> resolved.id().equals(market)).isEmpty()) {
            return Optional.empty();
        }
        // When bind reports failure, no type is returned.
        return state.marketHomes().bind(new KingdomMarketHomes.Profile(market, owner,
                observed, legacy.type())) ? Optional.of(legacy.type()) : Optional.empty();
    }
}

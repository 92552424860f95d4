/*
 * Builds the short lines that staff show about a village. The inn line reports the open market's
 * traders who are present right now. The storehouse line reports the state of the actor's trade
 * route that touches the village. Both methods return empty while the state parts they read are
 * read-only. Otherwise each picks one entry by a fixed sort order, so asking again gives the same
 * answer.
 */
package de.raldaro.kingdom;

import de.raldaro.caravan.KingdomRouteConnections;

import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;

/** Short staff lines about the inn's market guests and the storehouse's trade routes. */
final class KingdomStaffInformation {
    private KingdomStaffInformation() {
    }

    static Optional<Component> inn(
            LivingKingdomsState state,
            UUID village,
            long gameTime,
            Predicate<KingdomPersonRegistry.View> observedBody
    ) {
        // While any state part consulted here is read-only, no line is returned at all, not even
        // the quiet message.
        if (state.readOnly() || state.marketDays().readOnly() || state.people().readOnly()) {
            return Optional.empty();
        }
        Optional<KingdomMarketLedger.VisitView> visit = state.markets().visit(village)
                .filter(KingdomMarketLedger.VisitView::open);
        // A trader counts only if it resolves to a registered market trader with a body, is
        // available in its generation, has a market-day place at this game time and passes the
        // caller's body test. Sorting by id before limit(5) keeps the count and the named trader
        // stable: with eight matching traders the message still says 5.
        List<KingdomPersonRegistry.View> present = visit.stream()
                .flatMap(found -> found.traders().stream())
                .map(trader -> state.people().person(trader.person())).flatMap(Optional::stream)
                .filter(person -> person.role() == KingdomPersonRegistry.Role.MARKET_TRADER
                        && person.body() != null
                        && state.people().available(person.id(), person.generation(), person.body())
                        && state.marketDays().place(village, person.id(), gameTime).isPresent()
                        && observedBody.test(person))
                .sorted(Comparator.comparing(KingdomPersonRegistry.View::id)).limit(5).toList();
        if (present.isEmpty()) {
            return Optional.of(Component.translatable(
                    "message.village-quest.kingdom.staff_info.inn.quiet"));
        }
        KingdomPersonRegistry.View first = present.getFirst();
        // The place named is the first trader's own home village, not the inn's village, and if
        // that village is no longer registered the whole line is dropped.
        Optional<LivingKingdomsState.VillageView> home = state.village(first.village());
        if (home.isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(Component.translatable(
                "message.village-quest.kingdom.staff_info.inn.market",
                present.size(), first.name(), home.get().name()));
    }

    static Optional<Component> store(
            LivingKingdomsState state,
            UUID actor,
            UUID village,
            List<KingdomRouteConnections.Connection> routes
    ) {
        if (state.readOnly() || state.relations().readOnly() || state.village(village).isEmpty()) {
            return Optional.empty();
        }
        // Only routes the actor owns that start or end at this village count, and only while the
        // other end is still a known village.
        List<KingdomRouteConnections.Connection> local = routes.stream()
                .filter(route -> route.owner().equals(actor) && (route.home().equals(village)
                        || route.destination().equals(village)))
                .filter(route -> state.village(other(route, village)).isPresent())
                .sorted(Comparator.comparing(KingdomRouteConnections.Connection::active)
                        .thenComparing(KingdomRouteConnections.Connection::id))
                .toList();
        if (local.isEmpty()) {
            return Optional.of(Component.translatable(
                    "message.village-quest.kingdom.staff_info.store.unknown"));
        }
        KingdomRouteConnections.Connection route = local.getFirst();
        UUID partner = other(route, village);
        // This cannot throw, because the filter above kept only routes whose other end resolves.
        String name = state.village(partner).orElseThrow().name();
        if (!route.active()) {
            return Optional.of(Component.translatable(
                    "message.village-quest.kingdom.staff_info.store.paused", name,
                    Component.translatable("screen.village-quest.trade_route.availability."
                            + route.reason())));
        }
        // A positive latest receipt for this village, partner and actor picks the arrived wording
        // instead of the plain route wording.
        boolean arrived = state.relations().latestReceipt(village, partner, actor) > 0;
        return Optional.of(Component.translatable(
                "message.village-quest.kingdom.staff_info.store."
                        + (arrived ? "arrived" : "route"), name));
    }

    /**
     * Returns the opposite end of the route: the destination when the village is the route's home,
     * otherwise the home.
     */
    private static UUID other(KingdomRouteConnections.Connection route, UUID village) {
        return route.home().equals(village) ? route.destination() : route.home();
    }
}

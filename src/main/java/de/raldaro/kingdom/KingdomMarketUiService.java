/*
 * Runs the server side of a player's trading desk with a market trader NPC, keeping at most one
 * desk per player for each server. open checks the player, NPC and market, then stores a Desk that
 * wraps a MarketSessionPolicy and sends a first view. handle, tick and close all look the desk up
 * by player UUID. Each client action and each server tick first rebuilds the context from the
 * desk's stored facts; any failure closes the desk. Every refresh discards the player's old ledger
 * quotes and issues new ones through snapshot.
 */
package de.raldaro.kingdom;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.economy.CurrencyService;
import de.raldaro.economy.ProsperityBranch;
import de.raldaro.economy.ProsperityService;
import de.raldaro.entity.KingdomNpcEntity;
import de.raldaro.network.MarketPayloads;
import de.raldaro.reputation.SocialReputationService;
import de.raldaro.shrine.VillageBondService;
import de.raldaro.util.QuestCalendar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class KingdomMarketUiService {
    /**
     * Cap on open desks per server. A player who already holds a desk may still reopen at the cap,
     * because opening replaces their own entry instead of adding one.
     */
    private static final int MAX_SESSIONS = 32;
    /**
     * Maps each server to its desks, keyed by owner UUID. The outer map has weak keys, and
     * SERVER_STOPPED also removes the entry, so a stopped server's desks are dropped.
     */
    private static final Map<MinecraftServer, Map<UUID, Desk>> RUNTIMES = new WeakHashMap<>();

    private KingdomMarketUiService() {
    }

    /**
     * Bundle of facts checked together by context(actor, npc). A Context exists only when every
     * check there passed.
     */
    private record Context(ServerLevel world, LivingKingdomsState state, KingdomNpcEntity npc,
                           KingdomPersonRegistry.View person, KingdomMarketLedger.VisitView visit) {
    }

    /**
     * Registers the hooks. Closing on disconnect sends no notice because the player is leaving.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(KingdomMarketUiService::tick);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> close(server, handler.player, false));
        ServerLifecycleEvents.SERVER_STOPPED.register(RUNTIMES::remove);
    }

    /**
     * Returns false, with no desk created, when called off the server thread or with null input.
     * It also returns false when the context fails, belongs to another level, or the client cannot
     * receive market views. On success the stored desk is already refreshed, so the client gets
     * the first view with initial set to true.
     */
    public static boolean open(ServerLevel world, ServerPlayer actor, KingdomNpcEntity npc) {
        if (world == null || actor == null || npc == null || !world.getServer().isSameThread()) {
            return false;
        }
        Optional<Context> context = context(actor, npc);
        if (context.isEmpty() || context.get().world != world || !ServerPlayNetworking.canSend(actor, MarketPayloads.View.ID)) {
            return false;
        }
        var server = world.getServer();
        var desks = RUNTIMES.computeIfAbsent(server, ignored -> new HashMap<>());
        // Only a player without a desk counts against the cap; they get a busy message instead of
        // a session.
        if (desks.size() >= MAX_SESSIONS && !desks.containsKey(actor.getUUID())) {
            actor.sendSystemMessage(Component.translatable("screen.village-quest.market.busy"), false);
            return false;
        }
        // Closes any earlier desk first, so its policy is closed and its quotes are discarded
        // before the new policy starts. No CLOSED notice is sent because a fresh view follows.
        close(server, actor, false);
        KingdomMarketTransferService.reconcilePlayer(actor);
        Context current = context.get();
        long now = server.overworld().getGameTime();
        // Binds the session to the owner, dimension, trader id, NPC body, person generation, visit
        // and opening tick. handle and tick validate later requests against these values.
        var policy = new MarketSessionPolicy(actor.getUUID(),
                world.dimension().identifier().toString(), current.person.id(),
                npc.getUUID(), current.person.generation(), current.visit.id(), now);
        Desk desk = new Desk(policy);
        desks.put(actor.getUUID(), desk);
        refresh(actor, current, desk, true, MarketPayloads.Feedback.UPDATED);
        return true;
    }

    /**
     * Ignores actions silently unless the sender has a desk whose session id matches the action.
     * CLOSE needs no further checks. Every other kind first rebuilds the context from the desk and
     * closes it with a notice when that fails.
     */
    public static void handle(MinecraftServer server, ServerPlayer actor, MarketPayloads.Action action) {
        if (server == null || actor == null || action == null || !server.isSameThread()) {
            return;
        }
        if (actor.level().getServer() != server) {
            return;
        }
        var desks = RUNTIMES.get(server);
        Desk desk = desks == null ? null : desks.get(actor.getUUID());
        if (desk == null || !desk.policy.id().equals(action.session())) {
            return;
        }
        if (action.kind() == MarketPayloads.Kind.CLOSE) {
            close(server, actor, false);
            return;
        }
        var context = context(actor, desk);
        if (context.isEmpty()) {
            close(server, actor, true);
            return;
        }
        Context current = context.get();
        MarketSessionPolicy policy = desk.policy;
        long now = server.overworld().getGameTime();
        var access = policy.validate(actor.getUUID(), action.session(),
                current.world.dimension().identifier().toString(), current.npc.getUUID(),
                current.person.generation(), now, action.revision());
        // INVALID and EXPIRED end the session. STALE only resends the last view unchanged, so no
        // new quotes are issued for an outdated revision.
        if (access == MarketSessionPolicy.Access.INVALID || access == MarketSessionPolicy.Access.EXPIRED) {
            close(server, actor, true);
            return;
        } else if (access == MarketSessionPolicy.Access.STALE) {
            resend(actor, desk);
            return;
        }
        MarketPayloads.Feedback feedback = MarketPayloads.Feedback.UPDATED;
        if (action.kind() == MarketPayloads.Kind.LOTS) {
            policy.setLots(1);
        } else if (action.kind() == MarketPayloads.Kind.REFRESH) {
            // Throttles reconciliation to once per 20 game ticks, with -1 meaning never. For
            // example, recovered 100 skips at now 115 but runs at now 120. The view is refreshed
            // either way.
            if (desk.recovered < 0L || now - desk.recovered >= 20L) {
                desk.recovered = now;
                KingdomMarketTransferService.reconcilePlayer(actor);
            }
        } else if (action.kind() == MarketPayloads.Kind.TRADE) {
            // Trading needs the visit's official market building to allow trade at this tick.
            // Otherwise the view is refreshed with CHECKING and no quote is taken.
            var anchor = current.state.anchors().official(current.visit.market(), BuildingScanner.Role.MARKET);
            if (anchor.isEmpty() || !current.state.anchors().mayTrade(anchor.get().id(), now)) {
                refresh(actor, current, desk, false, MarketPayloads.Feedback.CHECKING);
                return;
            }
            // Takes the quote named by the client, checked against the same session facts as
            // validate. An empty result shows EXPIRED.
            var quote = policy.take(actor.getUUID(), action.session(),
                    current.world.dimension().identifier().toString(), current.npc.getUUID(),
                    current.person.generation(), now, action.revision(), action.quote());
            if (quote.isEmpty()) {
                feedback = MarketPayloads.Feedback.EXPIRED;
            } else {
                // Finds the quoted sku among the current trader's goods. An unknown sku or item
                // resolves to AIR, which yields no plan and therefore INVENTORY feedback.
                var offer = current.visit.traders().stream()
                        .filter(trader -> trader.person().equals(policy.trader()))
                        .flatMap(trader -> trader.goods().stream())
                        .filter(goods -> goods.offer().sku().equals(quote.get().sku()))
                        .findFirst();
                Item item = offer.map(goods -> BuiltInRegistries.ITEM.getValue(goods.offer().item())).orElse(Items.AIR);
                // Plans the inventory change for the quote's side and quantity. Empty means the
                // inventory cannot give or take that amount.
                var plan = item == Items.AIR ? java.util.Optional.<MarketInventoryPlan>empty()
                        : MarketInventoryPlan.plan(actor.getInventory(), new ItemStack(item), quote.get().side(), quote.get().quantity());
                if (plan.isEmpty()) {
                    feedback = MarketPayloads.Feedback.INVENTORY;
                } else {
                    // Each transfer outcome maps to the feedback of the same name.
                    feedback = switch (KingdomMarketTransferService.execute(actor, quote.get(), plan.get())) {
                        case COMMITTED -> MarketPayloads.Feedback.COMMITTED;
                        case CANCELLED -> MarketPayloads.Feedback.CANCELLED;
                        case HELD -> MarketPayloads.Feedback.HELD;
                        case REJECTED -> MarketPayloads.Feedback.REJECTED;
                    };
                }
            }
        }
        // Every path that reaches this line sends a new view, which replaces all quotes, including
        // after a completed trade.
        refresh(actor, current, desk, false, feedback);
    }

    /**
     * Convenience overloads that pass zero for bond level, reputation and departure ticks.
     */
    static Optional<MarketPayloads.View> snapshot(LivingKingdomsState state, MarketSessionPolicy policy, boolean initial,
            long balance, int discount, long now, boolean buybacks, MarketPayloads.Feedback feedback) {
        return snapshot(state, policy, initial, balance, discount, now, buybacks, 0, feedback);
    }

    static Optional<MarketPayloads.View> snapshot(LivingKingdomsState state, MarketSessionPolicy policy, boolean initial,
            long balance, int discount, long now, boolean buybacks, int bondLevel, MarketPayloads.Feedback feedback) {
        return snapshot(state, policy, initial, balance, discount, now, buybacks, bondLevel, 0, 0L, feedback);
    }

    /**
     * Builds the view and issues fresh quotes, or returns empty when the ledger is read-only or
     * the visit is closed or missing. It also returns empty when the person is not a market
     * trader, is absent from the visit, or has a home that does not match. More than 8 goods also
     * yields empty. The issued quotes are handed to policy.offer, so take can only accept quotes
     * from the latest view.
     */
    static Optional<MarketPayloads.View> snapshot(LivingKingdomsState state, MarketSessionPolicy policy, boolean initial,
            long balance, int discount, long now, boolean buybacks, int bondLevel, int reputation,
            long departureTicks, MarketPayloads.Feedback feedback) {
        if (state == null || policy == null || state.markets().readOnly()) {
            return Optional.empty();
        }
        KingdomMarketLedger ledger = state.markets();
        var visit = ledger.visitById(policy.visit()).orElse(null);
        var person = state.people().person(policy.trader()).orElse(null);
        if (visit == null || !visit.open() || person == null
                || person.role() != KingdomPersonRegistry.Role.MARKET_TRADER) {
            return Optional.empty();
        }
        var trader = visit.traders().stream()
                .filter(value -> value.person().equals(policy.trader()))
                .findFirst()
                .orElse(null);
        var home = trader == null ? null : state.village(trader.home()).orElse(null);
        var host = state.village(visit.market()).orElse(null);
        if (trader == null || home == null || host == null || trader.goods().size() > 8
                || !trader.home().equals(person.village())) {
            return Optional.empty();
        }
        // Old quotes are discarded before new ones are made, so quotes from an earlier view stop
        // being valid.
        ledger.discardQuotes(policy.owner());
        int factor = KingdomMarketCatalog.priceFactor(person);
        List<KingdomMarketLedger.Quote> quotes = new ArrayList<>();
        List<MarketPayloads.Row> rows = new ArrayList<>();
        // While the owner has pending transfers, no buy or sell quote is issued and the feedback
        // is forced to HELD.
        boolean pending = !ledger.pending(policy.owner()).isEmpty();
        for (var stock : trader.goods()) {
            var goods = stock.offer();
            int demand = ledger.remainingDemand(visit.id(), trader.person(), goods.sku());
            // Stock ratio for pricing. A good with base stock 0 is priced as 1 of 1. Otherwise the
            // current stock is weighed against max(1, base), for example 3 of 12.
            var adjustment = MarketPricePolicy.adjust(factor,
                    goods.stock() == 0 ? 1 : stock.stock(), Math.max(1, goods.stock()), demand, bondLevel, reputation);
            var buy = pending ? Optional.<KingdomMarketLedger.Quote>empty() : ledger.quote(policy.owner(),
                    visit.id(), trader.person(), goods.sku(), KingdomMarketLedger.Side.BUY, policy.lots(), adjustment.buying(), discount, now);
            // Sell quotes, where the player sells to the trader, are only issued when buybacks are
            // enabled.
            var sell = pending || !buybacks ? Optional.<KingdomMarketLedger.Quote>empty() : ledger.quote(policy.owner(),
                    visit.id(), trader.person(), goods.sku(), KingdomMarketLedger.Side.SELL, policy.lots(), adjustment.selling(), discount, now);
            buy.ifPresent(quotes::add);
            sell.ifPresent(quotes::add);
            rows.add(new MarketPayloads.Row(goods.sku(), goods.item(), goods.lot(),
                    stock.stock(), demand, adjustment,
                    buy.map(KingdomMarketLedger.Quote::id).orElse(MarketPayloads.NONE),
                    buy.map(KingdomMarketLedger.Quote::price).orElse(0L),
                    sell.map(KingdomMarketLedger.Quote::id).orElse(MarketPayloads.NONE),
                    sell.map(KingdomMarketLedger.Quote::price).orElse(0L)));
        }
        policy.offer(quotes);
        // request tells whether any good is bought with base demand at all; remaining tells
        // whether the ledger still has demand left for one.
        boolean request = trader.goods().stream()
                .anyMatch(goods -> goods.offer().buy() > 0L && goods.offer().demand() > 0);
        boolean remaining = trader.goods().stream()
                .anyMatch(goods -> goods.offer().buy() > 0L
                        && ledger.remainingDemand(visit.id(), trader.person(), goods.offer().sku()) > 0);
        // Feedback order is: HELD when pending, then any explicit feedback other than UPDATED.
        // When buybacks are on and a request exists, it is NEED_EXHAUSTED with no remaining
        // demand, BUDGET_EXHAUSTED with budget 0, and UPDATED otherwise. All other cases give
        // BUYBACKS_UNAVAILABLE.
        MarketPayloads.Feedback shown = pending ? MarketPayloads.Feedback.HELD
                : feedback != MarketPayloads.Feedback.UPDATED ? feedback
                : buybacks && request ? !remaining ? MarketPayloads.Feedback.NEED_EXHAUSTED
                : trader.budget() == 0 ? MarketPayloads.Feedback.BUDGET_EXHAUSTED : feedback
                : MarketPayloads.Feedback.BUYBACKS_UNAVAILABLE;
        return Optional.of(new MarketPayloads.View(policy.id(), policy.revision(), initial, true,
                person.name(), home.name(), host.name(), policy.lots(), balance,
                trader.budget(), factor, discount, rows, shown, departureTicks));
    }

    /**
     * Finds the desk's NPC by stored UUID in the actor's current level and reruns the full check.
     * It also requires the same trader id, generation and visit, so a replaced person or a new
     * visit ends the session.
     */
    private static Optional<Context> context(ServerPlayer actor, Desk desk) {
        if (!actor.level().getServer().isSameThread()) {
            return Optional.empty();
        }
        var body = actor.level().getEntity(desk.policy.body());
        return body instanceof KingdomNpcEntity npc ? context(actor, npc)
                .filter(current -> current.person.id().equals(desk.policy.trader())
                        && current.person.generation() == desk.policy.generation()
                        && current.visit.id().equals(desk.policy.visit())) : Optional.empty();
    }

    /**
     * Requires a live, non-spectator actor within 8 blocks (64 squared) of a live NPC in the same
     * loaded level, and a writable market ledger. The person must be a market trader allowed to
     * trade with this actor. The open visit must list the trader with a matching home, the market
     * anchor must allow continuing, and the trader must have a market-day place. The NPC must
     * stand on a walkable block of the anchor report.
     */
    private static Optional<Context> context(ServerPlayer actor, KingdomNpcEntity npc) {
        ServerLevel world = actor.level();
        MinecraftServer server = world.getServer();
        if (!server.isSameThread() || !actor.isAlive() || actor.isRemoved() || actor.isSpectator()
                || npc.level() != world || !npc.isAlive() || npc.isRemoved()
                || actor.distanceToSqr(npc) > 64.0 || !world.hasChunkAt(npc.blockPosition())) {
            return Optional.empty();
        }
        LivingKingdomsState state = LivingKingdomsState.get(server);
        if (state.markets().readOnly()) {
            return Optional.empty();
        }
        KingdomPersonRegistry.View person = KingdomNpcService.available(world, npc)
                .filter(value -> value.role() == KingdomPersonRegistry.Role.MARKET_TRADER)
                .orElse(null);
        if (person == null) {
            return Optional.empty();
        }
        if (!KingdomNpcService.tradeAllowed(world, actor, person.id(),
                person.visit() == null ? person.village() : person.visit())) {
            return Optional.empty();
        }
        // The market is the village being visited while visiting, and the home village otherwise.
        UUID market = person.presence() == KingdomPersonRegistry.Presence.VISITING
                ? person.visit() : person.village();
        KingdomMarketLedger.VisitView visit = state.markets().visit(market).orElse(null);
        if (visit == null || !visit.open() || visit.traders().stream()
                .noneMatch(trader -> trader.person().equals(person.id()) && trader.home().equals(person.village()))) {
            return Optional.empty();
        }
        var anchor = state.anchors().official(market, BuildingScanner.Role.MARKET);
        if (anchor.isEmpty() || !state.anchors().mayContinue(anchor.get().id(), server.overworld().getGameTime())
                || state.marketDays().place(market, person.id(), server.overworld().getGameTime()).isEmpty()
                || state.anchors().report(anchor.get().id()).filter(report ->
                    report.walkable().contains(npc.blockPosition())).isEmpty()) {
            return Optional.empty();
        }
        return Optional.of(new Context(world, state, npc, person, visit));
    }

    /**
     * Gathers the player-dependent inputs for snapshot and sends the result. If snapshot yields
     * nothing, the desk is closed with a notice. last and sent are updated for resend and for
     * tick's 100-tick cadence.
     */
    private static void refresh(ServerPlayer actor, Context context, Desk desk, boolean initial,
                                MarketPayloads.Feedback feedback) {
        MinecraftServer server = context.world.getServer();
        long now = server.overworld().getGameTime();
        boolean sources = KingdomMarketSourceService.ready(server);
        // Buyback quotes are offered only when market sources are ready and a need from the
        // trader's home village is observed.
        boolean homeNeed = KingdomMarketDemandService.observe(actor, context.person.village());
        PlayerQuestData personal = QuestState.get(server).getPlayersView().get(actor.getUUID());
        int bond = VillageBondService.knownBondLevel(personal, context.person.village()).id();
        // Market discount grows linearly: prosperity rank times DISCOUNT_PER_RANK.
        int discount = ProsperityService.rank(context.world, actor.getUUID(), ProsperityBranch.MARKET) * ProsperityService.DISCOUNT_PER_RANK;
        LivingKingdomsState.VillageView host = context.state.village(context.visit.market()).orElseThrow();
        // Reputation stays 0 without player data or when social reputation is disabled.
        int reputation = personal != null && SocialReputationService.enabled()
                ? MarketPricePolicy.reputation(personal.socialReputation().guildTrust(),
                personal.socialReputation().localTrust(host.legacyKey())) : 0;
        // Time of day at which the trader leaves; late journeys leave later
        long leaves = context.state.marketTravel().journey(context.person.id()).filter(journey -> journey.late())
                .isPresent() ? 13000L : 12000L;
        // Ticks left in today's clock before departure, clamped at 0. With leaves 12000, a clock
        // of 10000 gives 2000 and a clock of 12500 gives 0. floorMod keeps the day position
        // non-negative.
        long departure = Math.max(0L, leaves - Math.floorMod(context.world.getOverworldClockTime(), QuestCalendar.DAY_TICKS));
        var view = snapshot(context.state, desk.policy, initial,
                CurrencyService.getBalance(context.world, actor.getUUID()), discount, now, sources && homeNeed, bond,
                reputation, departure, feedback);
        if (view.isEmpty()) {
            close(server, actor, true);
            return;
        }
        desk.last = view.get();
        desk.sent = now;
        ServerPlayNetworking.send(actor, view.get());
    }

    /**
     * Sends a copy of the last view with initial cleared and no new quotes. If no view was sent
     * yet, nothing is sent.
     */
    private static void resend(ServerPlayer actor, Desk desk) {
        var view = desk.last;
        if (view != null) {
            ServerPlayNetworking.send(actor, new MarketPayloads.View(view.session(), view.revision(), false, view.active(),
                    view.trader(), view.home(), view.market(), view.lots(), view.balance(), view.budget(),
                    view.factor(), view.discount(), view.rows(), view.feedback(), view.departureTicks()));
        }
    }

    /**
     * Iterates over a copy because close and the offline branch remove entries during the loop.
     * For an offline owner the desk and quotes are dropped without closing the policy or sending a
     * notice. The validate call passes the desk's own stored values, so it fails only on facts
     * that change, such as the actor's dimension or expiry. Live desks refresh every 100 game
     * ticks.
     */
    private static void tick(MinecraftServer server) {
        var desks = RUNTIMES.get(server);
        if (desks == null || desks.isEmpty()) {
            return;
        }
        long now = server.overworld().getGameTime();
        for (Desk desk : List.copyOf(desks.values())) {
            ServerPlayer actor = server.getPlayerList().getPlayer(desk.policy.owner());
            if (actor == null) {
                desks.remove(desk.policy.owner());
                LivingKingdomsState.get(server).markets().discardQuotes(desk.policy.owner());
                continue;
            }
            var context = context(actor, desk);
            if (context.isEmpty() || desk.policy.validate(actor.getUUID(), desk.policy.id(),
                    actor.level().dimension().identifier().toString(), desk.policy.body(),
                    desk.policy.generation(), now, desk.policy.revision()) != MarketSessionPolicy.Access.ALLOWED) {
                close(server, actor, true);
            } else if (now - desk.sent >= 100L) {
                refresh(actor, context.get(), desk, false, MarketPayloads.Feedback.UPDATED);
            }
        }
    }

    /**
     * Does nothing when the player has no desk, so repeated calls are harmless. With notify set,
     * sends an inactive view with empty rows and CLOSED feedback so the client can shut its
     * screen.
     */
    private static void close(MinecraftServer server, ServerPlayer actor, boolean notify) {
        var desks = RUNTIMES.get(server);
        Desk desk = desks == null ? null : desks.remove(actor.getUUID());
        if (desk == null) {
            return;
        }
        desk.policy.close();
        LivingKingdomsState.get(server).markets().discardQuotes(actor.getUUID());
        if (notify && ServerPlayNetworking.canSend(actor, MarketPayloads.View.ID)) {
            ServerPlayNetworking.send(actor, new MarketPayloads.View(desk.policy.id(), desk.policy.revision(),
                    false, false, "", "", "", desk.policy.lots(), 0L, 0, 0, 0, List.of(),
                    MarketPayloads.Feedback.CLOSED));
        }
    }

    /**
     * Mutable per-player session state. last backs resend, sent is the tick of the last refresh,
     * and recovered is the tick of the last throttled reconcile; -1 means never.
     */
    private static final class Desk {
        final MarketSessionPolicy policy;
        MarketPayloads.View last;
        long sent = -1L;
        long recovered = -1L;

        Desk(MarketSessionPolicy policy) {
            this.policy = policy;
        }
    }
}

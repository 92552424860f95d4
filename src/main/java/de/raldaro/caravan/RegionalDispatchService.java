/*
 * Runs a per-player hand-delivery desk whose state lives in two places: a session number held in
 * memory per player, and the taken offer saved in the player's trade-route store. handleAction
 * checks the session and changes the saved offer. send then rebuilds the whole view, recomputing
 * the offers from the routes on every call. offers ties each active route to its destination
 * village's market need, and deliver later checks the player's position and inventory against the
 * saved route index and item. Any action except opening that carries a session number other than
 * the last one opened is ignored.
 */
package de.raldaro.caravan;

import de.raldaro.content.story.ShadowsTradeRoadEncounterService;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.economy.CurrencyService;
import de.raldaro.economy.DeliveryEconomy;
import de.raldaro.kingdom.KingdomVillageService;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.network.VillageNetworkPayloads;
import de.raldaro.reputation.VillageRelationship;
import de.raldaro.util.QuestCalendarService;
import de.raldaro.village.LivingVillageNetworkState;
import de.raldaro.village.VillageLifeState;
import de.raldaro.village.VillageNeed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The regional dispatch desk: deliveries the player carries by hand to the villages at the end of
 * their active routes, one at a time, at most {@link DeliveryEconomy#DAILY_COMMISSIONS} a day.
 * Each route whose destination has a known need offers {@link #AMOUNT} of that need's item; the
 * offer's id is the route's index plus one.
 *
 * <p>Actions ({@link VillageNetworkPayloads.RegionalDispatchActionPayload}): 0 opens the desk (a
 * new session), 1 takes the offer, 2 delivers the taken offer, 3 closes the desk, 4 gives the taken
 * offer up. Every action but closing answers with the desk's view.
 */
public final class RegionalDispatchService {
    private RegionalDispatchService() { }

    /**
     * Units every offer asks for and every delivery removes; all eight must be carried at once.
     */
    private static final int AMOUNT = 8;
    /**
     * Sent unchanged in every view as the desk's capacity.
     */
    private static final int CAPACITY = 64;
    /**
     * Saved id of the taken offer, that is, the route index plus one; 0 means no offer is taken.
     */
    private static final String OFFER = "dispatch.offer";
    /**
     * Saved registry id of the item fixed when the offer was taken, so a later change of the
     * village's need does not change what must be delivered.
     */
    private static final String ITEM = "dispatch.item";

    /**
     * Held in memory only, so after a restart every action is dropped until the desk is opened
     * again.
     */
    private static final Map<UUID, Integer> SESSIONS = new HashMap<>();
    /**
     * Shared by all players and only incremented, so while the server runs a reopened desk never
     * reuses the number of the session it replaced.
     */
    private static int nextSession = 1;

    /**
     * distance is the route's straight length in blocks, used both for the shown route label and
     * for the reward.
     */
    private record Offer(int id, Component village, Item item, int distance) { }

    public static void handleAction(ServerPlayer player, VillageNetworkPayloads.RegionalDispatchActionPayload payload) {
        // Opening always succeeds and replaces any earlier session of the player.
        if (payload.action() == 0) {
            int opened = nextSession++;
            SESSIONS.put(player.getUUID(), opened);
            send(player, opened);
            return;
        }
        Integer session = SESSIONS.get(player.getUUID());
        // Compares the numbers after unboxing, so a desk reopened as session 7 drops a late action
        // still carrying 6.
        if (session == null || session != payload.session()) return;
        if (payload.action() == 3) {
            SESSIONS.remove(player.getUUID());
            return;
        }
        ServerLevel world = player.level().getServer().overworld();
        QuestState quests = QuestState.get(world.getServer());
        PlayerQuestData data = quests.getPlayerData(player.getUUID());
        // 0 when nothing is taken; otherwise the offer id stored when it was taken.
        int active = data.getTradeRouteInt(OFFER);
        if (payload.action() == 1 && active == 0) {
            // The offer is looked up among the current offers, so an id whose route lost its
            // active connection or known need cannot be taken, and the reservation is only asked
            // for once an offer exists.
            Optional<Offer> offer = offers(world, player.getUUID(), data).stream()
                    .filter(o -> o.id() == payload.offer()).findFirst();
            if (offer.isPresent() && DeliveryEconomy.reserve(data, day())) {
                data.setTradeRouteInt(OFFER, offer.get().id());
                data.setTradeRouteString(ITEM, BuiltInRegistries.ITEM.getKey(offer.get().item()).toString());
                quests.setDirty();
            }
        } else if (payload.action() == 2 && active != 0 && active == payload.offer()) {
            deliver(world, player, quests, data);
        } else if (payload.action() == 4 && active != 0) {
            clear(data);
            quests.setDirty();
        }
        // Every remaining action, including one that changed nothing, answers with a fresh view.
        send(player, session);
    }

    /** Hands over the taken offer's items when the player stands in its village and carries enough. */
    private static void deliver(ServerLevel world, ServerPlayer player, QuestState quests, PlayerQuestData data) {
        // The saved item, not the route's current need, decides what is taken.
        int route = data.getTradeRouteInt(OFFER) - 1;
        Item item = activeItem(data);
        // All checks come before any item is removed, so a failed delivery changes nothing.
        if (item == Items.AIR || !atDestination(world, player, data, route) || carried(player, item) < AMOUNT) return;
        int left = AMOUNT;
        // Slots 0 to 35 are the hotbar and main inventory, so armour and offhand stacks neither
        // count nor get used; earlier slots go first, e.g. stacks of 5 and 10 give up 5, then 3.
        for (int slot = 0; slot < 36 && left > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (!stack.is(item)) continue;
            int taken = Math.min(left, stack.getCount());
            stack.shrink(taken);
            left -= taken;
        }
        player.inventoryMenu.broadcastChanges();
        // The reward follows the route's distance; clear below resets only the offer keys, so
        // computing it first or later gives the same amount.
        int reward = DeliveryEconomy.regionalReward(item, AMOUNT, TradeRouteService.routeTraversalDistanceBlocks(data, route));
        clear(data);
        quests.setDirty();
        CurrencyService.addBalance(world, player.getUUID(), reward);
        player.sendSystemMessage(Component.translatable("message.village-quest.dispatch.delivered",
                AMOUNT, new ItemStack(item).getHoverName(), CurrencyService.formatBalance(reward)));
    }

    /**
     * Every reply is built fresh from the saved data, so it always shows the latest state.
     */
    private static void send(ServerPlayer player, int session) {
        ServerLevel world = player.level().getServer().overworld();
        PlayerQuestData data = QuestState.get(world.getServer()).getPlayerData(player.getUUID());
        List<Offer> offers = offers(world, player.getUUID(), data);
        int active = data.getTradeRouteInt(OFFER);
        Item item = activeItem(data);
        int route = active - 1;
        // Empty when the taken route no longer yields an offer; the route label is then left
        // blank.
        Optional<Offer> taken = offers.stream().filter(o -> o.id() == active).findFirst();
        // Guards the route reads below against a saved id beyond the current route count.
        boolean inRange = active != 0 && route < TradeRouteData.count(data);
        Component village = !inRange ? Component.empty() : KingdomVillageService.name(world,
                TradeRouteData.routeInt(data, route, "x"), TradeRouteData.routeInt(data, route, "z"),
                Component.translatable("screen.village-quest.trade_route.village"));
        // Capped at AMOUNT for display, so carrying 20 shows 8.
        int carried = active == 0 || item == Items.AIR ? 0 : Math.min(AMOUNT, carried(player, item));
        boolean deliverable = inRange && carried >= AMOUNT && atDestination(world, player, data, route);
        boolean accepting = active == 0 && DeliveryEconomy.canAccept(data, day());
        // With nothing taken the status is open or day_done, as the day allows; with an offer
        // taken it is ready only when every check in deliver would pass, since carried is 0 for
        // AIR.
        String status = active == 0 ? accepting ? "open" : "day_done" : deliverable ? "ready" : "carrying";
        ServerPlayNetworking.send(player, new VillageNetworkPayloads.RegionalDispatchPayload(session, CAPACITY, active,
                village, Component.translatable("screen.village-quest.dispatch.status." + status),
                taken.map(o -> Component.translatable("screen.village-quest.dispatch.route", o.distance()))
                        .orElse(Component.empty()),
                item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item), carried, deliverable, accepting,
                offers.stream().map(o -> new VillageNetworkPayloads.RegionalDispatchOfferData(o.id(), o.village(),
                        new ItemStack(o.item()), AMOUNT, 1,
                        DeliveryEconomy.regionalReward(o.item(), AMOUNT, o.distance()))).toList()));
    }

    /** One offer per active route whose destination's current need is known. */
    private static List<Offer> offers(ServerLevel world, UUID owner, PlayerQuestData data) {
        MinecraftServer server = world.getServer();
        LivingVillageNetworkState network = LivingVillageNetworkState.get(server);
        List<Offer> result = new ArrayList<>();
        for (int i = 0; i < TradeRouteData.count(data); i++) {
            // Routes without an active kingdom connection get no offer.
            if (KingdomRouteConnections.route(LivingKingdomsState.get(server), VillageLifeState.get(server), owner, data, i)
                    .filter(KingdomRouteConnections.Connection::active).isEmpty()) continue;
            int x = TradeRouteData.routeInt(data, i, "x");
            int z = TradeRouteData.routeInt(data, i, "z");
            // A negative index means the destination is not among the player's known villages, so
            // no market need is looked up.
            int index = VillageRelationship.exactIndex(data, new VillageLifeState.VillageKey(
                    "minecraft:overworld", x, z));
            // An empty snapshot, or a need that no item meets, drops the route from the list.
            Optional<Item> item = index < 0 ? Optional.empty()
                    : network.marketSnapshot(owner, index).map(LivingVillageNetworkState.VillageSnapshot::need)
                    .flatMap(RegionalDispatchService::needItem);
            if (item.isEmpty()) continue;
            result.add(new Offer(i + 1, KingdomVillageService.name(world, x, z,
                    Component.translatable("screen.village-quest.trade_route.village")), item.get(),
                    TradeRouteService.routeTraversalDistanceBlocks(data, i)));
        }
        return result;
    }

    /** The first item, by id, that meets the need. */
    private static Optional<Item> needItem(VillageNeed need) {
        // Sorting the keys by their string form makes the pick independent of registry order; the
        // whole registry is scanned on each call.
        return BuiltInRegistries.ITEM.keySet().stream().sorted(Comparator.comparing(Object::toString))
                .map(BuiltInRegistries.ITEM::getValue).filter(need::matches).findFirst();
    }

    private static boolean atDestination(ServerLevel world, ServerPlayer player, PlayerQuestData data, int route) {
        // Callers pass the overworld, so this also rejects players standing in any other
        // dimension.
        if (route < 0 || route >= TradeRouteData.count(data) || player.level() != world) return false;
        ShadowsTradeRoadEncounterService.VillageMarker here =
                ShadowsTradeRoadEncounterService.currentVillage(world, player.blockPosition());
        // The village center must equal the stored destination exactly; standing in a neighbouring
        // village does not count.
        return here != null && here.centerX() == TradeRouteData.routeInt(data, route, "x")
                && here.centerZ() == TradeRouteData.routeInt(data, route, "z");
    }

    private static int carried(ServerPlayer player, Item item) {
        int count = 0;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) count += stack.getCount();
        }
        return count;
    }

    private static Item activeItem(PlayerQuestData data) {
        // An unreadable or unknown id becomes AIR, which both deliver and send treat as no item.
        Identifier id = Identifier.tryParse(data.getTradeRouteString(ITEM));
        Item item = id == null ? null : BuiltInRegistries.ITEM.getValue(id);
        return item == null ? Items.AIR : item;
    }

    private static void clear(PlayerQuestData data) {
        data.setTradeRouteInt(OFFER, 0);
        data.setTradeRouteString(ITEM, "");
    }

    private static int day() {
        // Clamps the calendar's long day to int range for the economy calls.
        return (int) Math.min(Integer.MAX_VALUE, QuestCalendarService.currentDay());
    }
}

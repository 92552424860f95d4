package de.raldaro.pilgrim;

import de.raldaro.caravan.NpcNames;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.economy.CurrencyService;
import de.raldaro.economy.ProsperityService;
import de.raldaro.entity.KingdomNpcEntity;
import de.raldaro.kingdom.NpcSkinCatalog;
import de.raldaro.network.Payloads;
import de.raldaro.quest.EncounterEntityLifecycle;
import de.raldaro.registry.ModEntities;
import de.raldaro.shop.ShopService;
import de.raldaro.util.QuestCalendar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Pilgrims and their trade screen. Once a game day a pilgrim (a kingdom NPC body in the pilgrim
 * skin) comes to a player in the overworld and stays until its time runs out or the player goes.
 * Right-clicking it opens a trade session; the screen's actions count only in the open session.
 */
public final class PilgrimService {
    /** Tag of pilgrim bodies; those left from an earlier run are removed on start. */
    public static final String TAG = "vq_pilgrim";
    /** Ticks a visit lasts: a quarter of a game day. */
    private static final long STAY = 6000L;
    /** The player's pilgrim int holding the game day (plus one) of the last visit. */
    private static final String VISIT_DAY = "pilgrim.visit_day";

    private record Visit(Entity body, long leaves, long day, List<String> goods) {}
    private record Session(int id, Visit visit) {}

    /**
     * Keyed by player UUID. There is at most one visit per player and one open session per player.
     */
    private static final Map<UUID, Visit> VISITS = new HashMap<>();
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static int nextSession;

    private PilgrimService() {}

    /** Buys one of the pilgrim's goods or takes its contract, then answers with the view again. */
    public static void handleTradeAction(ServerPlayer player, Payloads.PilgrimTradeActionPayload payload) {
        Session session = SESSIONS.get(player.getUUID());
        // Payloads from an earlier or different session are ignored.
        if (session == null || session.id() != payload.session()) return;
        // An id among this visit's goods is a purchase. Any other id is tried as a contract, and
        // take rejects it unless it is the visit day's contract.
        if (session.visit().goods().contains(payload.offer())) ProsperityService.buy(player.level(), player, payload.offer());
        else PilgrimContractService.take(player.level(), player, payload.offer(), session.visit().day());
        send(player, session);
    }

    /** Closing the screen ends its session. */
    public static void handleTradeSession(ServerPlayer player, Payloads.PilgrimTradeSessionPayload payload) {
        Session session = SESSIONS.get(player.getUUID());
        // Only a close of the current session ends it. Open notifications change nothing here.
        if (!payload.open() && session != null && session.id() == payload.session()) SESSIONS.remove(player.getUUID());
    }

    /** Once a second: visits whose time ran out or whose player went end, and players not visited today get one. */
    public static void onServerTick(MinecraftServer server) {
        ServerLevel world = server.overworld();
        long now = world.getGameTime();
        // This runs only on every 20th game tick, about once a second.
        if (now % 20L != 0L) return;
        VISITS.entrySet().removeIf(entry -> {
            ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
            Entity body = entry.getValue().body();
            // 48 * 48 = 2304 is the squared distance, so the visit ends beyond 48 blocks. A player
            // offline or outside the overworld also ends it.
            boolean over = now >= entry.getValue().leaves() || !body.isAlive() || player == null
                    || player.level() != world || player.distanceToSqr(body) > 48 * 48;
            if (over) body.discard();
            return over;
        });
        // Sessions must not outlive their visit. Otherwise trade actions could still reach a
        // pilgrim that left.
        SESSIONS.values().removeIf(session -> !VISITS.containsValue(session.visit()));
        long day = world.getOverworldClockTime() / QuestCalendar.DAY_TICKS;
        QuestState state = QuestState.get(server);
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) {
            PlayerQuestData data = state.getPlayerData(player.getUUID());
            // VISIT_DAY holds day plus one so that 0 means never visited. The day is recorded only
            // when arrive succeeds, so a failed placement is retried next second.
            if (player.level() == world && !VISITS.containsKey(player.getUUID())
                    && data.getPilgrimInt(VISIT_DAY) != day + 1 && arrive(world, player, now, day)) {
                data.setPilgrimInt(VISIT_DAY, (int) day + 1);
                state.setDirty();
            }
        }
    }

    /** Forgets every visit and session and removes pilgrims left from an earlier run. */
    public static void despawnAll(ServerLevel world) {
        VISITS.clear();
        SESSIONS.clear();
        EncounterEntityLifecycle.discardTagged(world, Set.of(TAG));
    }

    /**
     * A pilgrim steps onto the ground six blocks from the player, on the first side with room,
     * carrying four guild-shop offers that follow each other by the game day.
     */
    private static boolean arrive(ServerLevel world, ServerPlayer player, long now, long day) {
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos at = player.blockPosition().relative(side, 6);
            // The spot is lifted to the heightmap top at that column, ignoring leaves.
            at = new BlockPos(at.getX(), world.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, at.getX(), at.getZ()), at.getZ());
            // Sides whose ground lies more than 3 blocks above or below the player are skipped.
            if (Math.abs(at.getY() - player.blockPosition().getY()) > 3) continue;
            KingdomNpcEntity body = ModEntities.KINGDOM_NPC.create(world, EntitySpawnReason.EVENT);
            // Without a body, this tick places no pilgrim, and the next second tries again.
            if (body == null) return false;
            body.preview(NpcSkinCatalog.FILES.indexOf("pilgrim"), NpcNames.component(NpcNames.generated(
                    NpcNames.FIRST.get((int) (day % NpcNames.FIRST.size())) + " Wayfarer")));
            body.addTag(TAG);
            // The pilgrim stands centred on the block, facing back toward the player.
            body.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, side.getOpposite().toYRot(), 0);
            // A blocked or refused spot falls through to the next side.
            if (!world.noCollision(body) || !world.addFreshEntity(body)) continue;
            // Sorting makes the pick independent of the set's iteration order.
            List<String> offers = List.copyOf(new TreeSet<>(ShopService.offerIds()));
            VISITS.put(player.getUUID(), new Visit(body, now + STAY, day, IntStream.range(0, 4)
                    .mapToObj(i -> offers.get((int) ((day * 4 + i) % offers.size()))).toList()));
            player.sendSystemMessage(Component.translatable("message.village-quest.pilgrim.arrived", body.getCustomName()), false);
            return true;
        }
        return false;
    }

    /** Right-clicking a visiting pilgrim opens a trade session with it and sends its view. */
    static void open(ServerPlayer player, Entity body) {
        if (!ServerPlayNetworking.canSend(player, Payloads.PilgrimTradePayload.ID)) return;
        for (Visit visit : VISITS.values()) {
            if (visit.body() != body) continue;
            // Each opening gets a new id, so actions from a screen opened earlier no longer match.
            Session session = new Session(++nextSession, visit);
            SESSIONS.put(player.getUUID(), session);
            send(player, session);
        }
    }

    private static void send(ServerPlayer player, Session session) {
        ServerLevel world = player.level();
        Visit visit = session.visit();
        List<Payloads.PilgrimGoodsData> goods = visit.goods().stream().map(offer -> new Payloads.PilgrimGoodsData(offer,
                Component.translatable("text.village-quest.shop.offer." + offer + ".title"),
                Component.translatable("text.village-quest.shop.offer." + offer + ".description"),
                ShopService.offer(offer).price(), ProsperityService.goods(world, offer).getFirst())).toList();
        ServerPlayNetworking.send(player, new Payloads.PilgrimTradePayload(session.id(), visit.body().getCustomName(),
                CurrencyService.getBalance(world, player.getUUID()), (int) Math.max(0L, visit.leaves() - world.getGameTime()),
                goods, PilgrimContractService.offer(world, player, visit.day())));
    }
}

/*
 * Runs a coastal signal quest stage. accept hands out a chart and, once per personal reset,
 * supplies; survey then samples rings around the stored origin for up to three shore targets.
 * placed records log, wall, wall and standing lantern stacks at those targets, and ready confirms
 * that all three are certified. Two per-server caches sit beside the persisted progress. INDEX
 * maps each expected block and base chunk to the certificates that depend on it. VERIFIED holds
 * certificates that were confirmed against real blocks in this session. chunkLoaded, invalidate,
 * observeLoaded and placed keep both caches in step with the world, and the chart items are
 * regenerated whenever the chart state changes.
 */
package de.raldaro.quest.special;

import de.raldaro.data.PersonalResetReceipts;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.reward.VanillaRewardService;
import de.raldaro.util.QuestCalendar;
import de.raldaro.util.QuestMapHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.QuartPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.MapItem;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.maps.MapDecorationTypes;
import net.minecraft.world.level.saveddata.maps.MapItemSavedData;

/** Coastal lookout quest: three log, wall and lantern signals built at surveyed shore targets. */
public final class LutteCoastalQuest {
    /**
     * Tag that marks chart items through QuestMapHelper; valid rejects any filled map without it.
     */
    private static final String MAP = "lutte_coasts";
    /**
     * Stored in each chart's custom data; updateMap replaces any held chart whose stored version
     * differs, so raising this number regenerates every player's chart.
     */
    private static final int CHART_VERSION = 2;
    /**
     * Record equality covers player, signal and base, so moving a signal's base yields a different
     * certificate, and the old one no longer matches contains or remove.
     */
    private record Certificate(UUID player, int signal, BlockPos base) {}
    /**
     * Lives only in memory. After a restart, ready stays false until chunkLoaded or observeLoaded
     * re-confirms each signal against the blocks in the world.
     */
    private static final Map<MinecraftServer, Set<Certificate>> VERIFIED = new WeakHashMap<>();

    /**
     * Creates the server's set on first use, so callers never receive null.
     */
    private static Set<Certificate> verified(ServerLevel world) {
        return VERIFIED.computeIfAbsent(world.getServer(), w -> new HashSet<>());
    }

    /**
     * Reads the base from progress at call time, so it must be called after any base update for
     * the certificate to match what the index stores.
     */
    private static Certificate certificate(UUID player, FriendsQuestProgress progress, int signal) {
        return new Certificate(player, signal, pos(progress, "lutte.base." + signal));
    }

    private static final Map<MinecraftServer, SignalIndex> INDEX = new WeakHashMap<>();

    /** The expected lookout blocks belonging to one server's persisted active progress. */
    private static final class SignalIndex {
        /**
         * Compared by identity in index(); a different QuestState instance causes a full rebuild.
         */
        final QuestState state;
        /**
         * Keys are the four column positions base to base+3. The values are sets because signals
         * from several players may claim the same position.
         */
        final Map<BlockPos, Set<Certificate>> blocks = new HashMap<>();
        /**
         * Keyed by the base's chunk only; all four parts share x and z, so they always fall in
         * that same chunk.
         */
        final Map<ChunkPos, Set<Certificate>> chunks = new HashMap<>();
        /**
         * Reverse lookup that lets remove find every entry a player added without scanning the
         * other maps.
         */
        final Map<UUID, Set<Certificate>> owners = new HashMap<>();

        SignalIndex(QuestState state) {
            this.state = state;
            // Seeds the index from every persisted player, so it reflects saved progress and not
            // just this session's placements.
            for (Map.Entry<UUID, PlayerQuestData> entry : state.getPlayersView().entrySet()) {
                update(entry.getKey(), new FriendsQuestProgress(entry.getValue()));
            }
        }

        /**
         * Mirrors update exactly, recomputing the same positions and chunk from each certificate
         * base, and drops emptied sets so lookups fall back to the empty default.
         */
        void remove(UUID player) {
            Set<Certificate> old = owners.remove(player);
            if (old == null) return;
            for (Certificate c : old) {
                for (int part = 0; part < 4; part++) {
                    BlockPos pos = c.base().above(part);
                    Set<Certificate> blockCertificates = blocks.get(pos);
                    if (blockCertificates != null) {
                        blockCertificates.remove(c);
                        if (blockCertificates.isEmpty()) blocks.remove(pos);
                    }
                }
                // The arithmetic shift floors toward negative infinity, so x = -1 lands in chunk
                // -1 and x = 17 lands in chunk 1.
                ChunkPos chunk = new ChunkPos(c.base().getX() >> 4, c.base().getZ() >> 4);
                Set<Certificate> chunkCertificates = chunks.get(chunk);
                if (chunkCertificates != null) {
                    chunkCertificates.remove(c);
                    if (chunkCertificates.isEmpty()) chunks.remove(chunk);
                }
            }
        }

        void update(UUID player, FriendsQuestProgress progress) {
            // Clearing first makes update idempotent: a moved base never leaves stale entries at
            // its old position.
            remove(player);
            // Only players whose quest is active at stage 1 are indexed. Bases count once their
            // set flag is 1, whether or not they are certified yet.
            if (!progress.active("lutte") || progress.stage("lutte") != 1) return;
            for (int signal = 0; signal < 3; signal++) {
                if (progress.number("lutte.base." + signal + ".set") == 1) {
                    Certificate c = LutteCoastalQuest.certificate(player, progress, signal);
                    owners.computeIfAbsent(player, id -> new HashSet<>()).add(c);
                    for (int part = 0; part < 4; part++) {
                        blocks.computeIfAbsent(c.base().above(part), ignored -> new HashSet<>()).add(c);
                    }
                    chunks.computeIfAbsent(new ChunkPos(c.base().getX() >> 4, c.base().getZ() >> 4),
                            ignored -> new HashSet<>()).add(c);
                }
            }
        }
    }

    private static SignalIndex index(ServerLevel world) {
        QuestState state = QuestState.get(world.getServer());
        SignalIndex index = INDEX.get(world.getServer());
        // Rebuilds when nothing is cached or the QuestState instance changed. VERIFIED is dropped
        // only when an older index existed, because its certificates were confirmed against the
        // previous state.
        if (index == null || index.state != state) {
            if (index != null) VERIFIED.remove(world.getServer());
            index = new SignalIndex(state);
            INDEX.put(world.getServer(), index);
        }
        return index;
    }

    /** Builds the server's signal index. */
    public static void prime(ServerLevel world) {
        index(world);
    }

    /** Drops the player's entries from both caches. */
    public static void finished(ServerLevel world, UUID player) {
        // Uses INDEX.get rather than index(), so finishing never builds a fresh index.
        SignalIndex index = INDEX.get(world.getServer());
        if (index != null) index.remove(player);
        Set<Certificate> proofs = VERIFIED.get(world.getServer());
        // Removes all three signals' certificates for this player in one pass.
        if (proofs != null) proofs.removeIf(c -> c.player().equals(player));
    }

    /** Re-verifies certified signals whose chunk is already loaded. */
    public static void observeLoaded(ServerLevel world, UUID player, FriendsQuestProgress progress) {
        // Checks only the overworld at stage 1, and only signals that progress already marks
        // certified.
        if (world.dimension() != Level.OVERWORLD || !progress.active("lutte")
                || progress.stage("lutte") != 1) return;
        for (int signal = 0; signal < 3; signal++) {
            if (progress.number("lutte.certified." + signal) == 1
                    && world.hasChunkAt(pos(progress, "lutte.base." + signal))) {
                Certificate certificate = certificate(player, progress, signal);
                if (complete(world, progress, signal)) verified(world).add(certificate);
                else {
                    verified(world).remove(certificate);
                    // A failed recheck clears the persisted certification as well, so the player
                    // has to rebuild or re-place blocks to earn it back.
                    progress.number("lutte.certified." + signal, 0);
                    QuestState.get(world.getServer()).setDirty();
                }
            }
        }
    }

    /** Audits only participants whose signal base lies inside this chunk. */
    public static void chunkLoaded(ServerLevel world, LevelChunk chunk) {
        if (world.dimension() != Level.OVERWORLD) return;
        SignalIndex index = index(world);
        // Iterates over a copy because index.remove below can mutate the same set.
        for (Certificate certificate : List.copyOf(index.chunks.getOrDefault(chunk.getPos(), Set.of()))) {
            PlayerQuestData data = index.state.getPlayersView().get(certificate.player());
            // A player with no data keeps their index entry and is skipped.
            if (data == null) continue;
            FriendsQuestProgress progress = new FriendsQuestProgress(data);
            // Players who left stage 1 are pruned lazily here, the first time their chunk loads.
            if (!progress.active("lutte") || progress.stage("lutte") != 1) {
                index.remove(certificate.player());
                continue;
            }
            // Uncertified signals are not audited; placed handles them when blocks change.
            if (progress.number("lutte.certified." + certificate.signal()) != 1) continue;
            boolean intact = true;
            // Each part needs both its persisted built flag and a matching block state read
            // straight from the loading chunk.
            for (int part = 0; part < 4; part++) {
                if (progress.number(part(certificate.signal(), part)) != 1
                        || !matches(chunk.getBlockState(certificate.base().above(part)), part)) {
                    intact = false;
                    break;
                }
            }
            if (intact) verified(world).add(certificate);
            else {
                verified(world).remove(certificate);
                progress.number("lutte.certified." + certificate.signal(), 0);
                index.state.setDirty();
            }
        }
    }

    /**
     * Composes a position from the three numbers stored under prefix.x, prefix.y and prefix.z; the
     * private overload below writes the same three keys.
     */
    public static BlockPos pos(FriendsQuestProgress progress, String prefix) {
        return new BlockPos(progress.number(prefix + ".x"), progress.number(prefix + ".y"), progress.number(prefix + ".z"));
    }

    private static void pos(FriendsQuestProgress progress, String prefix, BlockPos pos) {
        progress.number(prefix + ".x", pos.getX());
        progress.number(prefix + ".y", pos.getY());
        progress.number(prefix + ".z", pos.getZ());
    }

    /** Queues the chart and, once per personal reset, the building supplies. */
    public static boolean accept(ServerLevel world, ServerPlayer player, FriendsQuestProgress progress) {
        // Once lutte.materials is 1, accept always refuses, so supplies and the first chart are
        // queued only once.
        if (world.dimension() != Level.OVERWORLD || progress.number("lutte.materials") == 1) return false;
        PlayerQuestData data = QuestState.get(world.getServer()).getPlayerData(player.getUUID());
        // Supplies are skipped when this personal reset's receipt already exists; the receipt is
        // written only after enqueueing succeeds.
        boolean supplies = !PersonalResetReceipts.has(data, "supplies.lutte");
        List<ItemStack> goods = supplies
                ? List.of(new ItemStack(Items.LANTERN, 3), new ItemStack(Items.COBBLESTONE_WALL, 6), new ItemStack(Items.OAK_LOG, 3))
                : List.of();
        // Reserves room for the goods plus the chart: for example, 3 slots plus 1 when supplies
        // apply.
        if (!VanillaRewardService.state(world, player.getUUID()).canEnqueue(goods.size() + 1)) return false;
        // Forces the generation to at least 1 while keeping any higher value; charts store it, and
        // valid compares against it.
        progress.number("lutte.generation", Math.max(1, progress.number("lutte.generation")));
        // The origin is the player's current block and becomes the centre of every survey ring.
        pos(progress, "lutte.origin", player.blockPosition());
        ArrayList<ItemStack> items = new ArrayList<>(goods);
        // The chart is built after the origin is stored, so an unknown target centres on that
        // origin.
        items.add(map(world, player, progress));
        if (!FriendsQuestService.enqueue(world, player, items)) return false;
        PersonalResetReceipts.record(data, "supplies.lutte");
        progress.number("lutte.materials", 1); progress.number("lutte.mapTarget", -1); return true;
    }

    /** Scans outward in 128-block rings for three separated shore targets, at most 16 samples per call. */
    public static void survey(ServerLevel world, ServerPlayer player, FriendsQuestProgress progress) {
        // The cursor tops out at 8192, which is 128 rings of 64 samples each; after that the
        // survey is exhausted.
        if (progress.number("lutte.targets") >= 3 || progress.number("lutte.cursor") >= 8192) return;
        BlockPos origin = pos(progress, "lutte.origin");
        for (int work = 0; work < 16 && progress.number("lutte.targets") < 3 && progress.number("lutte.cursor") < 8192; work++) {
            // The cursor advances before any check, so a rejected sample is never retried.
            int index = progress.number("lutte.cursor"); progress.number("lutte.cursor", index + 1);
            // For example, index 70 gives ring 2 (radius 256) and angle 6π/32, so the offsets
            // round to x +213 and z +142 from the origin.
            int ring = index / 64 + 1; double angle = (index % 64) * Math.PI / 32.0;
            int x = origin.getX() + (int) Math.round(Math.cos(angle) * ring * 128.0);
            int z = origin.getZ() + (int) Math.round(Math.sin(angle) * ring * 128.0);
            BlockPos candidate = new BlockPos(x, world.getSeaLevel(), z);
            // The sample point itself must lie inside the world border and must not be ocean.
            if (!world.getWorldBorder().isWithinBounds(candidate) || ocean(world, x, z)) continue;
            boolean ocean = false;
            // At least one of the four points 64 blocks away must be ocean, which places the
            // target on land next to water.
            for (Direction d : Direction.Plane.HORIZONTAL) if (ocean(world, x + d.getStepX() * 64, z + d.getStepZ() * 64)) { ocean = true; break; }
            if (!ocean) continue;
            // Compares squared distances, so targets end up at least 512 blocks apart
            // horizontally.
            boolean separate = true; for (int i = 0; i < progress.number("lutte.targets"); i++) if (horizontal(pos(progress, "lutte.target." + i), candidate) < 512L * 512L) separate = false;
            if (!separate) continue;
            // Height comes from the chunk generator's world-surface heightmap, so the column does
            // not need to be generated or loaded.
            int y = world.getChunkSource().getGenerator().getBaseHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, world, world.getChunkSource().randomState());
            // Keeps only surfaces between sea level and 48 blocks above it.
            if (y < world.getSeaLevel() || y > world.getSeaLevel() + 48) continue;
            pos(progress, "lutte.target." + progress.number("lutte.targets"), new BlockPos(x, y, z)); progress.number("lutte.targets", progress.number("lutte.targets") + 1);
        }
        // Marks the state dirty on every call that ran a batch, because the cursor moved even when
        // no target was found.
        QuestState.get(world.getServer()).setDirty();
    }

    private static boolean ocean(ServerLevel world, int x, int z) {
        // Biome is sampled at sea level in quart coordinates (block divided by 4) with the
        // uncached noise lookup, so no chunk needs to be loaded.
        return world.getUncachedNoiseBiome(QuartPos.fromBlock(x), QuartPos.fromBlock(world.getSeaLevel()), QuartPos.fromBlock(z)).is(BiomeTags.IS_OCEAN);
    }

    /**
     * Squared horizontal distance computed in long, so large coordinate differences cannot
     * overflow int.
     */
    public static long horizontal(BlockPos a, BlockPos b) { long x = (long) a.getX() - b.getX(), z = (long) a.getZ() - b.getZ(); return x * x + z * z; }

    private static String part(int signal, int part) { return "lutte.built." + signal + "." + part; }

    /** Removes certificates of signals that include the changed block. */
    public static void invalidate(ServerLevel world, BlockPos position) {
        if (world.dimension() != Level.OVERWORLD) return;
        SignalIndex index = index(world);
        // Copies the set because index.remove may mutate it during the loop.
        for (Certificate certificate : List.copyOf(index.blocks.getOrDefault(position, Set.of()))) {
            PlayerQuestData data = index.state.getPlayersView().get(certificate.player());
            if (data == null) continue;
            FriendsQuestProgress progress = new FriendsQuestProgress(data);
            if (!progress.active("lutte") || progress.stage("lutte") != 1) {
                index.remove(certificate.player());
                continue;
            }
            // Positions in the index are always base to base+3, so part falls in 0..3.
            int part = position.getY() - certificate.base().getY();
            // Short-circuits on the first true test, yet every case still resets both flags. State
            // is marked dirty only when something was actually set.
            boolean changed = verified(world).remove(certificate)
                    || progress.number(part(certificate.signal(), part)) != 0
                    || progress.number("lutte.certified." + certificate.signal()) != 0;
            if (changed) {
                progress.number(part(certificate.signal(), part), 0);
                progress.number("lutte.certified." + certificate.signal(), 0);
                index.state.setDirty();
            }
        }
    }

    /** Advances signals in 0-1-2 order and records each matching block of a signal. */
    public static void placed(ServerLevel world, ServerPlayer player, BlockPos position) {
        // Runs invalidate first, so any old record at this position is cleared before the new
        // block is judged.
        invalidate(world, position);
        FriendsQuestProgress progress = FriendsQuestService.progress(world, player.getUUID());
        if (world.dimension() != Level.OVERWORLD || !progress.active("lutte")
                || progress.stage("lutte") != 1) return;
        // lutte.signals counts finished signals, so it is also the index of the signal being
        // built.
        int expected = progress.number("lutte.signals");
        boolean changed = false;
        BlockState placedState = world.getBlockState(position);
        // Covers earlier signals too, so a part broken after advancing can be re-recorded. The cap
        // of 3 stops the loop once all signals are done.
        for (int signal = 0; signal < Math.min(3, expected + 1); signal++) {
            // Signals without a surveyed target cannot be founded or recorded.
            if (signal >= progress.number("lutte.targets")) continue;
            String prefix = "lutte.base." + signal;
            // Example: for a target at (100,70,200), a log at (110,75,210) gives 200 ≤ 256 and dy
            // 5, so it is accepted; at (112,75,212) it gives 288 and is rejected. A sturdy top
            // face is required beneath.
            if (signal == expected && placedState.is(BlockTags.LOGS)
                    && horizontal(position, pos(progress, "lutte.target." + signal)) <= 16L * 16L
                    && Math.abs(position.getY() - pos(progress, "lutte.target." + signal).getY()) <= 16
                    && world.getBlockState(position.below()).isFaceSturdy(world, position.below(), Direction.UP)) {
                pos(progress, prefix, position); progress.number(prefix + ".set", 1);
                // Founding or moving a base resets all four part flags; the same log then records
                // part 0 just below.
                for (int part = 0; part < 4; part++) progress.number(part(signal, part), 0);
                changed = true;
            }
            if (progress.number(prefix + ".set") != 1) continue;
            BlockPos base = pos(progress, prefix); int part = position.getY() - base.getY();
            // Only blocks in the exact base column, at heights 0..3 above it, that match their
            // part's rule are recorded.
            if (position.getX() != base.getX() || position.getZ() != base.getZ() || part < 0 || part >= 4 || !matches(placedState, part)) continue;
            if (progress.number(part(signal, part)) != 1) { progress.number(part(signal, part), 1); changed = true; }
            if (complete(world, progress, signal)) {
                if (progress.number("lutte.certified." + signal) != 1) changed = true;
                progress.number("lutte.certified." + signal, 1);
                // Set.add returns true only when the certificate is new, so a repeat certification
                // does not count as a change.
                changed |= verified(world).add(certificate(player.getUUID(), progress, signal));
            }
            // Only the expected signal advances the counter, which enforces building in 0, 1, 2
            // order.
            if (signal == expected && progress.number("lutte.certified." + signal) == 1) {
                progress.number("lutte.signals", expected + 1); changed = true;
                player.sendSystemMessage(FriendsQuestService.tr("lutte.signals", expected + 1), false);
            }
        }
        if (changed) {
            // Re-indexes from the updated progress so block and chunk lookups follow a new or
            // moved base.
            index(world).update(player.getUUID(), progress);
            FriendsQuestService.changed(world, player);
        }
    }

    static boolean matches(BlockState state, int part) {
        // Part 0 needs any log, parts 1 and 2 any wall, and part 3 exactly a lantern that is
        // standing, not hanging.
        return part == 0 ? state.is(BlockTags.LOGS)
                : part < 3 ? state.is(BlockTags.WALLS)
                : state.is(Blocks.LANTERN) && !state.getValue(LanternBlock.HANGING);
    }

    public static boolean complete(ServerLevel world, FriendsQuestProgress progress, int signal) {
        // Fails when there is no base, when any part's flag is unset, when any part's chunk is
        // unloaded, or when any block does not match.
        if (progress.number("lutte.base." + signal + ".set") != 1) return false;
        BlockPos base = pos(progress, "lutte.base." + signal);
        for (int part = 0; part < 4; part++) {
            if (progress.number(part(signal, part)) != 1 || !world.hasChunkAt(base.above(part))
                    || !matches(world.getBlockState(base.above(part)), part)) return false;
        }
        return true;
    }

    public static boolean ready(ServerLevel world, UUID player, FriendsQuestProgress progress) {
        // Refreshes loaded certifications first. Every signal must then be both certified in
        // progress and present in this session's VERIFIED set.
        if (world.dimension() != Level.OVERWORLD || progress.number("lutte.signals") != 3) return false;
        observeLoaded(world, player, progress);
        for (int signal = 0; signal < 3; signal++) {
            if (progress.number("lutte.certified." + signal) != 1
                    || !verified(world).contains(certificate(player, progress, signal))) return false;
            BlockPos base = pos(progress, "lutte.base." + signal);
            // A signal in an unloaded chunk passes on its certificate alone; a loaded but broken
            // one loses certification and blocks readiness.
            if (world.hasChunkAt(base) && !complete(world, progress, signal)) {
                progress.number("lutte.certified." + signal, 0);
                QuestState.get(world.getServer()).setDirty();
                return false;
            }
        }
        return true;
    }

    private static boolean valid(ItemStack stack, ServerPlayer player, FriendsQuestProgress progress) {
        // Besides the tag, the stored owner UUID and generation must both match, so charts from an
        // older generation stop counting.
        if (!stack.is(Items.FILLED_MAP) || !QuestMapHelper.isTagged(stack, MAP)) return false;
        CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        return tag.getStringOr("owner", "").equals(player.getUUID().toString())
                && tag.getIntOr("generation", 0) == progress.number("lutte.generation");
    }

    /**
     * Scans every inventory slot and stops at the first valid chart.
     */
    public static boolean hasMap(ServerPlayer player, FriendsQuestProgress progress) { for (int i = 0; i < player.getInventory().getContainerSize(); i++) if (valid(player.getInventory().getItem(i), player, progress)) return true; return false; }

    private static int chartTarget(FriendsQuestProgress progress) {
        // Returns -2 once all three signals are built, the next signal's index if its target is
        // known, and -1 otherwise. For example, 1 signal with 2 targets gives 1, and 1 signal with
        // 1 target gives -1.
        int next = Math.min(3, progress.number("lutte.signals"));
        return next >= 3 ? -2 : progress.number("lutte.targets") > next ? next : -1;
    }

    /** 0 target known, 1 still surveying, 2 survey exhausted, 3 all signals built. */
    private static int chartPhase(FriendsQuestProgress progress) {
        int target = chartTarget(progress);
        // A known target wins over survey status; with no target, a cursor at 8192 means exhausted
        // and anything lower means still surveying.
        return target == -2 ? 3 : target >= 0 ? 0 : progress.number("lutte.cursor") >= 8192 ? 2 : 1;
    }

    private static ItemStack map(ServerLevel world, ServerPlayer player, FriendsQuestProgress progress) {
        // Centres the map on the known target, or on the origin while no target is known.
        int index = chartTarget(progress); boolean known = index >= 0; BlockPos target = pos(progress, known ? "lutte.target." + index : "lutte.origin");
        // Creates a filled map at scale 2 with both flags set to true; a red X is added only when
        // the target is known.
        ItemStack map = MapItem.create(world, target.getX(), target.getZ(), (byte) 2, true, true);
        MapItem.renderBiomePreviewMap(world, map); if (known) MapItemSavedData.addTargetDecoration(map, target, "+", MapDecorationTypes.RED_X);
        QuestMapHelper.tag(map, MAP);
        // Records owner, generation, target, chart version and phase; updateMap compares these
        // stored values to detect a stale chart.
        CustomData.update(DataComponents.CUSTOM_DATA, map, tag -> { tag.putString("owner", player.getUUID().toString()); tag.putInt("generation", progress.number("lutte.generation")); tag.putInt("target", index); tag.putInt("chartVersion", CHART_VERSION); tag.putInt("chartPhase", chartPhase(progress)); });
        map.set(DataComponents.ITEM_NAME, FriendsQuestService.tr("lutte.map"));
        // Lore has three variants: a known target, all signals built (-2), or surveying and
        // exhausted text chosen by chartPhase.
        List<Component> lore = known
                ? List.of(FriendsQuestService.tr("lutte.map.target", target.getX(), target.getZ()), FriendsQuestService.tr("lutte.map.lore"),
                FriendsQuestService.tr("lutte.map.build"), FriendsQuestService.tr("lutte.map.next"))
                : index == -2
                ? List.of(FriendsQuestService.tr("lutte.map.finished"), FriendsQuestService.tr("lutte.map.keep"))
                : List.of(FriendsQuestService.tr(chartPhase(progress) == 2 ? "lutte.map.exhausted" : "lutte.surveying"),
                FriendsQuestService.tr("lutte.map.origin", target.getX(), target.getZ()),
                FriendsQuestService.tr(chartPhase(progress) == 2 ? "lutte.map.retry" : "lutte.map.search"));
        map.set(DataComponents.LORE, new ItemLore(lore));
        return map;
    }

    public static void updateMap(ServerLevel world, ServerPlayer player, FriendsQuestProgress progress) {
        // Builds one fresh chart lazily and places a copy in each stale slot; charts that are
        // already current are left untouched.
        int target = chartTarget(progress); ItemStack fresh = null;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot); if (!valid(stack, player, progress)) continue;
            CompoundTag tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
            if (tag.getIntOr("target", -1) != target || tag.getIntOr("chartVersion", 0) != CHART_VERSION
                    || tag.getIntOr("chartPhase", -1) != chartPhase(progress)) {
                if (fresh == null) fresh = map(world, player, progress);
                player.getInventory().setItem(slot, fresh.copy());
            }
        }
        // Syncs the inventory only when at least one slot was replaced.
        if (fresh != null) player.inventoryMenu.broadcastChanges();
    }

    public static boolean replacement(ServerLevel world, ServerPlayer player, FriendsQuestProgress progress) {
        // Replacement applies only at stage 1 and only when the player holds no valid chart.
        if (!progress.active("lutte") || progress.stage("lutte") != 1 || hasMap(player, progress)) return false;
        long now = world.getServer().overworld().getOverworldClockTime();
        // A non-blank due value means a replacement was already ordered; this branch handles
        // collecting it.
        String raw = progress.text("lutte.replacementDue");
        if (!raw.isBlank()) {
            // An unparsable due value makes the call return false without changing anything.
            long due; try { due = Long.parseLong(raw); } catch (NumberFormatException exception) { return false; }
            // The wait shown is the remaining ticks plus 23999, divided by
            // QuestCalendar.DAY_TICKS.
            if (!progress.replacementReady(now)) { player.sendSystemMessage(FriendsQuestService.tr("lutte.wait", (due - now + 23999L) / QuestCalendar.DAY_TICKS), false); return false; }
            if (!VanillaRewardService.state(world, player.getUUID()).canEnqueue(1)) return false;
            if (!FriendsQuestService.enqueue(world, player, List.of(map(world, player, progress)))) return false;
            // Clears the due value only after the chart was enqueued, then delivers the queued
            // items immediately.
            progress.text("lutte.replacementDue", ""); VanillaRewardService.deliverItems(world, player); player.sendSystemMessage(FriendsQuestService.tr("lutte.collected"), false); return true;
        }
        int count = progress.number("lutte.replacements");
        // Refuses when either counter is already at Integer.MAX_VALUE.
        if (count == Integer.MAX_VALUE || progress.number("lutte.generation") == Integer.MAX_VALUE) return false;
        // Costs 3 paper and 1 ink sac; from the third order on (count ≥ 2), 5 diamonds are added.
        HashMap<Item, Integer> costs = new HashMap<>(); costs.put(Items.PAPER, 3); costs.put(Items.INK_SAC, 1); if (count >= 2) costs.put(Items.DIAMOND, 5);
        if (!FriendsQuestService.has(player, costs)) { player.sendSystemMessage(FriendsQuestService.tr("not_ready"), false); return false; }
        // The order must be accepted before anything is consumed, so a refused order costs the
        // player nothing.
        if (!progress.orderReplacement(now)) return false;
        FriendsQuestService.consume(player, costs); player.sendSystemMessage(FriendsQuestService.tr(count >= 2 ? "lutte.vacation" : "lutte.lost"), false); QuestState.get(world.getServer()).setDirty(); return true;
    }
}

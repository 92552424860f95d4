/*
 * Runs the server side of the building desk screens opened on kingdom anchor blocks, and the
 * village-check overlay. A weakly keyed Runtime for each server holds open desks per player, scan
 * entries keyed by a name-derived UUID, cooldown maps and pending village-check requests. open
 * creates a Desk and sends its first view, and handle checks the session, rereads the anchor block
 * and dispatches on the action kind before resending. The end-of-tick hook keeps entries alive and
 * schedules scans within a per-tick BuildingWorkBudget. It also advances deferred founding,
 * worksite, preview and confirmation work, one desk each per tick. Scan results come back through
 * a callback that publishes to BuildingWatchIndex, updates the anchor registry and refreshes
 * matching desks.
 */
package de.raldaro.kingdom;

import de.raldaro.caravan.KingdomRouteConnections;
import de.raldaro.content.block.KingdomAnchorBlock;
import de.raldaro.content.story.ShadowsTradeRoadEncounterService;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.network.BuildingPayloads;
import de.raldaro.network.VillageCheckPayload;
import de.raldaro.shrine.VillageBondService;
import de.raldaro.shrine.VillageContactService;
import de.raldaro.village.VillageLifeState;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * Only static entry points are exposed, and the private constructor prevents instances; all
 * mutable state lives in the per-server Runtime.
 */
public final class KingdomBuildingService {
    /**
     * Milestone flag checked by unlocked for the council role; every other role is gated by
     * BUILDINGS_UNLOCK instead.
     */
    public static final String COUNCIL_UNLOCK = "kingdoms.council_recipe";
    public static final String BUILDINGS_UNLOCK = "kingdoms.buildings_recipes";

    /**
     * Prefix of translation keys for desk feedback; Desk.feedback stores the full key, such as
     * this prefix plus "stale", or the empty string for no message.
     */
    private static final String TEXT = "screen.village-quest.building.";
    /**
     * Keyed weakly by server, and cleared explicitly on SERVER_STOPPED by register, so a stopped
     * server's desks, entries and cooldowns are dropped.
     */
    private static final Map<MinecraftServer, Runtime> RUNTIMES = new WeakHashMap<>();

    private KingdomBuildingService() {
    }

    /**
     * Must be called once during mod setup: without it no scans are scheduled, deferred actions
     * never run and runtimes are not removed on shutdown.
     */
    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(KingdomBuildingService::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(RUNTIMES::remove);
    }

    /**
     * Creates the runtime lazily on the first tick, so state loading happens inside the server
     * thread.
     */
    public static void tick(MinecraftServer server) {
        runtime(server).tick();
    }

    /**
     * Runtime's constructor loads LivingKingdomsState, so the first call for a server also binds
     * that server's kingdom state to the runtime for its lifetime.
     */
    private static Runtime runtime(MinecraftServer server) {
        return RUNTIMES.computeIfAbsent(server, Runtime::new);
    }

    /**
     * Reads the player's quest data from the server-wide QuestState; callers that modify it must
     * mark QuestState dirty themselves, as confirm and found do.
     */
    private static PlayerQuestData data(ServerPlayer player) {
        return QuestState.get(player.level().getServer()).getPlayerData(player.getUUID());
    }

    /**
     * Council desks need the council recipe flag; market, inn, storehouse and other roles share
     * the buildings flag.
     */
    private static boolean unlocked(ServerPlayer player, BuildingScanner.Role role) {
        return data(player).hasMilestoneFlag(role == BuildingScanner.Role.COUNCIL
                ? COUNCIL_UNLOCK : BUILDINGS_UNLOCK);
    }

    /**
     * The position argument does not change the result; it delegates to the role-only check.
     */
    private static boolean unlocked(ServerPlayer player, BuildingScanner.Role role, BlockPos position) {
        return unlocked(player, role);
    }

    /**
     * Opens or reopens a desk. It is rejected with no reply if the player is more than 8 blocks
     * away (squared distance over 64), the chunk is unloaded, the last open was under 10 ticks
     * ago, or 128 desks are already open and this player has none. The -100 default lets a first
     * open pass; with now = 50 and a last open at 45, the gap of 5 is rejected.
     */
    public static void open(ServerLevel world, ServerPlayer player, BlockPos pos,
                            BuildingScanner.Role role, Direction facing) {
        Runtime runtime = runtime(world.getServer());
        long now = runtime.now();
        // Starts the tick's work budget before anything below reads blocks or runs path checks,
        // since read consumes block allowance.
        runtime.budget.begin(now);
        if (player.blockPosition().distSqr(pos) > 64 || !world.hasChunkAt(pos)
                || now - runtime.lastOpen.getOrDefault(player.getUUID(), -100L) < 10L
                || runtime.desks.size() >= 128 && !runtime.desks.containsKey(player.getUUID())) return;
        // The cooldown is stamped only after all guards pass, so rejected attempts do not extend
        // it.
        runtime.lastOpen.put(player.getUUID(), now);
        // A player holds at most one desk; opening another closes the old session's policy so its
        // id no longer validates.
        Desk previous = runtime.desks.remove(player.getUUID());
        if (previous != null) previous.policy.close();
        // Recording village contact happens on every successful open, independent of role or
        // unlock state.
        ShadowsTradeRoadEncounterService.VillageMarker marker =
                ShadowsTradeRoadEncounterService.currentVillage(world, pos);
        if (marker != null) VillageContactService.establish(world, player.getUUID(), marker);
        // The policy captures owner, dimension string, anchor position and open time; later
        // actions are checked against these by validate.
        Desk desk = new Desk(new BuildingSessionPolicy(player.getUUID(),
                world.dimension().identifier().toString(), pos, now), role, facing);
        // When the position lies in a generated village, that village id becomes nativeContext,
        // which BuildingVillageChoices.offer receives when listing choices.
        if (marker != null) runtime.state.byLegacy(new VillageLifeState.VillageKey(
                        desk.policy.dimension(), marker.centerX(), marker.centerZ()))
                .filter(v -> v.origin() == LivingKingdomsState.Origin.GENERATED)
                .ifPresent(v -> desk.nativeContext = v.id());
        // Range starts at BASIC and adopts the registered anchor's range only when the anchor at
        // this position has the same role as the desk.
        desk.range = BuildingScanner.Range.BASIC;
        runtime.state.anchors().at(desk.policy.dimension(), pos).filter(a -> a.role() == role)
                .ifPresent(a -> desk.range = a.range());
        // The order matters: offer fills choices and selection, entry registers scan interest and
        // sets desk.scan, and send then includes both in the first view with open = true.
        runtime.desks.put(player.getUUID(), desk);
        runtime.offer(desk);
        runtime.entry(desk, now);
        runtime.send(player, desk, true);
    }

    /**
     * Applies one client action to the caller's desk. Actions for a missing desk or a different
     * session id are ignored without a reply.
     */
    public static void handle(ServerPlayer player, BuildingPayloads.Action action) {
        Runtime runtime = runtime(player.level().getServer());
        Desk desk = runtime.desks.get(player.getUUID());
        if (desk == null || !desk.policy.id().equals(action.session())) return;
        // CLOSE needs no validation or budget; it just ends the session.
        if (action.kind() == BuildingPayloads.Kind.CLOSE) {
            desk.policy.close();
            runtime.desks.remove(player.getUUID());
            return;
        }
        long now = runtime.now();
        runtime.budget.begin(now);
        // Validation covers owner, dimension, current position, time and the client's view
        // revision. STALE means the client acted on an outdated view.
        BuildingSessionPolicy.Access access = desk.policy.validate(player.getUUID(),
                player.level().dimension().identifier().toString(), player.blockPosition(), now, action.revision());
        if (access != BuildingSessionPolicy.Access.ALLOWED) {
            // A stale view gets a fresh view with a stale notice, while any other refusal closes
            // the desk silently.
            if (access == BuildingSessionPolicy.Access.STALE) {
                desk.feedback = TEXT + "stale";
                runtime.send(player, desk, false);
            } else {
                desk.policy.close();
                runtime.desks.remove(player.getUUID());
            }
            return;
        }
        // Actions within 2 ticks of the last accepted one are dropped with no reply; lastAction
        // starts at -10 so the first action passes.
        if (now - desk.lastAction < 2) return;
        desk.lastAction = now;
        // Any accepted action cancels a queued founding or confirmation; CONFIRM recreates its
        // pending state inside confirm.
        desk.pendingFound = null;
        desk.pendingConfirm = null;
        // read returns null when the chunk is unloaded or the block budget is spent, which ends
        // here as an "unknown" reply just like a missing or turned anchor block.
        BlockState physical = runtime.read(player.level(), desk.policy.position());
        if (!(physical != null && physical.getBlock() instanceof KingdomAnchorBlock anchor)
                || anchor.role() != desk.role || physical.getValue(KingdomAnchorBlock.FACING) != desk.facing) {
            desk.feedback = TEXT + "unknown";
            runtime.send(player, desk, false);
            return;
        }
        // Clearing feedback first means a case that sets nothing sends the view without a message.
        desk.feedback = "";
        switch (action.kind()) {
            // Choices are refreshed before selecting. An explicit pick is only accepted with two
            // or more choices, since offer auto-selects a sole choice.
            case SELECT -> {
                runtime.offer(desk);
                if (desk.choices.size() < 2 || action.target().equals(BuildingPayloads.NONE)
                        || !desk.policy.select(action.target())) desk.feedback = TEXT + "stale";
                else desk.explicitSelection = true;
            }
            // Marks the scan entry as requested so control queues a scan even if a cached result
            // is still recent.
            case RECHECK -> {
                Entry entry = runtime.entry(desk, now);
                if (entry != null) entry.requested = true;
            }
            // Toggles between BASIC and EXTENDED. Evidence is cleared because it was observed for
            // the old range, and entry registers a different watch because range is part of the
            // entry id.
            case EXTEND -> {
                desk.evidence = null;
                desk.evidenceTick = -1;
                desk.range = desk.range == BuildingScanner.Range.BASIC
                        ? BuildingScanner.Range.EXTENDED : BuildingScanner.Range.BASIC;
                runtime.offer(desk);
                desk.policy.changed();
                runtime.entry(desk, now);
            }
            // Founding is allowed only on an unlocked council desk with no village choices nearby.
            // The name is checked here, but the founding itself runs later in the tick's found
            // step once a fresh scan exists.
            case FOUND -> {
                runtime.offer(desk);
                if (desk.role == BuildingScanner.Role.COUNCIL
                        && unlocked(player, desk.role, desk.policy.position()) && desk.choices.isEmpty()) {
                    if (!action.name().isBlank() && !LivingKingdomsState.validName(action.name())) {
                        desk.feedback = TEXT + "name_invalid";
                        break;
                    }
                    // A blank name falls back to "Rivermead"; a non-blank name must have passed
                    // validName above.
                    desk.pendingFound = action.name().isBlank()
                            ? "Rivermead" : action.name();
                    desk.feedback = TEXT + "checking";
                    desk.policy.changed();
                } else desk.feedback = TEXT + "locked";
            }
            // A name is required only when confirming a council for a village that has no official
            // council yet; in that case even a blank name fails validName.
            case CONFIRM -> {
                if (desk.role == BuildingScanner.Role.COUNCIL && runtime.state.anchors()
                        .official(desk.policy.selected(), desk.role).isEmpty()
                        && !LivingKingdomsState.validName(action.name())) {
                    desk.feedback = TEXT + "name_invalid";
                    break;
                }
                // confirmName is set under the same condition as the check above and is used by
                // confirm to name the village.
                desk.confirmName = desk.role == BuildingScanner.Role.COUNCIL && runtime.state.anchors()
                        .official(desk.policy.selected(), desk.role).isEmpty() ? action.name() : null;
                runtime.confirm(player, desk, now);
            }
            // Only queues the check for the tick's worksite step; if any condition fails, nothing
            // is queued and the view goes back with empty feedback.
            case WORKSITE_CHECK -> {
                Optional<KingdomAnchorRegistry.AnchorView> council = runtime.state.anchors()
                        .official(desk.policy.selected(), BuildingScanner.Role.COUNCIL);
                if (desk.role == BuildingScanner.Role.COUNCIL
                        && action.target().equals(desk.policy.selected())
                        && runtime.state.canManageVillage(player.getUUID(), desk.policy.selected())
                        && council.filter(a -> a.position().equals(desk.policy.position())
                                && desk.policy.matchesAnchor(a.id(), a.revision())).isPresent()) {
                    desk.pendingWorksite = true;
                    desk.feedback = TEXT + "checking";
                    desk.policy.changed();
                }
            }
            // Reading diplomacy needs read access, an unchanged village revision and this desk
            // being the official council anchor. Changing anything also needs the manage right,
            // and the name must carry a revision as a signed decimal of up to 19 digits.
            case DIPLOMACY_PAGE, DIPLOMACY_OFFER, DIPLOMACY_ACCEPT, DIPLOMACY_MEETING,
                 CRISIS_CHOICE -> {
                Optional<KingdomAnchorRegistry.AnchorView> council = runtime.state.anchors()
                        .official(desk.policy.selected(), BuildingScanner.Role.COUNCIL);
                boolean readable = desk.role == BuildingScanner.Role.COUNCIL
                        && KingdomDiplomacyService.canRead(runtime.state, data(player), player.getUUID(),
                                desk.policy.selected())
                        && runtime.state.village(desk.policy.selected())
                                .filter(v -> v.revision() == desk.policy.villageRevision()).isPresent()
                        && council.filter(a -> a.position().equals(desk.policy.position())
                                && desk.policy.matchesAnchor(a.id(), a.revision())).isPresent();
                boolean saved = false;
                boolean valid = readable && runtime.state.canManageVillage(
                        player.getUUID(), desk.policy.selected());
                if (readable && action.kind() == BuildingPayloads.Kind.DIPLOMACY_PAGE) {
                    // Paging needs only read access; the index is clamped to 0 through 31.
                    desk.diplomacyPage = Math.max(0, Math.min(31, action.index()));
                } else if (!valid || !action.name().matches("-?[0-9]{1,19}")) {
                    desk.feedback = TEXT + "denied";
                } else {
                    // The partner is looked up in the diplomacy view last sent to this desk, so
                    // actions only reach villages the client was shown.
                    Optional<BuildingPayloads.Partner> partner = desk.diplomacy.partners().stream()
                            .filter(p -> p.village().equals(action.target())).findFirst();
                    try {
                        // A value of 19 digits beyond the range of long makes parseLong throw. The
                        // catch below leaves saved false, giving a stale notice.
                        if (action.kind() == BuildingPayloads.Kind.CRISIS_CHOICE) {
                            saved = KingdomCrisisService.choose(player, desk.policy.selected(),
                                    desk.diplomacy.crisis(), action.target(),
                                    Long.parseLong(action.name()), action.index());
                        } else if (partner.isPresent()
                                && action.kind() == BuildingPayloads.Kind.DIPLOMACY_MEETING) {
                            long revision = Long.parseLong(action.name());
                            // A meeting is acted on only if the third deal's revision matches the
                            // sent revision, the index is 0 to 2, and the partner is still a
                            // contact at the revision shown.
                            if (partner.get().deals().get(2).revision() == revision
                                    && action.index() >= 0 && action.index() <= 2
                                    && KingdomDiplomacyService.contacts(
                                            runtime.state, data(player), desk.policy.selected()).stream()
                                    .anyMatch(v -> v.id().equals(partner.get().village())
                                            && v.revision() == partner.get().revision())) {
                                saved = NativeKingdomMeetings.act(player, desk.policy.selected(),
                                        partner.get().village(), revision, action.index());
                            }
                        } else if (partner.isPresent()) {
                            saved = KingdomDiplomacyService.actNative(player, desk.policy.selected(),
                                    desk.policy.villageRevision(), partner.get(),
                                    Long.parseLong(action.name()), action.index(),
                                    action.kind() == BuildingPayloads.Kind.DIPLOMACY_ACCEPT);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                    // A failed meeting gets a distinct wait notice instead of stale, and every
                    // other failure reports stale.
                    desk.feedback = TEXT + (saved ? "diplomacy_saved" : action.kind()
                            == BuildingPayloads.Kind.DIPLOMACY_MEETING ? "diplomacy_meeting_wait" : "stale");
                }
                // The policy revision is bumped on every diplomacy action, whether or not it
                // succeeded, so the next view supersedes the client's.
                desk.policy.changed();
            }
            // Completing a recognition project requires the official council at this desk and an
            // unsigned numeric revision in the name.
            case PROJECT -> {
                Optional<KingdomAnchorRegistry.AnchorView> council = runtime.state.anchors()
                        .official(desk.policy.selected(), BuildingScanner.Role.COUNCIL);
                boolean confirmed = false;
                if (desk.role == BuildingScanner.Role.COUNCIL
                        && action.target().equals(desk.policy.selected()) && council.isPresent()
                        && council.get().position().equals(desk.policy.position())
                        && desk.policy.matchesAnchor(council.get().id(), council.get().revision())
                        && action.name().matches("[0-9]{1,19}")) {
                    try {
                        confirmed = KingdomRecognitionService.complete(player,
                                desk.policy.selected(), desk.policy.villageRevision(),
                                Long.parseLong(action.name()), action.index());
                    } catch (NumberFormatException ignored) {
                    }
                }
                desk.feedback = TEXT + (confirmed ? "recognition_saved" : "requirements");
                desk.policy.changed();
            }
            // Market places can be edited only from the official market anchor. The name carries
            // the slot 0 to 4, and for PLACE_ASSIGN the index picks a candidate from the layout
            // last sent to the desk.
            case PLACE_ASSIGN, PLACE_REMOVE -> {
                Optional<KingdomAnchorRegistry.AnchorView> official = runtime.state.anchors()
                        .official(desk.policy.selected(), BuildingScanner.Role.MARKET);
                if (desk.role != BuildingScanner.Role.MARKET || official.isEmpty()
                        || !official.get().position().equals(desk.policy.position())
                        || !desk.policy.matchesAnchor(official.get().id(), official.get().revision())
                        || !action.target().equals(desk.policy.selected())
                        || !action.name().matches("[0-4]")) {
                    desk.feedback = TEXT + "denied";
                } else {
                    int slot = Integer.parseInt(action.name());
                    KingdomAnchorRegistry.AnchorView placeAnchor = official.get();
                    KingdomMarketPlaces places = runtime.state.marketPlaces();
                    KingdomMarketPlaces.Result result;
                    if (action.kind() == BuildingPayloads.Kind.PLACE_REMOVE) {
                        // The layout revision from the last sent view is passed so
                        // KingdomMarketPlaces can reject edits made against an older list.
                        result = places.remove(player.getUUID(), desk.policy.selected(),
                                desk.policy.villageRevision(), placeAnchor.id(), placeAnchor.revision(),
                                desk.layout.revision(), slot);
                    } else if (action.index() < 0 || action.index() >= desk.layout.candidates().size()) {
                        result = KingdomMarketPlaces.Result.STALE;
                    } else {
                        BuildingPayloads.Stand choice = desk.layout.candidates().get(action.index());
                        result = places.assign(player.getUUID(), desk.policy.selected(),
                                desk.policy.villageRevision(), placeAnchor.id(), placeAnchor.revision(),
                                desk.layout.revision(), slot, choice.position(), choice.counter(),
                                choice.container(), now);
                    }
                    // APPLIED and UNCHANGED both count as saved; results not named here fall
                    // through to denied.
                    desk.feedback = TEXT + switch (result) {
                        case APPLIED, UNCHANGED -> "places_saved";
                        case STALE -> "stale";
                        case CONFLICT -> "places_conflict";
                        case NO_EVIDENCE -> "requirements";
                        default -> "denied";
                    };
                    desk.policy.changed();
                }
            }
            case REBIND -> {
                Optional<LivingKingdomsState.VillageView> village = runtime.state.village(desk.policy.selected());
                // Rebinding the story target requires a council desk for a manageable village at
                // the shown revision whose official council is earned.
                boolean eligible = desk.role == BuildingScanner.Role.COUNCIL && village.isPresent()
                        && village.get().revision() == desk.policy.villageRevision()
                        && runtime.state.canManageVillage(player.getUUID(), village.get().id())
                        && runtime.state.anchors().official(village.get().id(), BuildingScanner.Role.COUNCIL)
                                .map(KingdomAnchorRegistry.AnchorView::earned).orElse(false);
                // If eligible is false, the short-circuit keeps village.get() from being evaluated
                // on an empty Optional.
                if (!eligible || !KingdomStoryService.chooseTarget(player.level(), player, village.get().id(), true)) {
                    desk.feedback = TEXT + "denied";
                } else {
                    QuestState.get(runtime.server).setDirty();
                    desk.feedback = TEXT + "target_saved";
                }
            }
            case RENAME -> {
                // Non-council desks are refused without touching state; otherwise the village
                // revision from the view is passed so rename can reject an outdated one.
                LivingKingdomsState.Mutation result = desk.role != BuildingScanner.Role.COUNCIL
                        ? LivingKingdomsState.Mutation.UNAUTHORIZED
                        : runtime.state.rename(player.getUUID(), desk.policy.selected(),
                        desk.policy.villageRevision(), action.name());
                desk.feedback = result == LivingKingdomsState.Mutation.APPLIED
                        || result == LivingKingdomsState.Mutation.UNCHANGED ? TEXT + "saved" : TEXT + "denied";
                // refreshSelection re-offers choices, so the renamed village's new name and
                // revision reach the client.
                runtime.refreshSelection(desk);
            }
            case RELEASE -> {
                // Detaches this village's official anchor for the desk's role. It first requires
                // that the anchor id and revision recorded for the desk still match, with NONE and
                // -1 standing for no anchor.
                Optional<KingdomAnchorRegistry.AnchorView> official = runtime.state.anchors()
                        .official(desk.policy.selected(), desk.role);
                if (!desk.policy.matchesAnchor(official.map(KingdomAnchorRegistry.AnchorView::id)
                        .orElse(BuildingPayloads.NONE), official.map(KingdomAnchorRegistry.AnchorView::revision)
                        .orElse(-1L))) {
                    desk.feedback = TEXT + "stale";
                } else if (official.filter(a -> a.dimension().equals(desk.policy.dimension())
                        && a.position().equals(desk.policy.position())).isEmpty()) {
                    desk.feedback = TEXT + "denied";
                } else {
                    KingdomAnchorRegistry.Result result = runtime.state.anchors().detach(player.getUUID(),
                            official.get().id(), official.get().revision());
                    desk.feedback = result == KingdomAnchorRegistry.Result.APPLIED ? TEXT + "released" : TEXT + "denied";
                }
            }
            // A bond level id of 1 or higher marks the player as trusted for recognizeMediator.
            // Feedback reports granted when recognition succeeded or the player can already manage
            // the village.
            case MANDATE -> {
                Optional<LivingKingdomsState.VillageView> village = runtime.state.village(desk.policy.selected());
                boolean trusted = village.isPresent() && VillageBondService.knownBondLevel(data(player),
                        village.get().id()).id() >= 1;
                boolean granted = village.isPresent() && runtime.state.recognizeMediator(village.get().id(),
                        player.getUUID(), trusted);
                desk.feedback = granted || village.isPresent()
                        && runtime.state.canManageVillage(player.getUUID(), village.get().id())
                        ? TEXT + "mandate_granted" : TEXT + "mandate_needed";
                runtime.refreshSelection(desk);
            }
            default -> {
            }
        }
        // Every case that does not return reaches this, including those that leave with break, so
        // the client always gets the updated view.
        runtime.send(player, desk, false);
    }

    /**
     * Called on block changes. It does nothing before the server's runtime exists, since
     * RUNTIMES.get does not create one.
     */
    public static void onBlockChanged(ServerLevel world, BlockPos pos) {
        Runtime runtime = RUNTIMES.get(world.getServer());
        if (runtime == null) return;
        // Worksite evidence at the changed position is dropped before scan watches are considered.
        runtime.state.worksites().invalidateAt(world.dimension().identifier().toString(), pos);
        // For each watch covering the change, any queued scan is cancelled and a rescan requested.
        // The anchor's stored evidence is invalidated only while that anchor still sits at the
        // watched position.
        for (UUID id : runtime.watches.dirty(world.dimension().identifier().toString(), pos)) {
            runtime.queue.cancel(id);
            Entry entry = runtime.entries.get(id);
            if (entry != null) {
                entry.requested = true;
                runtime.state.anchors().anchor(entry.anchorId)
                        .filter(a -> a.position().equals(entry.spec.position()))
                        .ifPresent(a -> runtime.state.anchors().invalidateEvidence(a.id()));
            }
        }
    }

    /**
     * Hands out the shared runtime budget after starting the current tick, so other services draw
     * from the same per-tick allowance as desk scans.
     */
    public static BuildingWorkBudget workBudget(MinecraftServer server) {
        Runtime runtime = runtime(server);
        runtime.budget.begin(runtime.now());
        return runtime.budget;
    }

    /**
     * Starts a village check for the player; it returns true only when at least one marker came
     * from a fresh, known scan. Off-thread calls and null arguments are refused.
     */
    public static boolean useVillageCheck(ServerLevel world, ServerPlayer player) {
        if (world == null || player == null || !world.getServer().isSameThread()) return false;
        Runtime runtime = runtime(world.getServer());
        long now = runtime.now();
        Long last = runtime.lastCheck.get(player.getUUID());
        // At most 128 players are tracked; a new player beyond that is refused until the 1200-tick
        // pruning in tick frees entries.
        if (last == null && runtime.lastCheck.size() >= 128) return false;
        // Cooldown is 60 ticks with the seal-comfort milestone, otherwise 100. With last = 200 and
        // now = 250, the gap of 50 is inside either cooldown.
        int cooldown = data(player).hasMilestoneFlag("kingdoms.artifacts.seal_comfort") ? 60 : 100;
        // The now >= last test lets a check through if game time moved backwards, instead of
        // blocking it.
        if (last != null && now >= last && now - last < cooldown) {
            player.sendSystemMessage(Component.translatable("message.village-quest.village_check.cooldown"), true);
            return false;
        }
        runtime.lastCheck.put(player.getUUID(), now);
        // A request stays live for 600 ticks, during which tick resends changed markers; a new
        // check replaces the previous request.
        Diagnosis request = new Diagnosis(world.dimension().identifier().toString(),
                player.blockPosition(), UUID.randomUUID(), now + 600L);
        runtime.diagnoses.put(player.getUUID(), request);
        return sendVillageCheck(runtime, world, player, request, true) > 0;
    }

    /**
     * One live village-check request: where it started, its session id, its expiry tick and the
     * markers last sent, used to skip unchanged resends.
     */
    private static final class Diagnosis {
        final String dimension;
        final BlockPos origin;
        final UUID session;
        final long until;
        List<VillageCheckPayload.Marker> markers = List.of();
        Diagnosis(String dimension, BlockPos origin, UUID session, long until) {
            this.dimension = dimension; this.origin = origin.immutable(); this.session = session; this.until = until;
        }
    }

    /**
     * Builds one marker for each usable anchor near the player and sends them when initial or
     * changed. It returns how many markers came from a fresh scan with a known status.
     */
    private static int sendVillageCheck(Runtime runtime, ServerLevel world, ServerPlayer player,
                                        Diagnosis request, boolean initial) {
        long now = runtime.now();
        String dimension = world.dimension().identifier().toString();
        ArrayList<VillageCheckPayload.Marker> markers = new ArrayList<>();
        int confirmed = 0;
        for (KingdomAnchorRegistry.AnchorView anchor : runtime.state.anchors()
                .near(dimension, player.blockPosition(), 48, 8)) {
            BuildingWatchIndex.Spec spec = new BuildingWatchIndex.Spec(dimension, anchor.position(),
                    anchor.facing(), anchor.role(), anchor.range(), anchor.revision());
            // Anchors whose whole scan area is not loaded, or whose block no longer matches role
            // and facing, are left out of the markers.
            if (!world.hasChunkAt(anchor.position()) || !loaded(world, spec)) continue;
            runtime.budget.begin(now);
            BlockState block = runtime.read(world, anchor.position());
            if (block == null || !(block.getBlock() instanceof KingdomAnchorBlock physical)
                    || physical.role() != anchor.role()
                    || block.getValue(KingdomAnchorBlock.FACING) != anchor.facing()) continue;
            Entry entry = runtime.interest(spec, anchor.id(), now);
            if (entry == null) continue;
            Optional<BuildingWatchIndex.Snapshot> snapshot = runtime.watches.display(entry.id, now);
            BuildingScanner.Report report = snapshot.map(BuildingWatchIndex.Snapshot::report).orElse(null);
            BuildingScanner.Status status = report == null
                    ? BuildingScanner.Status.UNKNOWN : report.status();
            // A VALID scan is downgraded when the registry will not let the anchor continue. It
            // shows INVALID if the registry holds no report, and UNKNOWN otherwise.
            if (status == BuildingScanner.Status.VALID
                    && !runtime.state.anchors().mayContinue(anchor.id(), now)) {
                status = runtime.state.anchors().report(anchor.id()).isEmpty()
                        ? BuildingScanner.Status.INVALID : BuildingScanner.Status.UNKNOWN;
            }
            // Marks a layout that scans as valid but is refused by the registry, so the client can
            // show it as an assignment conflict.
            boolean assignmentConflict = status == BuildingScanner.Status.INVALID
                    && snapshot.filter(s -> s.report().status() == BuildingScanner.Status.VALID).isPresent();
            String name = runtime.state.village(anchor.villageId())
                    .map(LivingKingdomsState.VillageView::name).orElse("");
            // Rows are withheld for UNKNOWN status so the client shows no requirement details for
            // it.
            markers.add(new VillageCheckPayload.Marker(anchor.position(), status, anchor.role(),
                    name, status == BuildingScanner.Status.UNKNOWN ? List.of()
                            : snapshot.map(s -> rows(s.report())).orElse(List.of()), assignmentConflict));
            // Only fresh, known results count as confirmed; otherwise the entry is flagged for
            // rescan so later refreshes can improve the marker.
            if (runtime.watches.fresh(entry.id, now).isPresent()
                    && status != BuildingScanner.Status.UNKNOWN) {
                confirmed++;
                // A valid check of the player's artifact-journey target village records the CHECK
                // deed.
                if (status == BuildingScanner.Status.VALID
                        && anchor.villageId().equals(ArtifactJourneyProgress.target(data(player)))) {
                    ArtifactJourneyService.confirmed(world, player,
                            ArtifactJourneyProgress.Deed.CHECK, anchor.position());
                }
            }
            else entry.requested = true;
        }
        // Only the initial call reports an empty area; later refreshes with no markers still send
        // once if the list changed.
        if (markers.isEmpty() && initial) {
            player.sendSystemMessage(Component.translatable("message.village-quest.village_check.empty"), true);
            return 0;
        }
        // Resends only when the marker list differs, and stores an unmodifiable copy to compare
        // against next time.
        if (initial || !request.markers.equals(markers)) {
            request.markers = List.copyOf(markers);
            VillageCheckPayload payload = new VillageCheckPayload(dimension, markers,
                    request.session, initial);
            if (ServerPlayNetworking.canSend(player, VillageCheckPayload.ID))
                ServerPlayNetworking.send(player, payload);
        }
        return confirmed;
    }

    /**
     * Status for an anchor's village-check marker: UNKNOWN without a report or in read-only state,
     * and INVALID when a VALID report's anchor may not spawn.
     */
    static BuildingScanner.Status villageCheckStatus(LivingKingdomsState state, UUID anchor,
                                                     BuildingScanner.Report report, long now) {
        if (report == null || state.readOnly()) return BuildingScanner.Status.UNKNOWN;
        return report.status() == BuildingScanner.Status.VALID
                && !state.anchors().maySpawn(anchor, now)
                ? BuildingScanner.Status.INVALID : report.status();
    }

    /**
     * Evidence is fresh for 40 ticks after it was observed. Observed at 100, it is fresh through
     * tick 140 and stale at 141; the -1 sentinel and future ticks never count.
     */
    static boolean foundingEvidenceFresh(NativeFoundingObserver.Evidence evidence, long observed, long now) {
        return evidence != null && evidence.fullyLoaded() && observed >= 0
                && now >= observed && now - observed <= 40L;
    }

    /**
     * Founding needs fresh, fully loaded evidence showing at least 3 adults, at least 3 beds and a
     * job.
     */
    static boolean foundingEvidenceReady(NativeFoundingObserver.Evidence evidence, long observed, long now) {
        return foundingEvidenceFresh(evidence, observed, now)
                && evidence.adults() >= 3 && evidence.beds() >= 3 && evidence.hasJob();
    }

    /**
     * Per-server state and the scheduling logic; it is created on first use and touched only from
     * server callbacks.
     */
    private static final class Runtime {
        final MinecraftServer server;
        final LivingKingdomsState state;
        /**
         * Shared per-tick allowance of block reads and path checks; begin must be called for the
         * current tick before drawing from it.
         */
        final BuildingWorkBudget budget = new BuildingWorkBudget();
        /**
         * Holds watches and their published scan snapshots, keyed by entry id.
         */
        final BuildingWatchIndex watches = new BuildingWatchIndex();
        /**
         * Runs scans incrementally within the block allowance passed to its tick; control keeps at
         * most 8 queued.
         */
        final BuildingScanQueue queue = new BuildingScanQueue();
        final Map<UUID, Desk> desks = new HashMap<>();
        final Map<UUID, Long> lastOpen = new HashMap<>();
        final Map<UUID, Long> lastCheck = new HashMap<>();
        /**
         * Live village-check requests per player, refreshed every 10 ticks by tick.
         */
        final Map<UUID, Diagnosis> diagnoses = new HashMap<>();
        /**
         * Insertion order gives the round-robin walk in tick a stable order over entries.
         */
        final LinkedHashMap<UUID, Entry> entries = new LinkedHashMap<>();
        /**
         * cursor walks entries, playerCursor walks online players, and proofCursor is shared by
         * the founding, worksite, preview and confirmation steps.
         */
        int cursor;
        int playerCursor;
        int proofCursor;

        Runtime(MinecraftServer server) {
            this.server = server;
            this.state = LivingKingdomsState.get(server);
        }

        /**
         * Overworld game time is the single clock for every dimension, so stamps from different
         * levels compare directly.
         */
        long now() {
            return server.overworld().getGameTime();
        }

        /**
         * Returns null when the chunk is not loaded or the block allowance is exhausted; callers
         * treat null as "try later" instead of "block missing".
         */
        BlockState read(ServerLevel world, BlockPos pos) {
            return world.hasChunkAt(pos) && budget.takeBlock() ? world.getBlockState(pos) : null;
        }

        /**
         * Registers interest in the scan for the desk's current configuration and points desk.scan
         * at it. The anchor revision and id are used only if the anchor here matches the desk's
         * role, range and facing, otherwise 0 and NONE.
         */
        Entry entry(Desk desk, long now) {
            Optional<KingdomAnchorRegistry.AnchorView> official = state.anchors()
                    .at(desk.policy.dimension(), desk.policy.position());
            long revision = official.filter(a -> a.role() == desk.role
                    && a.range() == desk.range && a.facing() == desk.facing)
                    .map(KingdomAnchorRegistry.AnchorView::revision).orElse(0L);
            UUID logical = official.filter(a -> a.role() == desk.role
                    && a.range() == desk.range && a.facing() == desk.facing)
                    .map(KingdomAnchorRegistry.AnchorView::id).orElse(BuildingPayloads.NONE);
            Entry entry = interest(new BuildingWatchIndex.Spec(desk.policy.dimension(), desk.policy.position(),
                    desk.facing, desk.role, desk.range, revision), logical, now);
            if (entry != null) desk.scan = entry.id;
            return entry;
        }

        /**
         * Finds or creates the scan entry for a configuration and stamps it as wanted now. It
         * returns null when the watch index declines the watch.
         */
        Entry interest(BuildingWatchIndex.Spec spec, UUID anchor, long now) {
            // Stable id per watched block position and configuration
            UUID id = UUID.nameUUIDFromBytes((spec.dimension() + "/" + spec.position() + "/"
                    + spec.role() + "/" + spec.range() + "/" + spec.facing()).getBytes(StandardCharsets.UTF_8));
            // The id leaves out the configuration revision, so a revision change reuses the entry;
            // the spec mismatch below then cancels the old scan and requests a new one.
            if (!watches.watch(id, spec)) return null;
            Entry entry = entries.get(id);
            if (entry == null) {
                entry = new Entry(id, spec, anchor);
                entries.put(id, entry);
            } else if (!entry.spec.equals(spec)) {
                queue.cancel(id);
                entry.spec = spec;
                entry.requested = true;
            }
            // The anchor id is refreshed on every call, since a desk may register before an anchor
            // exists and later callers may know it.
            entry.anchorId = anchor;
            entry.interested = now;
            return entry;
        }

        /**
         * One server tick. The order is: refresh village checks and interest, drop expired state,
         * run one deferred desk job of each kind, control entries, then let the queue scan with
         * what budget remains.
         */
        void tick() {
            long now = now();
            budget.begin(now);
            // Every 10 ticks each live check is refreshed or dropped. It is dropped when the
            // player is offline, the request expired or lies outside its 600-tick window, the
            // player changed dimension, or moved over 48 blocks from the origin (2304 = 48
            // squared).
            if (now % 10 == 0) for (UUID owner : List.copyOf(diagnoses.keySet())) {
                Diagnosis request = diagnoses.get(owner);
                ServerPlayer player = server.getPlayerList().getPlayer(owner);
                if (player == null || now > request.until || now < request.until - 600
                        || !request.dimension.equals(player.level().dimension().identifier().toString())
                        || request.origin.distSqr(player.blockPosition()) > 2304.0) diagnoses.remove(owner);
                else sendVillageCheck(this, player.level(), player, request, false);
            }
            // Every 20 ticks up to 32 online players are visited round robin, and nearby anchors
            // get interest so their scans stay current without an open desk.
            if (now % 20 == 0) {
                List<ServerPlayer> players = server.getPlayerList().getPlayers();
                for (int n = 0; n < Math.min(32, players.size()); n++) {
                    ServerPlayer player = players.get(Math.floorMod(playerCursor++, players.size()));
                    for (KingdomAnchorRegistry.AnchorView anchor : state.anchors().near(
                            player.level().dimension().identifier().toString(), player.blockPosition(), 64, 8)) {
                        interest(new BuildingWatchIndex.Spec(anchor.dimension(), anchor.position(),
                                anchor.facing(), anchor.role(), anchor.range(), anchor.revision()),
                                anchor.id(), now);
                    }
                }
                // Cooldown stamps older than 1200 ticks are pruned, which also frees room under
                // the 128-player caps.
                lastOpen.entrySet().removeIf(e -> now >= e.getValue() && now - e.getValue() > 1200L);
                lastCheck.entrySet().removeIf(e -> now >= e.getValue() && now - e.getValue() > 1200L);
            }
            // Desks are revalidated every tick against owner, dimension, position and time;
            // failing desks close, and live ones refresh their entry's interest.
            for (UUID owner : List.copyOf(desks.keySet())) {
                Desk desk = desks.get(owner);
                ServerPlayer player = server.getPlayerList().getPlayer(owner);
                if (player == null || desk.policy.validate(owner,
                        player.level().dimension().identifier().toString(), player.blockPosition(), now,
                        desk.policy.revision()) != BuildingSessionPolicy.Access.ALLOWED) {
                    desk.policy.close();
                    desks.remove(owner);
                } else {
                    entry(desk, now);
                }
            }
            // Entries not wanted for over 200 ticks are dropped together with their queued scan,
            // watch and anchor evidence. Wanted at 1000, an entry goes at tick 1201.
            for (Entry entry : List.copyOf(entries.values())) {
                if (now >= entry.interested && now - entry.interested > 200L) {
                    queue.cancel(entry.id);
                    watches.forget(entry.id);
                    entries.remove(entry.id);
                    invalidateEntry(entry);
                }
            }
            // At most one pending founding runs per tick, and only with at least 4 path checks and
            // 16 block reads left.
            List<Desk> pending = desks.values().stream().filter(desk -> desk.pendingFound != null).toList();
            if (!pending.isEmpty() && budget.paths() >= 4 && budget.blocks() >= 16) {
                Desk desk = pending.get(Math.floorMod(proofCursor++, pending.size()));
                found(server.getPlayerList().getPlayer(desk.policy.owner()), desk, now);
            }
            List<Desk> work = desks.values().stream().filter(desk -> desk.pendingWorksite).toList();
            if (!work.isEmpty() && budget.paths() >= 4 && budget.blocks() >= 16) {
                worksite(work.get(Math.floorMod(proofCursor++, work.size())), now);
            }
            // Every 20 ticks one council desk gets a founding-evidence preview: around the block
            // when no village is selected, otherwise for the selected village, counting only
            // residents no other village has claimed.
            List<Desk> previews = desks.values().stream()
                    .filter(d -> d.role == BuildingScanner.Role.COUNCIL).toList();
            if (now % 20 == 0 && !previews.isEmpty() && budget.paths() >= 4 && budget.blocks() >= 16) {
                Desk desk = previews.get(Math.floorMod(proofCursor++, previews.size()));
                ServerPlayer player = server.getPlayerList().getPlayer(desk.policy.owner());
                if (player != null) {
                    UUID village = desk.policy.selected();
                    ServerLevel world = player.level();
                    NativeFoundingObserver.Evidence evidence = village.equals(BuildingPayloads.NONE)
                            ? NativeFoundingObserver.observe(world, desk.policy.position(), desk.range,
                                    budget.paths(), budget::takeBlock,
                                    id -> state.founding().residentOwner(id).isEmpty())
                            : NativeFoundingObserver.observeVillage(world, state, village,
                                    budget.paths(), budget::takeBlock, id -> state.founding()
                                            .residentOwner(id).filter(claimant -> !claimant.equals(village)).isEmpty());
                    // Managers of a village whose official council may spawn also claim the
                    // observed residents for it.
                    if (!village.equals(BuildingPayloads.NONE) && state.canManageVillage(player.getUUID(), village)
                            && state.anchors().official(village, BuildingScanner.Role.COUNCIL)
                                    .filter(a -> state.anchors().maySpawn(a.id(), now)).isPresent()) {
                        state.founding().claim(player.getUUID(), village, state.village(village)
                                        .orElseThrow().revision(), evidence.residents(), evidence.fullyLoaded(), true);
                    }
                    // Path checks used by the observer are charged afterwards, and the policy
                    // revision is bumped only when the evidence actually changed.
                    budget.takePaths(evidence.pathChecks());
                    boolean changed = !Objects.equals(desk.evidence, evidence);
                    desk.evidence = evidence;
                    desk.evidenceTick = now;
                    if (changed) desk.policy.changed();
                    send(player, desk, false);
                }
            }
            // The first two desks in map order get their scans controlled every tick, ahead of the
            // round robin.
            int controlled = 0;
            for (Desk desk : desks.values()) {
                if (controlled++ >= 2) continue;
                Entry entry = entries.get(desk.scan);
                if (entry != null) control(entry, now);
            }
            List<Entry> candidates = new ArrayList<>(entries.values());
            // Up to 8 more entries are controlled round robin, stopping once 32 or fewer block
            // reads remain.
            for (int n = 0; n < Math.min(8, candidates.size()) && budget.blocks() > 32; n++) {
                control(candidates.get(Math.floorMod(cursor++, candidates.size())), now);
            }
            // The queue may use the remaining block allowance minus 16 kept in reserve, and what
            // it used is charged back.
            int used = queue.tick(now, Math.max(0, budget.blocks() - 16));
            budget.takeBlocks(used);
            // One pending confirmation per tick is retried once its desk has a fresh scan, and the
            // result is sent to the owner.
            List<Desk> confirmations = desks.values().stream()
                    .filter(d -> d.pendingConfirm != null && watches.fresh(d.scan, now).isPresent()).toList();
            if (!confirmations.isEmpty() && budget.blocks() > 0) {
                Desk desk = confirmations.get(Math.floorMod(proofCursor++, confirmations.size()));
                ServerPlayer player = server.getPlayerList().getPlayer(desk.policy.owner());
                if (player != null) {
                    confirm(player, desk, now);
                    send(player, desk, false);
                }
            }
        }

        /**
         * Checks one entry against the world and queues a rescan if due. Unloaded areas and wrong
         * facing only invalidate evidence, while a missing or wrong-role block is reported to the
         * registry as physically removed.
         */
        void control(Entry entry, long now) {
            Identifier dimension = Identifier.tryParse(entry.spec.dimension());
            ServerLevel world = dimension == null ? null : server.getLevel(ResourceKey.create(Registries.DIMENSION, dimension));
            if (world == null || !loaded(world, entry.spec)) {
                watches.unloaded(entry.id);
                queue.cancel(entry.id);
                invalidateEntry(entry);
                return;
            }
            watches.resumed(entry.id);
            BlockState physical = read(world, entry.spec.position());
            if (physical == null) return;
            if (!(physical.getBlock() instanceof KingdomAnchorBlock anchor)
                    || anchor.role() != entry.spec.role()) {
                watches.unloaded(entry.id);
                queue.cancel(entry.id);
                state.anchors().anchor(entry.anchorId).filter(a -> a.position().equals(entry.spec.position()))
                        .ifPresent(a -> state.anchors().removedPhysical(a.id()));
                return;
            }
            if (physical.getValue(KingdomAnchorBlock.FACING) != entry.spec.facing()) {
                watches.unloaded(entry.id);
                queue.cancel(entry.id);
                invalidateEntry(entry);
                return;
            }
            // A snapshot within 1600 ticks keeps a known anchor maintained even when no rescan is
            // queued.
            Optional<BuildingWatchIndex.Snapshot> cached =
                    watches.cached(entry.id, now, 1600);
            if (!entry.anchorId.equals(BuildingPayloads.NONE) && cached.isPresent()) {
                state.anchors().maintainCached(entry.anchorId, entry.spec.configurationRevision(),
                        cached.get().tick(), now);
            }
            // A scan is queued only if none is pending for this entry, fewer than 8 are queued,
            // and the entry was requested or has no snapshot from the last 40 ticks.
            if (queue.pending(entry.id) || queue.size() >= 8
                    || !(entry.requested || watches.cached(entry.id, now, 40).isEmpty())) return;
            Set<BlockPos> homes = new HashSet<>();
            boolean homesComplete = true;
            // For inns, home memories of live villagers in the scan box count as occupied beds.
            // Fetching 65 detects more than 64, in which case the home list is marked incomplete.
            if (entry.spec.role() == BuildingScanner.Role.INN) {
                BlockPos p = entry.spec.position();
                int r = entry.spec.range().horizontal;
                int h = entry.spec.range().vertical;
                List<Villager> residents = world.getEntitiesOfClass(Villager.class, new AABB(
                        p.getX() - r, p.getY() - h, p.getZ() - r,
                        p.getX() + r + 1, p.getY() + h + 1, p.getZ() + r + 1),
                        v -> v.isAlive() && !v.isRemoved()).stream().limit(65).toList();
                homesComplete = residents.size() <= 64;
                for (Villager villager : residents.stream().limit(64).toList()) {
                    villager.getBrain().getMemory(MemoryModuleType.HOME)
                            .filter(home -> home.dimension().equals(world.dimension()))
                            .ifPresent(home -> homes.add(home.pos()));
                }
            }
            boolean completeHomes = homesComplete;
            UUID inn = state.anchors().anchor(entry.anchorId)
                    .map(KingdomAnchorRegistry.AnchorView::villageId).orElse(null);
            // A bed is free for scanning when it is no villager's home and has no founding owner.
            // Inn beds are judged by NativeInnBeds for the inn's village, and other roles treat
            // every bed as available.
            NativeBuildingProbe probe = new NativeBuildingProbe(world, pos -> !homes.contains(pos)
                    && state.founding().bedOwner(entry.spec.dimension(), pos).isEmpty(), (foot, head, bed) ->
                    entry.spec.role() == BuildingScanner.Role.INN
                            ? NativeInnBeds.buildingUse(world, inn, foot, head, bed,
                                    homes, completeHomes)
                            : new NativeBuildingProbe.BedUse(KingdomBedRegistry.Permission.AVAILABLE, false));
            // The watch revision is captured now, so publish rejects a result finished after the
            // watch changed.
            long version = watches.revision(entry.id);
            BuildingWatchIndex.Spec spec = entry.spec;
            boolean requested = queue.request(entry.id, now, new BuildingScanner(spec.position(),
                    spec.facing(), spec.role(), spec.range(), probe), (id, report) -> {
                        long completed = now();
                        if (!watches.publish(id, version, report, completed)) return;
                        // The registry is updated only if the anchor still has the scanned
                        // position, revision, range and facing; every desk viewing this entry then
                        // gets a bumped revision and a resend.
                        state.anchors().anchor(entry.anchorId)
                                .filter(a -> a.position().equals(spec.position())
                                        && a.revision() == spec.configurationRevision()
                                        && a.range() == spec.range() && a.facing() == spec.facing())
                                .ifPresent(a -> state.anchors().observe(a.id(), a.revision(), report, completed));
                        for (Desk desk : desks.values()) if (desk.scan.equals(id)) {
                            desk.policy.changed();
                            ServerPlayer player = server.getPlayerList().getPlayer(desk.policy.owner());
                            if (player != null) send(player, desk, false);
                        }
                    });
            // requested is cleared only when the queue accepted the scan, so a refused request is
            // retried on a later control.
            if (requested) entry.requested = false;
        }

        /**
         * Drops stored evidence only for the anchor whose full configuration matches the entry, so
         * a reconfigured anchor is left untouched.
         */
        void invalidateEntry(Entry entry) {
            state.anchors().anchor(entry.anchorId)
                    .filter(a -> a.dimension().equals(entry.spec.dimension())
                            && a.position().equals(entry.spec.position())
                            && a.revision() == entry.spec.configurationRevision()
                            && a.facing() == entry.spec.facing() && a.range() == entry.spec.range())
                    .ifPresent(a -> state.anchors().invalidateEvidence(a.id()));
        }

        /**
         * Runs a queued worksite check once. Management rights and the official council at this
         * desk with spawn permission are rechecked, because conditions may have changed since the
         * action was accepted.
         */
        void worksite(Desk desk, long now) {
            desk.pendingWorksite = false;
            ServerPlayer player = server.getPlayerList().getPlayer(desk.policy.owner());
            UUID village = desk.policy.selected();
            Optional<KingdomAnchorRegistry.AnchorView> council = state.anchors()
                    .official(village, BuildingScanner.Role.COUNCIL);
            if (player == null || !state.canManageVillage(player.getUUID(), village) || council.isEmpty()
                    || !council.get().position().equals(desk.policy.position())
                    || !state.anchors().maySpawn(council.get().id(), now)) {
                desk.feedback = TEXT + "requirements";
                return;
            }
            ServerLevel world = player.level();
            String dimension = world.dimension().identifier().toString();
            // Counts only villagers that are unclaimed or claimed by this village, have a job
            // site, and stand inside this village.
            NativeFoundingObserver.Evidence evidence = NativeFoundingObserver.observe(
                    world, desk.policy.position(), council.get().range(),
                    budget.paths(), budget::takeBlock, id -> {
                        if (state.founding().residentOwner(id).filter(owner -> !owner.equals(village))
                                .isEmpty() && world.getEntity(id) instanceof Villager resident
                                && resident.getBrain().getMemory(MemoryModuleType.JOB_SITE).isPresent()
                                && state.resolveAt(dimension, resident.blockPosition())
                                        .filter(v -> v.id().equals(village)).isPresent()) return true;
                        return false;
                    });
            budget.takePaths(evidence.pathChecks());
            boolean valid = state.worksites().observe(village, desk.policy.villageRevision(),
                    council.get().id(), council.get().revision(), now, evidence);
            // Feedback separates verified, missing when the area was fully loaded, and unknown
            // when it was not.
            desk.feedback = TEXT + (valid ? "worksite_verified"
                    : evidence.fullyLoaded() ? "worksite_missing" : "unknown");
            desk.policy.changed();
            send(player, desk, true);
        }

        /**
         * Recomputes the villages this desk may bind to and records each one's id and revision in
         * the policy for later validation.
         */
        void offer(Desk desk) {
            List<LivingKingdomsState.VillageView> options = BuildingVillageChoices.offer(
                    state, desk.policy.dimension(), desk.policy.position(), desk.nativeContext,
                    desk.role, desk.range);
            Map<UUID, Long> offered = new LinkedHashMap<>();
            for (LivingKingdomsState.VillageView village : options) offered.put(village.id(), village.revision());
            desk.policy.offer(offered);
            desk.choices = options.stream().map(v -> new BuildingPayloads.Choice(v.id(), v.name())).toList();
            // A single option is selected automatically and not marked explicit. With several, an
            // earlier explicit choice is kept; otherwise the selection is cleared.
            if (options.size() == 1) {
                desk.explicitSelection = false;
                desk.policy.select(options.getFirst().id());
            } else if (!desk.explicitSelection || desk.policy.selected().equals(BuildingPayloads.NONE)) {
                desk.explicitSelection = false;
                desk.policy.clearSelection();
            }
        }

        /**
         * Re-offers choices and re-applies the current selection against the new offer, then bumps
         * the policy revision so clients see the change.
         */
        void refreshSelection(Desk desk) {
            offer(desk);
            if (!desk.policy.selected().equals(BuildingPayloads.NONE)) desk.policy.select(desk.policy.selected());
            desk.policy.changed();
        }

        /**
         * Binds this anchor to the selected village, possibly across several ticks. The first call
         * snapshots the ids and revisions; later retries from tick give up as stale if any of them
         * changed.
         */
        void confirm(ServerPlayer player, Desk desk, long now) {
            if (!unlocked(player, desk.role, desk.policy.position())) {
                desk.pendingConfirm = null;
                desk.feedback = TEXT + "locked";
                return;
            }
            // If the anchor is already the village's registered anchor with this range and facing,
            // nothing is changed and membership is reported as saved.
            if (KingdomBuildingService.binding(state, desk.policy.dimension(), desk.policy.position(),
                    desk.role, desk.facing, desk.range, desk.policy.selected())
                    == BuildingPayloads.Binding.REGISTERED) {
                desk.pendingConfirm = null;
                desk.confirmName = null;
                desk.feedback = TEXT + "membership_saved";
                return;
            }
            Optional<KingdomAnchorRegistry.AnchorView> old = state.anchors()
                    .official(desk.policy.selected(), desk.role);
            UUID official = old.map(KingdomAnchorRegistry.AnchorView::id).orElse(BuildingPayloads.NONE);
            long anchorRevision = old.map(KingdomAnchorRegistry.AnchorView::revision).orElse(-1L);
            if (desk.pendingConfirm == null) desk.pendingConfirm = new PendingConfirmation(
                    desk.policy.selected(), desk.policy.villageRevision(), official,
                    anchorRevision, desk.range);
            PendingConfirmation request = desk.pendingConfirm;
            if (request.village().equals(BuildingPayloads.NONE)
                    || !request.village().equals(desk.policy.selected())
                    || request.villageRevision() != desk.policy.villageRevision()
                    || request.range() != desk.range || !request.official().equals(official)
                    || request.anchorRevision() != anchorRevision
                    || !desk.policy.matchesAnchor(official, anchorRevision)) {
                desk.pendingConfirm = null;
                desk.feedback = TEXT + "stale";
                return;
            }
            // Without a fresh snapshot the confirmation stays pending and a scan is requested;
            // tick's confirmation step retries once the scan is fresh.
            Optional<BuildingWatchIndex.Snapshot> snapshot = watches.fresh(desk.scan, now);
            if (snapshot.isEmpty()) {
                Entry pending = entries.get(desk.scan);
                if (pending != null) pending.requested = true;
                desk.feedback = TEXT + "checking";
                return;
            }
            if (snapshot.get().report().status() != BuildingScanner.Status.VALID) {
                desk.pendingConfirm = null;
                desk.feedback = TEXT + (snapshot.get().report().status()
                        == BuildingScanner.Status.UNKNOWN ? "unknown" : "requirements");
                return;
            }
            // A null read leaves the confirmation pending so it is tried again; a wrong block
            // cancels it.
            BlockState physical = read(player.level(), desk.policy.position());
            if (physical == null) {
                desk.feedback = TEXT + "checking";
                return;
            }
            if (!(physical.getBlock() instanceof KingdomAnchorBlock anchor)
                    || anchor.role() != desk.role
                    || physical.getValue(KingdomAnchorBlock.FACING) != desk.facing) {
                desk.pendingConfirm = null;
                desk.feedback = TEXT + "unknown";
                return;
            }
            desk.pendingConfirm = null;
            List<LivingKingdomsState.VillageView> candidates = BuildingVillageChoices.offer(
                    state, desk.policy.dimension(), desk.policy.position(), desk.nativeContext,
                    desk.role, desk.range);
            // Choices are checked again at commit time: several candidates without an explicit
            // pick, or the requested village no longer offered at that revision, count as stale.
            if (candidates.size() > 1 && !desk.explicitSelection || candidates.stream().noneMatch(v ->
                    v.id().equals(request.village()) && v.revision() == request.villageRevision())) {
                desk.feedback = TEXT + "stale";
                refreshSelection(desk);
                return;
            }
            // Without an official anchor a new random anchor id with revision -1 is used, and the
            // naming overload is called only when confirmName was set for a new council.
            KingdomAnchorRegistry.Result result = desk.confirmName == null
                    ? state.confirmBuilding(player.getUUID(), desk.policy.selected(),
                    desk.policy.villageRevision(), old.map(KingdomAnchorRegistry.AnchorView::id)
                            .orElseGet(UUID::randomUUID), old.map(KingdomAnchorRegistry.AnchorView::revision).orElse(-1L),
                    desk.policy.position(), desk.facing, desk.range, snapshot.get().report(), snapshot.get().tick(), now)
                    : state.confirmBuilding(player.getUUID(), desk.policy.selected(),
                    desk.policy.villageRevision(), old.map(KingdomAnchorRegistry.AnchorView::id)
                            .orElseGet(UUID::randomUUID), old.map(KingdomAnchorRegistry.AnchorView::revision).orElse(-1L),
                    desk.policy.position(), desk.facing, desk.range, snapshot.get().report(),
                    snapshot.get().tick(), now, desk.confirmName);
            desk.confirmName = null;
            desk.feedback = result == KingdomAnchorRegistry.Result.APPLIED
                    || result == KingdomAnchorRegistry.Result.UNCHANGED ? TEXT + "saved"
                    : result == KingdomAnchorRegistry.Result.STALE ? TEXT + "stale"
                    : result == KingdomAnchorRegistry.Result.STATION_CONFLICT
                    || result == KingdomAnchorRegistry.Result.POSITION_CONFLICT
                    || result == KingdomAnchorRegistry.Result.ALREADY_ASSIGNED
                    ? TEXT + "station_conflict"
                    : result == KingdomAnchorRegistry.Result.INVALID ? TEXT + "connection_needed"
                    : TEXT + "denied";
            if (result == KingdomAnchorRegistry.Result.STALE) refreshSelection(desk);
            // On success the village becomes the story target, the role's anchor milestone is set
            // and saved, and the entry is re-registered with the new anchor revision.
            if (result == KingdomAnchorRegistry.Result.APPLIED
                    || result == KingdomAnchorRegistry.Result.UNCHANGED) {
                KingdomStoryService.chooseTarget(player.level(), player, desk.policy.selected(), false);
                data(player).setMilestoneFlag("kingdoms.anchor." + desk.role.name(), true);
                QuestState.get(server).setDirty();
                refreshSelection(desk);
                entry(desk, now);
            }
        }

        /**
         * Performs a queued founding once a fresh valid scan exists. It cancels with a locked
         * notice if choices have appeared meanwhile or the player is offline or locked.
         */
        void found(ServerPlayer player, Desk desk, long now) {
            offer(desk);
            if (player == null || !unlocked(player, desk.role, desk.policy.position()) || !desk.choices.isEmpty()) {
                desk.pendingFound = null;
                desk.feedback = TEXT + "locked";
                if (player != null) send(player, desk, false);
                return;
            }
            Optional<BuildingWatchIndex.Snapshot> snapshot = watches.fresh(desk.scan, now);
            if (snapshot.isEmpty()) {
                Entry entry = entries.get(desk.scan);
                if (entry != null) entry.requested = true;
                return;
            }
            if (snapshot.get().report().status() != BuildingScanner.Status.VALID) {
                desk.pendingFound = null;
                desk.feedback = TEXT + (snapshot.get().report().status() == BuildingScanner.Status.UNKNOWN
                        ? "unknown" : "requirements");
                send(player, desk, false);
                return;
            }
            BlockState physical = read(player.level(), desk.policy.position());
            if (physical == null || !(physical.getBlock() instanceof KingdomAnchorBlock anchor)
                    || anchor.role() != BuildingScanner.Role.COUNCIL
                    || physical.getValue(KingdomAnchorBlock.FACING) != desk.facing) {
                desk.pendingFound = null;
                desk.feedback = TEXT + "unknown";
                send(player, desk, false);
                return;
            }
            // Probe an 8x8 grid next to the council for a legacy key that is still free
            VillageLifeState.VillageKey key = null;
            // Cell n is offset by n % 8 in x and n / 8 in z, so n = 10 probes x + 2, z + 1; if all
            // 64 cells are taken the result is a conflict.
            for (int n = 0; n < 64 && key == null; n++) {
                VillageLifeState.VillageKey proposed = new VillageLifeState.VillageKey(
                        desk.policy.dimension(), desk.policy.position().getX() + (n % 8),
                        desk.policy.position().getZ() + (n / 8));
                if (state.byLegacy(proposed).isEmpty()) key = proposed;
            }
            LivingKingdomsState.FoundingResult result = key == null
                    ? new LivingKingdomsState.FoundingResult(LivingKingdomsState.FoundingCode.CONFLICT, null)
                    : state.foundCustom(UUID.randomUUID(), player.getUUID(), key, desk.policy.position(),
                    desk.pendingFound, UUID.randomUUID(), desk.facing, desk.range, snapshot.get().report(),
                    snapshot.get().tick(), now, List.of(), true);
            desk.pendingFound = null;
            desk.feedback = switch (result.code()) {
                case APPLIED, UNCHANGED -> TEXT + "founded";
                case UNKNOWN -> TEXT + "unknown";
                case CONFLICT -> TEXT + "station_conflict";
                case READ_ONLY -> TEXT + "denied";
                default -> TEXT + "requirements";
            };
            // Only APPLIED selects the new village, sets it as story target and sets the
            // milestone; UNCHANGED just reports success.
            if (result.code() == LivingKingdomsState.FoundingCode.APPLIED) {
                offer(desk);
                desk.policy.select(result.villageId());
                KingdomStoryService.chooseTarget(player.level(), player, result.villageId(), false);
                data(player).setMilestoneFlag("kingdoms.anchor." + BuildingScanner.Role.COUNCIL.name(), true);
                QuestState.get(server).setDirty();
                entry(desk, now);
                ShadowsTradeRoadEncounterService.VillageMarker marker =
                        ShadowsTradeRoadEncounterService.currentVillage(player.level(), desk.policy.position());
                if (marker != null) VillageContactService.establish(player.level(), player.getUUID(), marker);
            }
            desk.policy.changed();
            send(player, desk, false);
        }

        /**
         * Builds and sends the full desk view. Choices, anchor binding, market layout and
         * diplomacy are recomputed first, because the policy revision in the payload must include
         * any change they cause.
         */
        void send(ServerPlayer player, Desk desk, boolean open) {
            offer(desk);
            long now = now();
            Optional<BuildingWatchIndex.Snapshot> snapshot = watches.display(desk.scan, now);
            Optional<LivingKingdomsState.VillageView> village = state.village(desk.policy.selected());
            Optional<KingdomAnchorRegistry.AnchorView> official = state.anchors()
                    .official(desk.policy.selected(), desk.role);
            desk.policy.offerAnchor(official.map(KingdomAnchorRegistry.AnchorView::id)
                    .orElse(BuildingPayloads.NONE), official.map(KingdomAnchorRegistry.AnchorView::revision)
                    .orElse(-1L));
            BuildingScanner.Status status = snapshot.map(s -> s.report().status())
                    .orElse(BuildingScanner.Status.UNKNOWN);
            NativeFoundingObserver.Evidence evidence = desk.evidence;
            String name = village.map(LivingKingdomsState.VillageView::name).orElse("");
            BuildingPayloads.MarketLayout layout = BuildingPayloads.MarketLayout.EMPTY;
            // Market layout is built only when this block is the village's official market, with
            // at most 5 travelling visitors listed.
            if (desk.role == BuildingScanner.Role.MARKET && official.filter(a -> a.position()
                    .equals(desk.policy.position())).isPresent()) {
                KingdomAnchorRegistry.AnchorView anchor = official.orElseThrow();
                KingdomMarketPlaces places = state.marketPlaces();
                List<KingdomMarketPlaces.Place> usable = places.usable(anchor.id(), now);
                layout = new BuildingPayloads.MarketLayout(places.revision(anchor.id()),
                        places.assigned(anchor.id()).stream()
                                .map(p -> stand(p, usable.contains(p))).toList(),
                        places.candidates(anchor.id(), now).stream()
                                .map(p -> stand(p, true)).toList(),
                        state.marketTravel().at(anchor.villageId()).stream()
                                .filter(j -> state.markets().visit(anchor.villageId())
                                        .filter(v -> v.id().equals(j.visit())).isPresent())
                                .limit(5).map(j -> new BuildingPayloads.Travel(
                                j.person(), state.people().person(j.person()).orElseThrow().name(),
                                state.village(j.home()).orElseThrow().name(), name,
                                j.phase().name().toLowerCase(Locale.ROOT),
                                (int) j.remaining(), j.paused(), j.late())).toList());
            }
            // Changed layout or diplomacy bumps the policy revision, so actions sent against the
            // older view fail validation as stale.
            if (!layout.equals(desk.layout)) {
                desk.layout = layout;
                desk.policy.changed();
            }
            BuildingPayloads.Diplomacy diplomacy = desk.role == BuildingScanner.Role.COUNCIL
                    ? KingdomDiplomacyService.view(state, data(player), player.getUUID(),
                    desk.policy.selected(), desk.diplomacyPage, KingdomRouteConnections.read(server))
                    : BuildingPayloads.Diplomacy.EMPTY;
            if (desk.role == BuildingScanner.Role.COUNCIL) {
                diplomacy = new BuildingPayloads.Diplomacy(diplomacy.page(), diplomacy.pages(),
                        diplomacy.partners(), diplomacy.readOnly(),
                        KingdomCrisisService.view(player, desk.policy.selected()));
            }
            if (!diplomacy.equals(desk.diplomacy)) {
                desk.diplomacy = diplomacy;
                desk.policy.changed();
            }
            // The found-village flag is offered only to an unlocked council desk with no village
            // selected and a VALID scan.
            BuildingPayloads.View payload = new BuildingPayloads.View(desk.policy.id(), desk.policy.revision(),
                    open, desk.policy.position(), desk.role, desk.range, status, desk.policy.selected(),
                    desk.policy.villageRevision(), official.map(KingdomAnchorRegistry.AnchorView::id).orElse(BuildingPayloads.NONE),
                    official.map(KingdomAnchorRegistry.AnchorView::revision).orElse(-1L),
                    state.canManageVillage(player.getUUID(), desk.policy.selected()),
                    desk.role == BuildingScanner.Role.COUNCIL && desk.policy.selected().equals(BuildingPayloads.NONE)
                            && unlocked(player, desk.role, desk.policy.position()) && status == BuildingScanner.Status.VALID,
                    evidence == null ? 0 : evidence.adults(), evidence == null ? 0 : evidence.beds(),
                    evidence != null && evidence.hasJob(), name,
                    snapshot.map(s -> rows(s.report())).orElse(List.of()), desk.choices, desk.feedback,
                    desk.layout,
                    desk.role == BuildingScanner.Role.COUNCIL
                            ? KingdomRecognitionService.view(player, desk.policy.selected())
                            : BuildingPayloads.Recognition.EMPTY, desk.diplomacy,
                    foundingEvidenceFresh(evidence, desk.evidenceTick, now),
                    binding(state, desk.policy.dimension(), desk.policy.position(), desk.role,
                            desk.facing, desk.range, desk.policy.selected()),
                    desk.role == BuildingScanner.Role.INN && official.filter(a ->
                            a.position().equals(desk.policy.position())).isPresent()
                            ? state.tavernGuests().openingText(desk.policy.selected(), now)
                            : Component.empty());
            // Clients that cannot receive the payload get a chat message naming the building role
            // instead.
            if (ServerPlayNetworking.canSend(player, BuildingPayloads.View.ID)) {
                ServerPlayNetworking.send(player, payload);
            } else {
                player.sendSystemMessage(Component.translatable(
                        TEXT + "fallback", Component.translatable(
                                TEXT + "role." + desk.role.name().toLowerCase(Locale.ROOT))), false);
            }
        }
    }

    /**
     * Compares the village's official anchor for this role with the block here: UNREGISTERED if
     * none, ELSEWHERE if it is another block, REGISTERED if range and facing also match, otherwise
     * CHANGED.
     */
    static BuildingPayloads.Binding binding(LivingKingdomsState state, String dimension, BlockPos pos,
                                            BuildingScanner.Role role, Direction facing,
                                            BuildingScanner.Range range, UUID village) {
        Optional<KingdomAnchorRegistry.AnchorView> official = state.anchors().official(village, role);
        if (official.isEmpty()) return BuildingPayloads.Binding.UNREGISTERED;
        Optional<KingdomAnchorRegistry.AnchorView> here = state.anchors().at(dimension, pos)
                .filter(a -> a.id().equals(official.get().id()));
        if (here.isEmpty()) return BuildingPayloads.Binding.ELSEWHERE;
        return here.get().range() == range && here.get().facing() == facing
                ? BuildingPayloads.Binding.REGISTERED : BuildingPayloads.Binding.CHANGED;
    }

    /**
     * The usable flag is passed in because only the caller knows whether the place is in the
     * usable list.
     */
    private static BuildingPayloads.Stand stand(KingdomMarketPlaces.Place place, boolean usable) {
        return new BuildingPayloads.Stand(place.slot(), place.position(), place.counter(),
                place.container(), usable);
    }

    /**
     * Turns a report into one row per check present, in the enum's order. The found count is
     * capped at 4096 and at most 64 target positions are kept, sorted by their packed coordinates.
     */
    static List<BuildingPayloads.Row> rows(BuildingScanner.Report report) {
        List<BuildingPayloads.Row> rows = new ArrayList<>();
        for (BuildingScanner.Check check : BuildingScanner.Check.values()) {
            if (!report.checks().containsKey(check)) continue;
            BuildingScanner.Feature feature = switch (check) {
                case TABLE -> BuildingScanner.Feature.TABLE;
                case SEATS -> BuildingScanner.Feature.SEAT;
                case KITCHEN -> BuildingScanner.Feature.KITCHEN;
                case COUNTER -> BuildingScanner.Feature.COUNTER;
                case BARRELS -> BuildingScanner.Feature.BARREL;
                case CONTAINERS -> BuildingScanner.Feature.CONTAINER;
                case BOOKS -> BuildingScanner.Feature.BOOKS;
                case BED -> BuildingScanner.Feature.BED;
                case LIGHT -> BuildingScanner.Feature.LIGHT;
                case WORKSTATION -> BuildingScanner.Feature.WORKSTATION;
                default -> null;
            };
            // Checks with no mapped feature point at the walkable positions and count as fully met
            // or zero, depending on whether they passed.
            Set<BlockPos> targets = feature == null ? report.walkable()
                    : report.stations().getOrDefault(feature, Set.of());
            // A market with real stall stations shows the stalls for its counter row and needs
            // only 1, instead of 2 counters.
            boolean realStall = check == BuildingScanner.Check.COUNTER
                    && !report.stations().getOrDefault(BuildingScanner.Feature.STALL, Set.of()).isEmpty();
            if (realStall) targets = report.stations().get(BuildingScanner.Feature.STALL);
            // Required counts: seats 2 for council and 5 otherwise, containers 4 for storehouse
            // and 1 otherwise, barrels 2, entry 4, anything else 1.
            int required = switch (check) {
                case SEATS -> report.role() == BuildingScanner.Role.COUNCIL ? 2 : 5;
                case COUNTER -> realStall ? 1 : 2;
                case BARRELS -> 2;
                case CONTAINERS -> report.role() == BuildingScanner.Role.STOREHOUSE ? 4 : 1;
                case ENTRY -> 4;
                default -> 1;
            };
            int found = feature == null ? report.checks().get(check) ? required : 0 : targets.size();
            rows.add(new BuildingPayloads.Row(check, report.checks().get(check), Math.min(4096, found),
                    required, targets.stream().sorted(Comparator.comparingLong(BlockPos::asLong))
                            .limit(64L).toList()));
        }
        return List.copyOf(rows);
    }

    /**
     * True only when every chunk covering the horizontal scan square is loaded. Subtraction binds
     * tighter than >>, and the arithmetic shift floors negatives: x = -3 with radius 8 spans
     * chunks -1 through 0.
     */
    private static boolean loaded(ServerLevel world, BuildingWatchIndex.Spec spec) {
        BlockPos pos = spec.position();
        int radius = spec.range().horizontal;
        for (int x = pos.getX() - radius >> 4; x <= pos.getX() + radius >> 4; x++) {
            for (int z = pos.getZ() - radius >> 4; z <= pos.getZ() + radius >> 4; z++) {
                if (!world.hasChunk(x, z)) return false;
            }
        }
        return true;
    }

    /**
     * One watched scan configuration. requested starts true so a new entry is scanned on its first
     * control, and interested drives the 200-tick expiry.
     */
    private static final class Entry {
        final UUID id;
        BuildingWatchIndex.Spec spec;
        UUID anchorId;
        long interested;
        boolean requested = true;
        Entry(UUID id, BuildingWatchIndex.Spec spec, UUID anchorId) {
            this.id = id; this.spec = spec; this.anchorId = anchorId;
        }
    }

    /**
     * Ids and revisions captured when a confirmation starts; confirm compares them with the
     * current desk and registry on every retry.
     */
    private record PendingConfirmation(UUID village, long villageRevision, UUID official,
                                       long anchorRevision, BuildingScanner.Range range) {
    }

    /**
     * Per-player session state for one open anchor screen, with the values last sent used to
     * detect changes.
     */
    private static final class Desk {
        final BuildingSessionPolicy policy;
        final BuildingScanner.Role role;
        final Direction facing;
        /**
         * Id of the generated village the desk was opened in, or null.
         */
        UUID nativeContext;
        BuildingScanner.Range range = BuildingScanner.Range.BASIC;
        /**
         * Id of the scan entry this desk displays; NONE until entry first registers interest.
         */
        UUID scan = BuildingPayloads.NONE;
        List<BuildingPayloads.Choice> choices = List.of();
        String feedback = "";
        /**
         * Name of a founding queued for the tick's found step; null when none is pending.
         */
        String pendingFound;
        /**
         * Starts at -10 so the first action after opening passes the 2-tick throttle.
         */
        long lastAction = -10;
        NativeFoundingObserver.Evidence evidence;
        /**
         * Tick the evidence was observed; -1 means no evidence, which foundingEvidenceFresh treats
         * as not fresh.
         */
        long evidenceTick = -1;
        PendingConfirmation pendingConfirm;
        String confirmName;
        /**
         * True once the player picked among several villages; offer clears it when only one choice
         * remains.
         */
        boolean explicitSelection;
        boolean pendingWorksite;
        BuildingPayloads.MarketLayout layout = BuildingPayloads.MarketLayout.EMPTY;
        BuildingPayloads.Diplomacy diplomacy = BuildingPayloads.Diplomacy.EMPTY;
        int diplomacyPage;

        Desk(BuildingSessionPolicy policy, BuildingScanner.Role role, Direction facing) {
            this.policy = policy;
            this.role = role;
            this.facing = facing;
        }
    }
}

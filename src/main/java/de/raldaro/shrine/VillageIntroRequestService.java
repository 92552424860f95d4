/*
 * Handles a player's village intro requests on the server: notice-board offers, accepting,
 * cancelling, harvest counting, delivery and moving the contact to another village. Before
 * changing anything, the board actions pass through recoverBeforeActions, which finishes or holds
 * any intro transaction still stored in QuestState. fulfill builds a VillageIntroTransaction and
 * runs it through VillageIntroDeliveryCoordinator, using a journal port over QuestState, the
 * player inventory and a persistent per-player attachment. A terminal result is then acknowledged
 * back into QuestState. Request progress is reopened from PlayerQuestData on every call through
 * VillageIntroRequestProgress.open rather than cached.
 */
package de.raldaro.shrine;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import de.raldaro.content.story.ShadowsTradeRoadEncounterService;
import de.raldaro.data.PersonalResetReceipts;
import de.raldaro.data.PersonalResetService;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.kingdom.KingdomVillageService;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.kingdom.MarketTransferMarker;
import de.raldaro.network.VillageNetworkPayloads;
import de.raldaro.quest.QuestHarvestTracker;
import de.raldaro.reputation.SocialReputationRules;
import de.raldaro.village.VillageLifeState;

import java.util.List;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class VillageIntroRequestService {
    /**
     * Converts between a Dynamic and a raw NBT Tag, copying in both directions so the decoded
     * value and the stored value never share one mutable tag.
     */
    static final Codec<Tag> PROOF_CODEC = Codec.PASSTHROUGH.xmap(
            value -> value.convert(NbtOps.INSTANCE).getValue().copy(),
            value -> new Dynamic<>(NbtOps.INSTANCE, value.copy()));
    /**
     * Holder class: the attachment type is registered only when this class is first initialized.
     * copyOnDeath keeps the delivery proof on the player across death and respawn.
     */
    private static final class Attachment {
        static final AttachmentType<Tag> TYPE = AttachmentRegistry.create(
                Identifier.parse("village-quest:intro_delivery"),
                builder -> builder.persistent(PROOF_CODEC).copyOnDeath());
    }

    private VillageIntroRequestService() {}

    /**
     * Returns true (blocked) for null inputs, a blocking personal reset or unwritable story lanes.
     * With no stored intro transaction the player is free. A stored transaction blocks unless it
     * parses, belongs to this owner and is already acknowledged, so any unfinished or unreadable
     * record holds the player until recovery acknowledges it.
     */
    public static boolean blocksActions(ServerLevel world, UUID owner) {
        if (world == null || owner == null
                || PersonalResetService.blocksActions(world, owner)
                || !QuestState.get(world.getServer()).storyLanesWritable()) return true;
        Tag raw = QuestState.get(world.getServer()).introTransaction(owner);
        if (raw == null) return false;
        VillageIntroTransaction tx = VillageIntroTransaction.fromNbt(raw, world.registryAccess()).orElse(null);
        return tx == null || !owner.equals(tx.actor()) || !tx.acknowledged();
    }
    /**
     * Returns true only when the player may go on. The checks run in order: live thread, personal
     * reset recovery, story lane writability (which disconnects with the data-unsupported
     * message), then intro recovery. Every failed check stops the later ones.
     */
    public static boolean recoverBeforeActions(ServerPlayer player) {
        if (!onLiveServerThread(player)) return false;
        if (!PersonalResetService.recoverBeforeActions(player)) return false;
        if (!QuestState.get(player.level().getServer()).storyLanesWritable()) {
            if (player.connection != null) player.connection.disconnect(
                    Component.translatable("message.village-quest.story.data_unsupported"));
            return false;
        }
        try {
            // recover returns CANCELLED when nothing is pending, so a player with no transaction
            // goes straight through. Any result except HELD lets the action go on.
            if (recover(player) != VillageIntroDeliveryCoordinator.Result.HELD) return true;
        } catch (RuntimeException expected) { // A failed recovery holds the player like a held one.
        }
        hold(player);
        return false;
    }
    /**
     * Only a player with a network connection is disconnected. The callers return false or HELD
     * either way.
     */
    private static void hold(ServerPlayer player) {
        if (player.connection != null) player.connection.disconnect(
                Component.translatable("message.village-quest.intro.recovery_held"));
    }
    /**
     * Swaps the exact raw record just read for its acknowledged image, then confirms it as
     * terminal. If another write changed the record in between, the swap fails and this throws. An
     * unparseable record throws from orElseThrow; inside recoverBeforeActions both cases end as a
     * hold.
     */
    private static void acknowledge(QuestState state, ServerPlayer player) {
        Tag raw = state.introTransaction(player.getUUID());
        VillageIntroTransaction tx = VillageIntroTransaction
                .fromNbt(raw, player.registryAccess()).orElseThrow();
        CompoundTag ack = tx.acknowledgedImage();
        if (!state.compareIntroTransaction(player.getUUID(), raw, ack)
                || !state.confirmIntroTerminal(player.getUUID(), ack)) {
            throw new IllegalStateException("Intro acknowledgement changed");
        }
    }
    /**
     * True only when the wallet and vanilla rewards are writable, no market transfer marker sits
     * in BEFORE or AFTER, the kingdoms state and its markets are writable, and the player has no
     * pending market entry. fulfill requires this before starting. recover requires it before
     * resuming any transaction not yet COMMITTED or CANCELLED.
     */
    private static boolean otherFinancesReady(QuestState state, ServerPlayer player) {
        PlayerQuestData data = state.getPlayerData(player.getUUID());
        return !data.marketWallet().readOnly() && data.vanillaRewards().writable()
                && data.marketWallet().marker().filter(m -> m.stage() == MarketTransferMarker.Stage.BEFORE
                || m.stage() == MarketTransferMarker.Stage.AFTER).isEmpty()
                && !LivingKingdomsState.get(player.level().getServer()).readOnly()
                && !LivingKingdomsState.get(player.level().getServer()).markets().readOnly()
                && LivingKingdomsState.get(player.level().getServer()).markets()
                .pending(player.getUUID()).isEmpty();
    }

    /** Harvest permission for one player, bound to progress generation, episode and village. */
    public record HarvestTicket(UUID actor, int generation, UUID episode, UUID village, UUID receipt) {}

    /**
     * Returns null unless the player is live, alive, in survival or adventure mode and not
     * blocked. The stored intro village must also be in the bond history, with HARVEST_HELP both
     * active and still offered. Each ticket gets a new random receipt, which onVerifiedHarvest
     * later hands to progress.harvest.
     */
    public static HarvestTicket harvestTicket(ServerPlayer player) {
        if (!onLiveServerThread(player) || !player.isAlive() || player.isCreative() || player.isSpectator()) return null;
        QuestState state = QuestState.get(player.level().getServer());
        if (blocksActions(player.level(), player.getUUID())) return null;
        PlayerQuestData data = state.getPlayerData(player.getUUID());
        UUID village;
        try {
            // A stored village value that does not parse as a UUID means no ticket.
            village = UUID.fromString(data.getTradeRouteString("village_intro.village"));
        } catch (IllegalArgumentException absent) { return null; }
        // A negative index means the intro village is not in this player's bond history.
        int index = index(state, player.getUUID(), village);
        if (index < 0) return null;
        var bond = VillageBondProgression.snapshot(data, index);
        VillageIntroRequestProgress progress = VillageIntroRequestProgress.open(
                data, village, bond.actualCompletions(), bond.level() != VillageBondLevel.KNOWN);
        if (!progress.writable() || progress.active() != VillageIntroRequestType.HARVEST_HELP
                || !progress.offers(bond.actualCompletions(), bond.level() != VillageBondLevel.KNOWN)
                .contains(VillageIntroRequestType.HARVEST_HELP)) return null;
        return new HarvestTicket(player.getUUID(), data.progressGeneration(),
                progress.episode(), village, UUID.randomUUID());
    }

    /** Counts one harvested, fully grown crop inside the ticket's village. */
    public static boolean onVerifiedHarvest(ServerLevel world, ServerPlayer player, BlockPos pos,
            BlockState original, HarvestTicket ticket) {
        // Cheap checks come first. The squared distance limit of 64 allows 8 blocks: a crop 8
        // blocks away on one axis gives 64 and passes, while one 9 away gives 81 and fails. The
        // original state must be a fully grown crop.
        if (ticket == null || world == null || pos == null || player == null
                || player.level() != world || !onLiveServerThread(player) || !player.isAlive()
                || player.isCreative() || player.isSpectator() || !ticket.actor().equals(player.getUUID())
                || !world.hasChunkAt(pos) || player.blockPosition().distSqr(pos) > 64.0
                || original == null || !(original.getBlock() instanceof CropBlock crop) || !crop.isMaxAge(original)) {
            return false;
        }
        Block cropBlock = original.getBlock();
        // Only these four vanilla crops count. Other CropBlock subclasses are rejected here.
        if (cropBlock != net.minecraft.world.level.block.Blocks.WHEAT
                && cropBlock != net.minecraft.world.level.block.Blocks.CARROTS
                && cropBlock != net.minecraft.world.level.block.Blocks.POTATOES
                && cropBlock != net.minecraft.world.level.block.Blocks.BEETROOTS) return false;
        // The crop must really be gone. If the same crop still stands at the original age or
        // older, nothing was harvested. For example, mature wheat still present is rejected, while
        // air or freshly replanted wheat at age 0 passes.
        BlockState current = world.getBlockState(pos);
        if (current.getBlock() == cropBlock && crop.getAge(current) >= crop.getAge(original)) {
            return false;
        }
        // Both the crop position and the player position must resolve to a village marker, and the
        // crop must lie inside the field marker's x/z bounds, edges included.
        ShadowsTradeRoadEncounterService.VillageMarker field =
                ShadowsTradeRoadEncounterService.currentVillage(world, pos);
        ShadowsTradeRoadEncounterService.VillageMarker visitor =
                ShadowsTradeRoadEncounterService.currentVillage(world, player.blockPosition());
        if (field == null || visitor == null || pos.getX() < field.minX() || pos.getX() > field.maxX()
                || pos.getZ() < field.minZ() || pos.getZ() > field.maxZ()) return false;
        // The field's centre becomes a legacy key. It must map in the kingdoms state to the
        // ticket's village, the player must stand in the same village, the crop must sit in a
        // confirmed zone, and the village must be ACTIVE.
        String dimension = VillageBondService.dimensionKey(world);
        LivingKingdomsState kingdoms = LivingKingdomsState.get(world.getServer());
        VillageLifeState.VillageKey key = new VillageLifeState.VillageKey(
                dimension, field.centerX(), field.centerZ());
        if (kingdoms.readOnly() || kingdoms.byLegacy(key)
                .map(village -> village.id().equals(ticket.village())).orElse(false) != true
                || !KingdomVillageService.sameVillage(kingdoms, dimension,
                field.centerX(), field.centerZ(), visitor.centerX(), visitor.centerZ())
                || !KingdomVillageService.withinConfirmedArea(
                KingdomVillageService.confirmedZones(world, field), pos)
                || VillageLifeState.get(world.getServer()).status(key) != VillageLifeState.Status.ACTIVE) {
            return false;
        }
        QuestState state = QuestState.get(world.getServer());
        PlayerQuestData data = state.getPlayerData(player.getUUID());
        // The player's social reputation in this village must allow accepting notices; otherwise
        // the harvest is ignored.
        if (!SocialReputationRules.decision(SocialReputationRules.ServiceKind.NOTICE_ACCEPT,
                data.socialReputation(), key).allowed()) return false;
        // Issues a new ticket to prove the old one is still current. Generation, episode and
        // village must match, so progress reset, a new episode or a rebound village since the
        // ticket was issued discards the harvest. The new ticket's own receipt is not used.
        HarvestTicket now = harvestTicket(player);
        if (now == null || now.generation() != ticket.generation()
                || !now.episode().equals(ticket.episode()) || !now.village().equals(ticket.village())) {
            return false;
        }
        int index = index(state, player.getUUID(), ticket.village());
        var bond = VillageBondProgression.snapshot(data, index);
        VillageIntroRequestProgress progress = VillageIntroRequestProgress.open(
                data, ticket.village(), bond.actualCompletions(), bond.level() != VillageBondLevel.KNOWN);
        // Progress decides from the original ticket's receipt whether the count advances. State is
        // marked dirty only when it does.
        if (!progress.harvest(ticket.receipt())) return false;
        state.setDirty();
        return true;
    }

    /**
     * Wraps the player's attachment as the proof store for the journal port. get and set both
     * copy, so the port never holds the tag that is actually attached.
     */
    private static VillageIntroJournalPort.PlayerProof proof(ServerPlayer actor) {
        net.fabricmc.fabric.api.attachment.v1.AttachmentTarget target = actor;
        return new VillageIntroJournalPort.PlayerProof() {
            @Override public Tag get() { Tag value = target.getAttached(Attachment.TYPE); return value == null ? null : value.copy(); }
            @Override public void set(CompoundTag tag) { target.setAttached(Attachment.TYPE, tag.copy()); }
        };
    }
    // Touching the holder class registers the attachment type.
    public static void initializeAttachment() { var ignored = Attachment.TYPE; }

    /**
     * True only for a present, non-removed player whose call runs on the server thread while the
     * server is neither stopped nor shutting down.
     */
    private static boolean onLiveServerThread(ServerPlayer player) {
        return player != null && !player.isRemoved()
                && player.level().getServer().isSameThread()
                && !player.level().getServer().isStopped()
                && !player.level().getServer().isShutdown();
    }
    /**
     * Linear scan of the player's historical villages, comparing each stored canonical id as a
     * string. The first match wins, and -1 means no match.
     */
    private static int index(QuestState state, UUID actor, UUID village) {
        PlayerQuestData data = state.getPlayerData(actor);
        for (int i = 0; i < VillageBondService.historicalVillageCount(data); i++) {
            if (village.toString().equals(data.getTradeRouteString(
                    VillageBondService.villageKey(i, "canonical_id")))) return i;
        }
        return -1;
    }

    /**
     * True only when the index is in range, the stored canonical id parses and still exists, and
     * the stored dimension/x/z key still resolves to that same village. The village's current
     * legacy key must also be ABANDONED with an abandonment cycle above zero. An empty stored
     * dimension falls back to the overworld. Parse failures and a read-only kingdoms state give
     * false.
     */
    public static boolean lostContact(PlayerQuestData data, int index,
            LivingKingdomsState kingdoms, VillageLifeState life) {
        if (data == null || kingdoms == null || life == null || kingdoms.readOnly()
                || index < 0 || index >= VillageBondService.historicalVillageCount(data)) return false;
        try {
            UUID id = UUID.fromString(data.getTradeRouteString(
                    VillageBondService.villageKey(index, "canonical_id")));
            var village = kingdoms.village(id).orElse(null);
            if (village == null) return false;
            String dimension = data.getTradeRouteString(
                    VillageBondService.villageKey(index, "dimension"));
            if (dimension.isEmpty()) dimension = "minecraft:overworld";
            var stored = new VillageLifeState.VillageKey(dimension,
                    data.getTradeRouteInt(VillageBondService.villageKey(index, "x")),
                    data.getTradeRouteInt(VillageBondService.villageKey(index, "z")));
            if (kingdoms.byLegacy(stored).map(other -> other.id().equals(id)).orElse(false) != true)
                return false;
            var key = village.legacyKey();
            return life.status(key) == VillageLifeState.Status.ABANDONED
                    && life.abandonmentCycle(key) > 0;
        } catch (IllegalArgumentException unknown) { return false; }
    }
    /**
     * Returns the current episode when the player's welcome village was lost and this board offers
     * a replacement; otherwise null. The welcome village is stored one-based, so a stored 3 means
     * index 2, and a stored 0 gives -1, which lostContact rejects. This runs recoverBeforeActions,
     * so it may disconnect the player.
     */
    static UUID replacementEpisode(ServerPlayer player, BlockPos board) {
        if (!onLiveServerThread(player) || !recoverBeforeActions(player)) return null;
        VillageNoticeContext context = VillageNoticeBoardService
                .replacementContext(player.level(), player, board).orElse(null);
        if (context == null) return null;
        QuestState state = QuestState.get(player.level().getServer());
        PlayerQuestData data = state.getPlayerData(player.getUUID());
        int old = data.getTradeRouteInt("guild_intro.welcome_village") - 1;
        // A board at the old village itself is no replacement.
        if (!data.validProgressGeneration() || old == context.index()
                || !lostContact(data, old, LivingKingdomsState.get(player.level().getServer()),
                VillageLifeState.get(player.level().getServer()))) return null;
        UUID village = UUID.fromString(data.getTradeRouteString(
                VillageBondService.villageKey(old, "canonical_id")));
        var oldBond = VillageBondProgression.snapshot(data, old);
        VillageIntroRequestProgress progress = VillageIntroRequestProgress.open(
                data, village, oldBond.actualCompletions(), oldBond.level() != VillageBondLevel.KNOWN);
        // Progress must be writable and still bound to the lost village, or no replacement is
        // offered.
        if (!progress.writable() || !village.equals(progress.village())) return null;
        state.setDirty();
        return progress.episode();
    }
    /**
     * Checks again that the token's generation and episode match a replacement that is still
     * possible. The work then happens on the progress returned by copyPersonalProgress, which is
     * stored back only after both the request progress and the welcome record have been rebound to
     * the board's village.
     */
    static boolean replaceContact(ServerPlayer player, BlockPos board, int generation, UUID episode) {
        if (!onLiveServerThread(player) || episode == null) return false;
        QuestState state = QuestState.get(player.level().getServer());
        if (generation != state.getPlayerData(player.getUUID()).progressGeneration()
                || !episode.equals(replacementEpisode(player, board))) return false;
        VillageNoticeContext context = VillageNoticeBoardService
                .replacementContext(player.level(), player, board).orElse(null);
        if (context == null) return false;
        PlayerQuestData current = state.getPlayerData(player.getUUID());
        int old = current.getTradeRouteInt("guild_intro.welcome_village") - 1;
        PlayerQuestData next = state.copyPersonalProgress(player.getUUID());
        UUID previous = UUID.fromString(next.getTradeRouteString("village_intro.village"));
        // Completions and bond level are taken from the old village for reopening, and from the
        // board's village for the rebind.
        var source = VillageBondProgression.snapshot(next, old);
        var destination = VillageBondProgression.snapshot(next, context.index());
        VillageIntroRequestProgress progress = VillageIntroRequestProgress.open(
                next, previous, source.actualCompletions(), source.level() != VillageBondLevel.KNOWN);
        if (!episode.equals(progress.episode()) || !progress.rebind(context.villageId(),
                destination.actualCompletions(), destination.level() != VillageBondLevel.KNOWN)
                || !VillageWelcomeService.rebind(next, old, context.index())) return false;
        state.replacePersonalProgress(player.getUUID(), next);
        // Clears this player's entry in the harvest tracker after the contact moves.
        QuestHarvestTracker.clearPlayer(player.getUUID());
        return true;
    }
    /**
     * Returns CANCELLED when neither QuestState nor the attachment holds anything. It returns HELD
     * when the stored record is unreadable or belongs to someone else, or when a transaction not
     * yet committed or cancelled finds other finances busy. Any other result except REJECTED is
     * acknowledged.
     */
    static VillageIntroDeliveryCoordinator.Result recover(ServerPlayer player) {
        if (!onLiveServerThread(player)) return VillageIntroDeliveryCoordinator.Result.HELD;
        QuestState state = QuestState.get(player.level().getServer());
        Tag raw = state.introTransaction(player.getUUID());
        VillageIntroJournalPort.PlayerProof attachment = proof(player);
        if (raw == null && attachment.get() == null)
            return VillageIntroDeliveryCoordinator.Result.CANCELLED;
        VillageIntroTransaction tx = VillageIntroTransaction
                .fromNbt(raw, player.registryAccess()).orElse(null);
        if (tx == null || !tx.actor().equals(player.getUUID()))
            return VillageIntroDeliveryCoordinator.Result.HELD;
        if (tx.stage() != VillageIntroDeliveryCoordinator.Stage.COMMITTED
                && tx.stage() != VillageIntroDeliveryCoordinator.Stage.CANCELLED
                && !otherFinancesReady(state, player))
            return VillageIntroDeliveryCoordinator.Result.HELD;
        // The port gets no prepared transaction, so the coordinator works from the stored journal.
        // The bond index is -1 when the village is not in the history.
        VillageIntroJournalPort port = new VillageIntroJournalPort(
                state, player.getUUID(), index(state, player.getUUID(), tx.village()),
                player.getInventory(), player.registryAccess(), attachment,
                () -> VillageIntroSaveBarrier.persist(player, state), null);
        VillageIntroDeliveryCoordinator.Result result =
                new VillageIntroDeliveryCoordinator(port).recover();
        if (result != VillageIntroDeliveryCoordinator.Result.HELD
                && result != VillageIntroDeliveryCoordinator.Result.REJECTED) acknowledge(state, player);
        return result;
    }

    /**
     * Offers exist only after the welcome is completed and only at the board whose index equals
     * the welcome village (stored one-based). The list is empty if progress is bound to a
     * different village than the board's.
     */
    static List<VillageIntroRequestType> offers(ServerPlayer player, VillageNoticeContext context) {
        if (!onLiveServerThread(player) || context == null) return List.of();
        QuestState state = QuestState.get(player.level().getServer());
        PlayerQuestData data = state.getPlayerData(player.getUUID());
        if (!VillageWelcomeService.isCompleted(data)
                || data.getTradeRouteInt("guild_intro.welcome_village") - 1 != context.index()) {
            return List.of();
        }
        var bond = VillageBondProgression.snapshot(data, context.index());
        VillageIntroRequestProgress progress = VillageIntroRequestProgress.open(
                data, context.villageId(), bond.actualCompletions(), bond.level() != VillageBondLevel.KNOWN);
        state.setDirty();
        if (!context.villageId().equals(progress.village())) return List.of();
        return progress.offers(bond.actualCompletions(), bond.level() != VillageBondLevel.KNOWN);
    }
    /**
     * A possible replacement takes priority: the board then shows the replace screen, keyed to the
     * previous village, with no active request. Otherwise, if the board has offers, the choose
     * screen shows with the active request's ordinal, or -1 when none. With neither, the result is
     * null. Token revision is 1, the only revision handleBoardAction accepts.
     */
    static VillageNetworkPayloads.IntroBoardData boardData(ServerPlayer player, BlockPos board,
            VillageNoticeContext context) {
        QuestState state = QuestState.get(player.level().getServer());
        PlayerQuestData data = state.getPlayerData(player.getUUID());
        UUID replacement = replacementEpisode(player, board);
        if (replacement != null) {
            UUID previous = UUID.fromString(data.getTradeRouteString("village_intro.village"));
            return new VillageNetworkPayloads.IntroBoardData(new VillageNetworkPayloads.IntroToken(
                    data.progressGeneration(), replacement, previous, 1), -1, true,
                    Component.translatable("screen.village-quest.intro.replace_detail"));
        }
        if (context != null && !offers(player, context).isEmpty()) {
            var bond = VillageBondProgression.snapshot(data, context.index());
            VillageIntroRequestProgress progress = VillageIntroRequestProgress.open(
                    data, context.villageId(), bond.actualCompletions(), bond.level() != VillageBondLevel.KNOWN);
            return new VillageNetworkPayloads.IntroBoardData(new VillageNetworkPayloads.IntroToken(
                    data.progressGeneration(), progress.episode(), context.villageId(), 1),
                    progress.active() == null ? -1 : progress.active().ordinal(), false,
                    Component.translatable("screen.village-quest.intro.choose_detail"));
        }
        return null;
    }
    /**
     * Builds one board row per current offer. context must not be null here.
     */
    static List<VillageNetworkPayloads.NoticeBoardOfferData> boardOffers(
            ServerPlayer player, VillageNoticeContext context) {
        PlayerQuestData data = QuestState.get(player.level().getServer())
                .getPlayerData(player.getUUID());
        var bond = VillageBondProgression.snapshot(data, context.index());
        VillageIntroRequestProgress progress = VillageIntroRequestProgress.open(
                data, context.villageId(), bond.actualCompletions(), bond.level() != VillageBondLevel.KNOWN);
        return offers(player, context).stream().map(type -> {
            VillageIntroInventoryPlan plan = VillageIntroInventoryPlan
                    .plan(player.getInventory(), type).orElse(null);
            int amount = 0;
            // Counts matching items in inventory slots 0 to 35, the main inventory and hotbar.
            // HARVEST_HELP replaces this with the harvest count.
            for (int i = 0; i < 36; i++) {
                net.minecraft.world.item.ItemStack stack = player.getInventory().getItem(i);
                if (VillageIntroInventoryPlan.accepts(type, stack)) amount += stack.getCount();
            }
            if (type == VillageIntroRequestType.HARVEST_HELP) amount = progress.harvestCount();
            // A reward is shown only while fewer than two requests have been paid and this type
            // has no reset receipt. For example, with paidCount 1 and no receipt the row shows the
            // plan's reward, or -1 without a plan; with paidCount 2 it shows 0.
            boolean paid = progress.paidCount() < 2
                    && !PersonalResetReceipts.has(data, "village_intro." + type.id());
            return new VillageNetworkPayloads.NoticeBoardOfferData(type.ordinal(),
                    Component.translatable("screen.village-quest.intro." + type.id()),
                    new net.minecraft.world.item.ItemStack(
                            type == VillageIntroRequestType.REPAIR_TIMBER ? net.minecraft.world.item.Items.OAK_LOG
                            : type == VillageIntroRequestType.PATH_STONE ? net.minecraft.world.item.Items.COBBLESTONE
                            : net.minecraft.world.item.Items.WHEAT), type.target(), amount,
                    !paid ? 0L : plan == null ? -1L : plan.paidReward(), 0, false,
                    progress.active() == type && plan != null && amount >= type.target());
        }).toList();
    }
    /**
     * The token must carry revision 1 and match the stored generation, intro village and episode.
     * Action 6 replaces the contact, 3 accepts, 5 fulfils (true only on COMMITTED), 4 cancels, and
     * anything else is refused.
     */
    static boolean handleBoardAction(ServerPlayer player, BlockPos board,
            VillageNetworkPayloads.NoticeBoardActionPayload payload) {
        var token = payload.token();
        if (!onLiveServerThread(player) || token == null || token.revision() != 1
                || !recoverBeforeActions(player)) return false;
        QuestState state = QuestState.get(player.level().getServer());
        PlayerQuestData data = state.getPlayerData(player.getUUID());
        if (token.generation() != data.progressGeneration()
                || !token.village().toString().equals(data.getTradeRouteString("village_intro.village"))
                || !token.episode().toString().equals(data.getTradeRouteString("village_intro.episode")))
            return false;
        // Replacement is handled before the local-context check because it uses the board's
        // replacement context instead.
        if (payload.action() == 6)
            return replaceContact(player, board, token.generation(), token.episode());
        VillageNoticeContext context = VillageNoticeBoardService
                .localContext(player.level(), player, board).orElse(null);
        // The request id is range-checked before it indexes the enum values.
        if (context == null || !context.villageId().equals(token.village())
                || payload.requestId() < 0 || payload.requestId() >= VillageIntroRequestType.values().length)
            return false;
        VillageIntroRequestType type = VillageIntroRequestType.values()[payload.requestId()];
        if (payload.action() == 3) return accept(player, board, type.id(),
                token.revision(), token.generation(), token.episode());
        if (payload.action() == 5) return fulfill(player, board, type.id(),
                token.revision(), token.generation(), token.episode()) == VillageIntroDeliveryCoordinator.Result.COMMITTED;
        if (payload.action() != 4) return false;
        // Cancel path: clears the player's harvest tracker entry and marks state dirty only when
        // progress accepts the cancellation.
        var bond = VillageBondProgression.snapshot(data, context.index());
        VillageIntroRequestProgress progress = VillageIntroRequestProgress.open(
                data, context.villageId(), bond.actualCompletions(), bond.level() != VillageBondLevel.KNOWN);
        if (!progress.cancel(type)) return false;
        QuestHarvestTracker.clearPlayer(player.getUUID());
        QuestState.get(player.level().getServer()).setDirty();
        return true;
    }
    /**
     * Runs the recovery gate, then requires a local board whose current offers include this type.
     * Generation and episode must match, and progress.accept must agree to the revision. The
     * harvest tracker entry is cleared only on success.
     */
    static boolean accept(ServerPlayer player, BlockPos board, String offer, int revision,
            int generation, UUID episode) {
        if (!onLiveServerThread(player) || !recoverBeforeActions(player)) return false;
        VillageNoticeContext context = VillageNoticeBoardService
                .localContext(player.level(), player, board).orElse(null);
        VillageIntroRequestType type = VillageIntroRequestType.fromId(offer);
        if (context == null || type == null || !offers(player, context).contains(type)) return false;
        QuestState state = QuestState.get(player.level().getServer());
        PlayerQuestData data = state.getPlayerData(player.getUUID());
        var bond = VillageBondProgression.snapshot(data, context.index());
        VillageIntroRequestProgress progress = VillageIntroRequestProgress.open(
                data, context.villageId(), bond.actualCompletions(), bond.level() != VillageBondLevel.KNOWN);
        if (generation != data.progressGeneration() || !progress.episode().equals(episode)
                || !progress.accept(type, revision, bond.actualCompletions(),
                bond.level() != VillageBondLevel.KNOWN)) return false;
        QuestHarvestTracker.clearPlayer(player.getUUID());
        state.setDirty();
        return true;
    }
    /**
     * Off-thread calls give REJECTED and a failed recovery gate gives HELD; every later validation
     * failure gives REJECTED. HARVEST_HELP needs exactly 8 counted harvests.
     */
    static VillageIntroDeliveryCoordinator.Result fulfill(ServerPlayer player, BlockPos board,
            String offer, int revision, int generation, UUID episode) {
        if (!onLiveServerThread(player)) return VillageIntroDeliveryCoordinator.Result.REJECTED;
        if (!recoverBeforeActions(player)) return VillageIntroDeliveryCoordinator.Result.HELD;
        VillageNoticeContext context = VillageNoticeBoardService
                .localContext(player.level(), player, board).orElse(null);
        VillageIntroRequestType type = VillageIntroRequestType.fromId(offer);
        if (context == null || type == null || !offers(player, context).contains(type))
            return VillageIntroDeliveryCoordinator.Result.REJECTED;
        QuestState state = QuestState.get(player.level().getServer());
        PlayerQuestData data = state.getPlayerData(player.getUUID());
        if (!otherFinancesReady(state, player)) return VillageIntroDeliveryCoordinator.Result.REJECTED;
        var bond = VillageBondProgression.snapshot(data, context.index());
        VillageIntroRequestProgress progress = VillageIntroRequestProgress.open(
                data, context.villageId(), bond.actualCompletions(), bond.level() != VillageBondLevel.KNOWN);
        if (generation != data.progressGeneration() || !progress.episode().equals(episode)
                || progress.active() != type || revision != 1
                || (type == VillageIntroRequestType.HARVEST_HELP && progress.harvestCount() != 8))
            return VillageIntroDeliveryCoordinator.Result.REJECTED;
        VillageIntroInventoryPlan plan = VillageIntroInventoryPlan.plan(player.getInventory(), type).orElse(null);
        // ORs the bit of each request type that already has a personal-reset receipt. For example,
        // receipts for types with bits 1 and 4 give 5.
        int paid = 0;
        for (VillageIntroRequestType candidate : VillageIntroRequestType.values())
            if (PersonalResetReceipts.has(data, "village_intro." + candidate.id())) paid |= candidate.bit();
        // The transaction captures the inventory plan, completions, currency balance, earned
        // prosperity and completed count as they are now. Whether a missing plan is allowed is
        // decided by prepare; an empty result is REJECTED.
        VillageIntroTransaction tx = VillageIntroTransaction.prepare(UUID.randomUUID(), player.getUUID(),
                generation, episode, context.villageId(), plan, bond.actualCompletions(),
                data.getCurrencyBalance(), data.getPilgrimInt("prosperity.stat.earned"),
                data.getTradeRouteInt("village_intro.completed"), paid, player.registryAccess()).orElse(null);
        if (tx == null) return VillageIntroDeliveryCoordinator.Result.REJECTED;
        VillageIntroJournalPort port = new VillageIntroJournalPort(state, player.getUUID(), context.index(),
                player.getInventory(), player.registryAccess(), proof(player),
                () -> VillageIntroSaveBarrier.persist(player, state), tx);
        VillageIntroDeliveryCoordinator.Result result =
                new VillageIntroDeliveryCoordinator(port).execute(tx.receipt());
        // COMMITTED and CANCELLED are acknowledged and HELD disconnects the player. Any other
        // result is returned without either.
        if (result == VillageIntroDeliveryCoordinator.Result.COMMITTED
                || result == VillageIntroDeliveryCoordinator.Result.CANCELLED) acknowledge(state, player);
        else if (result == VillageIntroDeliveryCoordinator.Result.HELD) hold(player);
        return result;
    }
}

/*
 * Runs the short quests that ambient adventurer NPCs offer to players, from the offer dialogue
 * through progress tracking to the emerald and experience payout. An approach via interact rolls
 * or reuses a per-player offer stored on the NPC, opens a Session keyed by the player's UUID and
 * sends a View payload; handle then answers the client's actions, and an accept copies the offer's
 * details into the player's progress attachment. Progress comes from zombie kills, villager
 * greetings, torch placement through placed, deliveries pulled from the inventory each tick, and
 * companion walking sampled once a second. finish pays out once the quest is complete and the
 * inventory has room. The SESSIONS and STEPS maps are static and shared by every player.
 */
package de.raldaro.ambient;

import de.raldaro.config.ClientPreferenceService;
import de.raldaro.economy.QuestExperienceService;
import de.raldaro.entity.AmbientAdventurerEntity;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.network.EncounterQuestPayloads;
import de.raldaro.network.ProgressionProtocol;
import de.raldaro.quest.JournalActiveQuest;
import de.raldaro.quest.QuestBookHelper;
import de.raldaro.quest.QuestTrackerService;
import de.raldaro.quest.TrackerEntry;
import de.raldaro.util.QuestCalendarService;
import de.raldaro.util.Texts;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.entity.event.v1.ServerEntityCombatEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Static-only service with a private constructor; all of its state lives in the two attachments
 * and the two static maps.
 */
public final class EncounterQuestService {
    private EncounterQuestService() {}

    /**
     * PLAYER holds one progress tag per player; it is persisted and copied on death, so an active
     * quest survives respawn. OFFERS holds, per NPC, a tag mapping player UUID strings to offer
     * tags; it is persisted but has no copy-on-death setting.
     */
    private static final class Attachments {
        static final AttachmentType<CompoundTag> PLAYER = AttachmentRegistry.create(
                Identifier.parse("village-quest:encounter_progress"),
                builder -> builder.persistent(CompoundTag.CODEC).copyOnDeath());
        static final AttachmentType<CompoundTag> OFFERS = AttachmentRegistry.create(
                Identifier.parse("village-quest:encounter_offers"),
                builder -> builder.persistent(CompoundTag.CODEC));
    }

    /**
     * One open offer dialogue. Incoming actions must carry the same token, expires is measured in
     * level game time, and offer is a copy taken when the dialogue opens.
     */
    private record Session(UUID token, UUID body, MinecraftServer server, long expires, EncounterQuestProgress.Kind kind, CompoundTag offer) {}
    /**
     * Positions sampled on the last one-second check of a COMPANY quest; body ties the sample to
     * one companion.
     */
    private record Step(UUID body, Vec3 npc, Vec3 player) {}

    /**
     * At most one dialogue per player, because a new interact overwrites the previous entry.
     */
    private static final Map<UUID, Session> SESSIONS = new HashMap<>();
    private static final Map<UUID, Step> STEPS = new HashMap<>();

    public static MutableComponent tr(String key, Object... args) {
        return Component.translatable("quest.village-quest.encounter." + key, args);
    }

    /**
     * Wraps the attached tag, which is null when nothing is attached yet; edits to the wrapper
     * reach the attachment only through store.
     */
    public static EncounterQuestProgress progress(ServerPlayer player) {
        return new EncounterQuestProgress(player.getAttached(Attachments.PLAYER));
    }

    static void store(ServerPlayer player, EncounterQuestProgress value) {
        player.setAttached(Attachments.PLAYER, value.snapshot());
    }

    private static long day() {
        return QuestCalendarService.currentDay();
    }

    /**
     * Call once during initialisation; every hook below reads and writes the same static maps and
     * attachments.
     */
    public static void register() {
        // Touching the attachment types registers them now.
        AttachmentType<CompoundTag> playerType = Attachments.PLAYER;
        AttachmentType<CompoundTag> offerType = Attachments.OFFERS;
        ServerTickEvents.END_SERVER_TICK.register(EncounterQuestService::tick);
        ServerLifecycleEvents.SERVER_STOPPED.register(server -> {
            // Only sessions that belong to the stopping server are removed; STEPS is cleared whole
            // because a Step holds no server reference.
            SESSIONS.values().removeIf(session -> session.server == server);
            STEPS.clear();
        });
        // Drops the dialogue and the movement sample so that a rejoin starts without stale state.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            SESSIONS.remove(handler.player.getUUID());
            STEPS.remove(handler.player.getUUID());
        });
        // Only overworld zombies and husks killed by a living, non-spectating player count. When
        // advance reports progress, the new state is stored before finish runs, so a payout sees
        // the updated count.
        ServerEntityCombatEvents.AFTER_KILLED_OTHER_ENTITY.register((world, killer, killed, damage) -> {
            if (killer instanceof ServerPlayer player
                    && player.isAlive()
                    && !player.isSpectator()
                    && world.dimension() == Level.OVERWORLD
                    && (killed.getType() == EntityTypes.ZOMBIE || killed.getType() == EntityTypes.HUSK)) {
                EncounterQuestProgress progress = progress(player);
                if (progress.kind() == EncounterQuestProgress.Kind.ZOMBIES && progress.advance(1)) {
                    store(player, progress);
                    finish(player, progress);
                    changed(player);
                }
            }
        });
        // The use callback fires once per hand, so limiting it to MAIN_HAND counts a single
        // greeting per click; 36.0 is six blocks squared.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            if (hand == InteractionHand.MAIN_HAND
                    && player instanceof ServerPlayer serverPlayer
                    && entity instanceof Villager villager
                    && serverPlayer.isAlive()
                    && !serverPlayer.isSpectator()
                    && !villager.isBaby()
                    && villager.isAlive()
                    && serverPlayer.distanceToSqr(villager) <= 36.0
                    && serverPlayer.hasLineOfSight(villager)) {
                EncounterQuestProgress progress = progress(serverPlayer);
                // The greeted villager must be in the dimension recorded at acceptance and must
                // stand nearest to the quest's own village, not merely near some village.
                if (progress.kind() == EncounterQuestProgress.Kind.GREETINGS && !progress.pending()
                        && progress.text("dimension").equals(world.dimension().identifier().toString())
                        && greetingVillage(LivingKingdomsState.get(world.getServer()), progress,
                        world.dimension().identifier().toString(), villager.blockPosition())
                        && progress.advance(1)) {
                    store(serverPlayer, progress);
                    serverPlayer.sendSystemMessage(tr("greetings.received"), false);
                    finish(serverPlayer, progress);
                    changed(serverPlayer);
                }
            }
            // PASS is returned in every case, so the usual villager interaction still goes ahead
            // after a greeting is counted.
            return InteractionResult.PASS;
        });
    }

    /**
     * Parses the stored village UUID; an empty or malformed value gives false instead of throwing.
     * It asks for the single nearest village within 64 of the position, so a villager nearer to a
     * different village fails even when the quest village is also in range.
     */
    static boolean greetingVillage(LivingKingdomsState state, EncounterQuestProgress progress, String dimension, BlockPos position) {
        UUID village;
        try { village = UUID.fromString(progress.text("village")); } catch (IllegalArgumentException ignored) { return false; }
        List<LivingKingdomsState.VillageView> nearest = state.nearVillages(dimension, position, 64, 1);
        return !nearest.isEmpty() && nearest.getFirst().id().equals(village);
    }

    /**
     * Returns true when the approach was consumed, either by rebinding a companion or by opening a
     * dialogue. A client that cannot receive View is never offered anything.
     */
    public static boolean interact(ServerPlayer player, AmbientAdventurerEntity npc) {
        if (!ProgressionProtocol.require(player) || !ServerPlayNetworking.canSend(player, EncounterQuestPayloads.View.ID)) return false;
        EncounterQuestProgress progress = progress(player);
        if (!progress.writable()) return false;
        // During COMPANY any non-nightrunner adventurer can take over as companion. Removing the
        // step sample means the first check after the switch only records positions, so no
        // movement of the old companion is counted.
        if (progress.kind() == EncounterQuestProgress.Kind.COMPANY && !progress.pending() && !npc.isNightrunner()) {
            progress.text("companion", npc.getUUID().toString());
            store(player, progress);
            STEPS.remove(player.getUUID());
            player.sendSystemMessage(tr("company.resume", progress.progress(), 45), false);
            changed(player);
            return true;
        }
        // Everything below deals with new offers, so it is skipped whenever the progress state
        // does not allow one on the current calendar day.
        if (!progress.canOffer(day())) return false;

        // The attached tag is copied, edited, and set back whole, so the attachment is replaced
        // and never changed in place.
        CompoundTag original = offers(npc);
        CompoundTag offers = original == null ? new CompoundTag() : original.copy();
        String id = player.getUUID().toString();
        final CompoundTag offer;
        // An existing entry is reused, so approaching the same NPC again yields the same outcome
        // with no new roll.
        if (offers.contains(id)) {
            offer = offers.getCompoundOrEmpty(id);
        } else {
            // Caps one NPC's offer table at 256 players; further new players get no offer from it.
            if (offers.keySet().size() >= 256) return false;
            offer = new CompoundTag();
            // An empty kind is stored so a failed roll is remembered too, and later approaches by
            // this player reuse it.
            offer.putString("kind", "");
            // Roughly one approach in five yields a request.
            if (npc.getRandom().nextInt(5) == 0) {
                ArrayList<EncounterQuestProgress.Kind> eligible = new ArrayList<>();
                // The hunter flag must match the NPC's nightrunner state, so nightrunners draw
                // only hunter kinds and other adventurers only the rest.
                for (EncounterQuestProgress.Kind kind : EncounterQuestProgress.Kind.values())
                    if (kind.hunter == npc.isNightrunner() && eligible(player, npc, kind)) eligible.add(kind);
                if (!eligible.isEmpty()) {
                    EncounterQuestProgress.Kind drawn = eligible.get(npc.getRandom().nextInt(eligible.size()));
                    offer.putString("kind", drawn.name());
                    offer.putLong("origin", npc.blockPosition().asLong());
                    offer.putString("dimension", npc.level().dimension().identifier().toString());
                    // Village details are looked up again here; if none is found, the offer
                    // carries no village fields and the later objective uses the tag defaults.
                    if (drawn == EncounterQuestProgress.Kind.GREETINGS) {
                        LivingKingdomsState.VillageView village = nearVillage(player, npc);
                        if (village != null) {
                            offer.putString("village", village.id().toString());
                            offer.putString("villageName", village.name());
                            offer.putLong("target", village.arrival().asLong());
                        }
                    }
                }
            }
            offers.put(id, offer);
            storeOffers(npc, offers);
        }

        // The declined flag is set by consumeOffer after an acceptance, so the same offer cannot
        // be taken twice from this NPC.
        EncounterQuestProgress.Kind drawn = EncounterQuestProgress.Kind.parse(offer.getStringOr("kind", ""));
        if (drawn == null || offer.getBooleanOr("declined", false)) return false;
        // The dialogue stays valid for 1200 game ticks after opening, which is one minute at 20
        // ticks per second.
        Session session = new Session(UUID.randomUUID(), npc.getUUID(), player.level().getServer(),
                player.level().getGameTime() + 1200, drawn, offer.copy());
        SESSIONS.put(player.getUUID(), session);
        send(player, npc, session);
        return true;
    }

    /**
     * Picks the village closest to the NPC, by squared distance to its arrival point, among
     * villages in the NPC's dimension within 256 blocks (compared as 65536 squared); null if there
     * are none.
     */
    private static LivingKingdomsState.VillageView nearVillage(ServerPlayer player, AmbientAdventurerEntity npc) {
        return LivingKingdomsState.get(player.level().getServer()).villages().stream()
                .filter(view -> view.legacyKey().dimension().equals(npc.level().dimension().identifier().toString())
                        && view.arrival().distSqr(npc.blockPosition()) <= 256.0 * 256.0)
                .min(Comparator.comparingDouble(view -> view.arrival().distSqr(npc.blockPosition())))
                .orElse(null);
    }

    /**
     * Also re-run by handle before an accept, so conditions that have changed since the roll can
     * block acceptance. LIGHT needs at least two torches carried, open sky above the NPC, and
     * permission to build at its position.
     */
    private static boolean eligible(ServerPlayer player, AmbientAdventurerEntity npc, EncounterQuestProgress.Kind kind) {
        return switch (kind) {
            case PROVISIONS, IRON -> true;
            case GREETINGS -> nearVillage(player, npc) != null;
            case ZOMBIES -> player.level().getDifficulty() != Difficulty.PEACEFUL
                    && player.level().dimension() == Level.OVERWORLD;
            case LIGHT -> count(player, Items.TORCH) >= 2
                    && player.level().canSeeSky(npc.blockPosition())
                    && player.level().mayInteract(player, npc.blockPosition());
            default -> true;
        };
    }

    static CompoundTag offers(AmbientAdventurerEntity npc) {
        return npc.getAttached(Attachments.OFFERS);
    }

    static void storeOffers(AmbientAdventurerEntity npc, CompoundTag value) {
        npc.setAttached(Attachments.OFFERS, value);
    }

    /**
     * Marks this player's entry on the NPC as declined. getCompoundOrEmpty means a missing entry
     * is recreated with only that flag; an NPC without the attachment is left untouched.
     */
    private static void consumeOffer(ServerPlayer player, AmbientAdventurerEntity npc) {
        CompoundTag raw = offers(npc);
        if (raw == null) return;
        CompoundTag offers = raw.copy();
        String id = player.getUUID().toString();
        CompoundTag offer = offers.getCompoundOrEmpty(id).copy();
        offer.putBoolean("declined", true);
        offers.put(id, offer);
        storeOffers(npc, offers);
    }

    /**
     * The token check comes first, so actions from an older dialogue are ignored. Action 0 drops
     * the session without a reply, 4 closes it with a reply, and 3 accepts; any other code only
     * passes through the checks below.
     */
    public static void handle(ServerPlayer player, EncounterQuestPayloads.Action action) {
        Session session = SESSIONS.get(player.getUUID());
        if (session == null || !session.token.equals(action.session())) return;
        if (action.action() == 0) {
            SESSIONS.remove(player.getUUID());
            return;
        }
        // Validity is checked before action 4, so a dialogue that has gone stale is closed in
        // either case.
        AmbientAdventurerEntity npc = valid(player, session);
        if (npc == null) {
            close(player, session);
            return;
        }
        if (action.action() == 4) {
            close(player, session);
            return;
        }

        EncounterQuestProgress progress = progress(player);
        // When the offer can no longer be taken, the same view is sent again instead of accepting.
        if (!progress.canOffer(day()) || !eligible(player, npc, session.kind)) {
            send(player, npc, session);
            return;
        }
        if (action.action() != 3) return;

        // The session is removed before accepting, so a repeated accept packet finds no session
        // and does nothing.
        SESSIONS.remove(player.getUUID());
        if (!progress.accept(session.kind, day())) return;
        // Copy the offer's details into the accepted quest.
        progress.text("dimension", session.offer.getStringOr("dimension", ""));
        progress.number("origin", session.offer.getLongOr("origin", 0));
        progress.text("village", session.offer.getStringOr("village", ""));
        progress.text("villageName", session.offer.getStringOr("villageName", ""));
        progress.number("target", session.offer.getLongOr("target", 0));
        // The offering NPC is recorded as companion for every kind; only the COMPANY check reads
        // it.
        progress.text("companion", npc.getUUID().toString());
        store(player, progress);
        consumeOffer(player, npc);
        close(player, session);
        QuestTrackerService.enableForAcceptedQuest(player.level(), player);
        player.sendSystemMessage(tr("accepted", tr(session.kind.key() + ".title")), false);
        changed(player);
    }

    /**
     * Returns the NPC only while the player is alive and not spectating, on the session's server,
     * not past expiry, in the offer's dimension, and within six blocks and line of sight of a
     * loaded adventurer that is still calm toward the player; otherwise null.
     */
    private static AmbientAdventurerEntity valid(ServerPlayer player, Session session) {
        if (!player.isAlive()
                || player.isSpectator()
                || player.level().getServer() != session.server
                || player.level().getGameTime() > session.expires
                || !player.level().dimension().identifier().toString().equals(session.offer.getStringOr("dimension", ""))) {
            return null;
        }
        return player.level() instanceof ServerLevel world
                && world.getEntity(session.body) instanceof AmbientAdventurerEntity npc
                && npc.isAlive()
                && npc.encounterCalm(player)
                && !(player.distanceToSqr(npc) > 36.0)
                && player.hasLineOfSight(npc) ? npc : null;
    }

    /**
     * Fills the dialogue for the session's kind; the objective is built with progress 0, and the
     * reward is a fixed four emeralds plus the kind's level count.
     */
    private static void send(ServerPlayer player, AmbientAdventurerEntity npc, Session session) {
        Component objective = objective(session.kind, session.offer, 0);
        ServerPlayNetworking.send(player, new EncounterQuestPayloads.View(session.token, true, npc.getDisplayName(),
                tr(session.kind.key() + ".title"), tr(session.kind.key() + ".dialogue"), objective,
                tr(session.kind.key() + ".rules"), tr("reward", 4, session.kind.levels),
                4, 4, session.kind.levels));
    }

    /**
     * Tells the client to close by reusing the session token with the open flag false and every
     * other field empty or zero.
     */
    private static void close(ServerPlayer player, Session session) {
        SESSIONS.remove(player.getUUID());
        if (ServerPlayNetworking.canSend(player, EncounterQuestPayloads.View.ID)) {
            ServerPlayNetworking.send(player, new EncounterQuestPayloads.View(session.token, false,
                    Component.empty(), Component.empty(), Component.empty(), Component.empty(), Component.empty(),
                    Component.empty(), 0, 0, 0));
        }
    }

    private static void changed(ServerPlayer player) {
        ServerLevel world = player.level();
        QuestBookHelper.refreshQuestBook(world, player);
        QuestTrackerService.refresh(world, player);
    }

    /**
     * Adds up matching stacks across every slot the inventory reports.
     */
    public static int count(ServerPlayer player, Item item) {
        int total = 0;
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) total += stack.getCount();
        }
        return total;
    }

    /**
     * Takes from the lowest slots first and stops once the amount is met; if fewer items exist it
     * removes what it finds, which is why callers check count first.
     */
    private static void remove(ServerPlayer player, Item item, int amount) {
        for (int slot = 0; slot < player.getInventory().getContainerSize() && amount > 0; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.is(item)) {
                int taken = Math.min(amount, stack.getCount());
                stack.shrink(taken);
                amount -= taken;
            }
        }
        player.getInventory().setChanged();
    }

    /**
     * Checks only the 36 main slots for space for four emeralds: an empty slot adds 64, and an
     * existing plain emerald stack adds its free space. Example: with no empty slot and one stack
     * of 62 emeralds, capacity is 2, so the result is false.
     */
    private static boolean room(ServerPlayer player) {
        int capacity = 0;
        for (int slot = 0; slot < 36; slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (stack.isEmpty()) capacity += 64;
            else if (ItemStack.isSameItemSameComponents(stack, new ItemStack(Items.EMERALD)))
                capacity += stack.getMaxStackSize() - stack.getCount();
        }
        return capacity >= 4;
    }

    /**
     * Works in two stages. First, a complete result marks the quest as pending, and the player is
     * warned if there is no room. Second, a pending quest is paid once there is room. Since
     * pending is stored, tick calls this once a second until the payout succeeds.
     */
    static void finish(ServerPlayer player, EncounterQuestProgress progress) {
        if (!progress.writable() || !progress.active()) return;
        if (!progress.pending() && progress.complete(day())) {
            store(player, progress);
            if (!room(player)) player.sendSystemMessage(tr("pending"), false);
        }
        if (progress.pending() && room(player)) {
            EncounterQuestProgress.Kind kind = progress.kind();
            // Items and levels are granted before the progress is cleared and stored.
            player.getInventory().add(new ItemStack(Items.EMERALD, 4));
            player.giveExperienceLevels(kind.levels);
            progress.clear();
            store(player, progress);
            player.getInventory().setChanged();
            player.inventoryMenu.broadcastChanges();
            player.sendSystemMessage(completionMessage(kind), false);
            changed(player);
            if (ClientPreferenceService.questProgressSounds(player))
                player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                        SoundSource.PLAYERS,
                        0.9F * ClientPreferenceService.questProgressSoundVolume(player), 1F);
        }
    }

    /**
     * Builds the chat summary between two gray dividers; its emerald count and level text match
     * the payout in finish.
     */
    static Component completionMessage(EncounterQuestProgress.Kind kind) {
        ChatFormatting gray = ChatFormatting.GRAY;
        MutableComponent divider = Component.literal("------------------------------").withStyle(gray);
        ItemStack reward = new ItemStack(Items.EMERALD, 4);
        return Component.empty()
                .append(divider.copy()).append("\n")
                .append(Texts.completedTitle(tr(kind.key() + ".title"), ChatFormatting.GREEN)).append("\n\n")
                .append(tr(kind.key() + ".done")).append("\n\n")
                .append(Component.translatable("text.village-quest.daily.rewards").withStyle(gray)).append(":\n\n")
                .append("    ").append(reward.getDisplayName()).append(Component.literal(" x4").withStyle(gray)).append("\n")
                .append("    ").append(Component.translatable("screen.village-quest.questmaster.reward.experience",
                        QuestExperienceService.formatBars(kind.levels)).withStyle(ChatFormatting.GREEN)).append("\n")
                .append(divider.copy());
    }

    /**
     * Takes one unit per call and advances by one, stopping at the kind's target. IRON costs one
     * iron ingot. Other deliveries cost two bread when at least two are carried, otherwise three
     * baked potatoes. Example: with one bread and three potatoes, the potatoes are used.
     */
    static boolean collectDelivery(ServerPlayer player, EncounterQuestProgress progress) {
        if (!progress.writable() || !progress.active() || !progress.kind().delivery() || progress.pending() || progress.progress() >= progress.kind().target) return false;
        final Item item;
        final int cost;
        if (progress.kind() == EncounterQuestProgress.Kind.IRON) { item = Items.IRON_INGOT; cost = 1; }
        else if (count(player, Items.BREAD) >= 2) { item = Items.BREAD; cost = 2; }
        else { item = Items.BAKED_POTATO; cost = 3; }
        if (count(player, item) < cost) return false;
        remove(player, item, cost);
        progress.advance(1);
        store(player, progress);
        player.inventoryMenu.broadcastChanges();
        return true;
    }

    private static void tick(MinecraftServer server) {
        // The once-a-second work is keyed to overworld game time, so it runs on ticks where that
        // time is a multiple of 20.
        boolean second = server.overworld().getGameTime() % 20 == 0;
        if (second) {
            // The entries are copied first because close and remove change SESSIONS while it is
            // being walked.
            for (Map.Entry<UUID, Session> entry : List.copyOf(SESSIONS.entrySet())) {
                ServerPlayer player = server.getPlayerList().getPlayer(entry.getKey());
                if (player == null) SESSIONS.remove(entry.getKey());
                else if (valid(player, entry.getValue()) == null) close(player, entry.getValue());
            }
        }
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (!player.isAlive() || player.isSpectator()) continue;
            EncounterQuestProgress progress = progress(player);
            if (!progress.writable() || !progress.active()) continue;
            // Deliveries are checked every tick, so at most one unit is taken per tick. Otherwise
            // a quest already at its target is finished, and once a second the views are refreshed
            // so carried-item counts stay current.
            if (progress.kind().delivery() && !progress.pending()) {
                if (collectDelivery(player, progress)) {
                    finish(player, progress);
                    changed(player);
                } else if (progress.progress() >= progress.kind().target) {
                    finish(player, progress);
                } else if (second) {
                    changed(player);
                }
                continue;
            }
            if (!second) continue;
            // This retries payouts that found no room earlier.
            if (progress.pending()) {
                finish(player, progress);
                continue;
            }
            if (progress.kind() == EncounterQuestProgress.Kind.COMPANY) {
                Entity entity = null;
                // A missing or malformed companion UUID leaves entity null, which resets the
                // sample below.
                try { entity = player.level().getEntity(UUID.fromString(progress.text("companion"))); } catch (IllegalArgumentException ignored) {}
                // 144.0 is twelve blocks squared; a companion that is too far away, wrong, or no
                // longer calm only resets the sample and does not end the quest.
                if (!(entity instanceof AmbientAdventurerEntity npc)
                        || npc.isNightrunner()
                        || !npc.encounterCalm(player)
                        || npc.distanceToSqr(player) > 144.0) {
                    STEPS.remove(player.getUUID());
                    continue;
                }
                // Progress only counts when companion and player have both moved since the last check.
                Step prior = STEPS.put(player.getUUID(), new Step(npc.getUUID(), npc.position(), player.position()));
                if (prior != null
                        && prior.body.equals(npc.getUUID())
                        && prior.npc.distanceToSqr(npc.position()) >= 0.01
                        && prior.player.distanceToSqr(player.position()) >= 0.01
                        && progress.advance(1)) {
                    store(player, progress);
                    finish(player, progress);
                    changed(player);
                }
            }
        }
    }

    /**
     * Counts a torch toward LIGHT only if it is in the quest's dimension, within 32 blocks of the
     * offer origin, actually a torch or wall torch, and within eight blocks of the player,
     * comparing 64 with the squared distance to the block centre.
     */
    public static void placed(ServerLevel world, ServerPlayer player, BlockPos position) {
        EncounterQuestProgress progress = progress(player);
        if (!progress.writable() || progress.kind() != EncounterQuestProgress.Kind.LIGHT || progress.pending()
                || !progress.text("dimension").equals(world.dimension().identifier().toString())
                || position.distSqr(BlockPos.of(progress.number("origin"))) > 32 * 32
                || !torch(world, position)
                || player.distanceToSqr(position.getX() + 0.5, position.getY() + 0.5, position.getZ() + 0.5) > 64) return;
        String prior = progress.text("torch0");
        // The first torch is remembered by its packed position and counts one step.
        if (prior.isEmpty()) {
            progress.text("torch0", Long.toString(position.asLong()));
            progress.advance(1);
            store(player, progress);
            changed(player);
            return;
        }
        final BlockPos previous;
        try { previous = BlockPos.of(Long.parseLong(prior)); } catch (NumberFormatException ignored) { return; }
        // If the remembered torch's chunk is unloaded or the torch is gone, the new torch becomes
        // the reference with no progress.
        if (!world.hasChunkAt(previous) || !torch(world, previous)) {
            progress.text("torch0", Long.toString(position.asLong()));
            store(player, progress);
            return;
        }
        // The second torch must be at least four blocks from the first. Example: a first torch at
        // (0,64,0) and a second at (3,64,0) give distSqr 9 and are ignored; (4,64,0) gives 16 and
        // advances by two.
        if (previous.distSqr(position) < 16) return;
        progress.advance(2);
        store(player, progress);
        finish(player, progress);
        changed(player);
    }

    private static boolean torch(ServerLevel world, BlockPos position) {
        BlockState state = world.getBlockState(position);
        return state.is(Blocks.TORCH) || state.is(Blocks.WALL_TORCH);
    }

    /**
     * Only an active quest that is not pending can be cancelled, so a finished quest waiting for
     * inventory room keeps its reward.
     */
    public static void cancel(ServerPlayer player) {
        EncounterQuestProgress progress = progress(player);
        if (progress.writable() && progress.active() && !progress.pending()) {
            progress.clear();
            store(player, progress);
            STEPS.remove(player.getUUID());
            changed(player);
        }
    }

    /**
     * GREETINGS shows the target X and Z with the village name on a new line, LIGHT shows the
     * origin block, and the other kinds show progress against their target.
     */
    private static Component objective(EncounterQuestProgress.Kind kind, CompoundTag offer, int progress) {
        if (kind == EncounterQuestProgress.Kind.GREETINGS) {
            BlockPos target = BlockPos.of(offer.getLongOr("target", 0));
            return tr(kind.key() + ".objective", target.getX(), target.getZ())
                    .append(Component.literal("\n" + offer.getStringOr("villageName", "")));
        }
        if (kind == EncounterQuestProgress.Kind.LIGHT) {
            BlockPos origin = BlockPos.of(offer.getLongOr("origin", 0));
            return tr(kind.key() + ".objective", origin.getX(), origin.getY(), origin.getZ());
        }
        return tr(kind.key() + ".objective", progress, kind.target);
    }

    /**
     * PROVISIONS and IRON show carried items capped at one payment: two bread, three potatoes, or
     * one ingot. The other kinds reuse objective with the stored progress tag in place of an
     * offer. The fields it reads, such as target and origin, were copied into progress on
     * acceptance.
     */
    public static List<JournalActiveQuest> journal(ServerPlayer player) {
        if (!(player instanceof AttachmentTarget)) return List.of();
        EncounterQuestProgress progress = progress(player);
        if (!progress.writable() || !progress.active()) return List.of();
        EncounterQuestProgress.Kind kind = progress.kind();
        Component objective = kind == EncounterQuestProgress.Kind.PROVISIONS
                ? tr("provisions.collect", Math.min(2, count(player, Items.BREAD)), Math.min(3, count(player, Items.BAKED_POTATO)))
                : kind == EncounterQuestProgress.Kind.IRON
                ? tr("iron.collect", Math.min(1, count(player, Items.IRON_INGOT)))
                : objective(kind, progress.snapshot(), progress.progress());
        return List.of(new JournalActiveQuest(new TrackerEntry("special:encounter", "special",
                tr(kind.key() + ".title"), progress.pending() ? tr("pending") : objective), List.of(
                tr(kind.key() + ".dialogue"), objective,
                kind.delivery() ? tr("automatic") : tr("progress", progress.progress(), kind.target),
                tr(kind.key() + ".rules"), tr("reward", 4, kind.levels),
                tr(progress.pending() ? "pending" : "automatic")), progress.pending() ? -1 : 2));
    }
}

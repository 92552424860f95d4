package de.raldaro.party;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.kingdom.KingdomStoryProgress;
import de.raldaro.network.Payloads;
import de.raldaro.quest.story.StoryArcType;
import de.raldaro.quest.story.StoryQuestService;
import de.raldaro.questmaster.QuestMasterUiService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Quest parties: a leader, its members and the open invitations. The runtime maps are the truth
 * while the server runs; they are loaded from and written to the overworld's saved data at start
 * and stop (and after a personal restart detaches a player).
 */
public final class QuestPartyService {
    /** How long an invitation stays open. */
    private static final long INVITE_MILLIS = 5 * 60 * 1000L;

    /**
     * A member of PARTIES always has at least two members, the leader among them.
     */
    private static final class Party {
        final UUID id;
        UUID leader;
        /**
         * Join order; the earliest remaining member takes over when the leader goes.
         */
        final LinkedHashSet<UUID> members = new LinkedHashSet<>();

        Party(UUID id, UUID leader) {
            this.id = id;
            this.leader = leader;
            // The leader is always a member, so a new party starts with one member until someone
            // joins.
            members.add(leader);
        }
    }

    /**
     * Insertion order keeps the saved list in founding order.
     */
    private static final Map<UUID, Party> PARTIES = new LinkedHashMap<>();
    /**
     * Player to party id; every member of every party in PARTIES has an entry here, and no one
     * else.
     */
    private static final Map<UUID, UUID> MEMBERSHIP = new HashMap<>();
    /** Open invitations by invited player; a player holds at most one. */
    private static final Map<UUID, PartyInvite> INVITES = new HashMap<>();
    /** Last known name of each member, so offline members still show by name. */
    private static final Map<UUID, String> NAMES = new HashMap<>();

    private QuestPartyService() {}

    // ---- lifecycle ----

    public static void loadPersistentState(MinecraftServer server) {
        // Cleared first so a reload never mixes with state from before.
        clearRuntime();
        CompoundTag root = Store.get(server).root;
        for (Tag raw : root.getListOrEmpty("parties")) {
            // Every saved list entry is expected to be a compound.
            CompoundTag tag = (CompoundTag) raw;
            // A missing or malformed id gives null, and the entry is skipped.
            UUID id = uuid(tag.getStringOr("id", ""));
            UUID leader = uuid(tag.getStringOr("leader", ""));
            if (id == null || leader == null) continue;
            Party party = new Party(id, leader);
            for (Tag member : tag.getListOrEmpty("members")) {
                CompoundTag entry = (CompoundTag) member;
                UUID memberId = uuid(entry.getStringOr("id", ""));
                // A player already claimed by an earlier saved party is left out, so each player
                // keeps a single party.
                if (memberId == null || MEMBERSHIP.containsKey(memberId) && !memberId.equals(leader)) continue;
                party.members.add(memberId);
                NAMES.put(memberId, entry.getStringOr("name", ""));
            }
            // The whole party is dropped if its leader already belongs to another one, or if fewer
            // than two members remain.
            if (MEMBERSHIP.containsKey(leader) || party.members.size() < 2) continue;
            PARTIES.put(id, party);
            for (UUID member : party.members) MEMBERSHIP.put(member, id);
        }
        for (Tag raw : root.getListOrEmpty("invites")) {
            CompoundTag tag = (CompoundTag) raw;
            UUID invitee = uuid(tag.getStringOr("invitee", ""));
            UUID partyId = uuid(tag.getStringOr("party", ""));
            UUID inviter = uuid(tag.getStringOr("inviter", ""));
            if (invitee == null || partyId == null || inviter == null) continue;
            // Invitations load even if they have run out; the tick drops them within a second. A
            // missing expiry reads as 0, already run out.
            INVITES.put(invitee, new PartyInvite(partyId, inviter, tag.getLongOr("expires", 0L)));
        }
    }

    public static void persistRuntimeState(MinecraftServer server) {
        ListTag parties = new ListTag();
        for (Party party : PARTIES.values()) {
            CompoundTag tag = new CompoundTag();
            tag.putString("id", party.id.toString());
            tag.putString("leader", party.leader.toString());
            ListTag members = new ListTag();
            for (UUID member : party.members) {
                CompoundTag entry = new CompoundTag();
                entry.putString("id", member.toString());
                entry.putString("name", NAMES.getOrDefault(member, ""));
                members.add(entry);
            }
            tag.put("members", members);
            parties.add(tag);
        }
        ListTag invites = new ListTag();
        INVITES.forEach((invitee, invite) -> {
            CompoundTag tag = new CompoundTag();
            tag.putString("invitee", invitee.toString());
            tag.putString("party", invite.partyId().toString());
            tag.putString("inviter", invite.inviterId().toString());
            tag.putLong("expires", invite.expiresAtMillis());
            invites.add(tag);
        });
        CompoundTag root = new CompoundTag();
        root.put("parties", parties);
        root.put("invites", invites);
        Store store = Store.get(server);
        // The whole saved root is replaced; marking it dirty makes the next save write it.
        store.root = root;
        store.setDirty();
    }

    /** Once a second, drops invitations that ran out or whose party is gone. */
    public static void onServerTick(MinecraftServer server) {
        if (server.overworld().getGameTime() % 20L != 0L || INVITES.isEmpty()) return;
        // Wall-clock millis, so an expiry keeps meaning across server restarts.
        long now = System.currentTimeMillis();
        // Collected first, because removing from INVITES inside its own forEach would break the
        // iteration.
        List<ExpiryTarget> expired = new ArrayList<>();
        INVITES.forEach((invitee, invite) -> {
            // An invitation also lapses when its inviter now belongs to another party.
            if (invite.expiresAtMillis() <= now || !PARTIES.containsKey(invite.partyId())
                    && MEMBERSHIP.containsKey(invite.inviterId())) {
                expired.add(new ExpiryTarget(invite.partyId(), invitee));
            }
        });
        for (ExpiryTarget target : expired) {
            INVITES.remove(target.inviteeId());
            ServerPlayer online = server.getPlayerList().getPlayer(target.inviteeId());
            // Only the invitee's open panel is refreshed; the inviter is not notified.
            if (online != null) QuestMasterUiService.refreshIfOpen(online.level(), online);
        }
    }

    public static void handleJoin(ServerPlayer player) {
        // Updates a stored name only for players already known here; it adds no one new.
        NAMES.computeIfPresent(player.getUUID(), (id, old) -> name(player));
        refreshMembers(player.level().getServer(), player.getUUID());
    }

    /** Membership stays; only the others' open quest master views change (online state). */
    public static void handleDisconnect(ServerPlayer player) {
        refreshMembers(player.level().getServer(), player.getUUID());
    }

    // ---- actions of the quest master's party panel ----

    /** Invites an online player without a party; the inviter's party is founded if needed. */
    public static boolean invite(ServerLevel world, ServerPlayer player, UUID target) {
        UUID actor = player.getUUID();
        ServerPlayer invited = world.getServer().getPlayerList().getPlayer(target);
        Party party = partyOf(actor);
        // The target must be online, someone else and party-less; the actor must have no party or
        // lead it.
        if (invited == null || target.equals(actor) || MEMBERSHIP.containsKey(target)
                || party != null && !party.leader.equals(actor)) return false;
        // A party-less inviter's open invitations share one future party id.
        UUID partyId = party != null ? party.id : INVITES.values().stream()
                .filter(open -> open.inviterId().equals(actor)).map(PartyInvite::partyId)
                .findFirst().orElseGet(UUID::randomUUID);
        NAMES.put(actor, name(player));
        // Replaces any invitation the target held before. Expiry is now plus 300000 ms.
        INVITES.put(target, new PartyInvite(partyId, actor, System.currentTimeMillis() + INVITE_MILLIS));
        invited.sendSystemMessage(Component.translatable("message.village-quest.party.invited", player.getDisplayName()));
        QuestMasterUiService.refreshIfOpen(invited.level(), invited);
        return true;
    }

    /** Joins the party of the inviter whose open invitation the player holds. */
    public static boolean accept(ServerLevel world, ServerPlayer player, UUID inviter) {
        UUID actor = player.getUUID();
        PartyInvite invite = INVITES.get(actor);
        // The invitation must come from this inviter, be unexpired, and find the player still
        // party-less.
        if (invite == null || !invite.inviterId().equals(inviter) || MEMBERSHIP.containsKey(actor)
                || invite.expiresAtMillis() <= System.currentTimeMillis()) return false;
        Party party = PARTIES.get(invite.partyId());
        if (party == null) {
            // The inviter founded no party yet, or left one; only a party-less inviter founds it now.
            if (MEMBERSHIP.containsKey(inviter)) return false;
            // The inviter becomes leader and first member, the accepting player second.
            party = new Party(invite.partyId(), inviter);
            PARTIES.put(party.id, party);
            MEMBERSHIP.put(inviter, party.id);
        }
        INVITES.remove(actor);
        party.members.add(actor);
        MEMBERSHIP.put(actor, party.id);
        NAMES.put(actor, name(player));
        // Keyed by the now-joined player, so every member, the new one included, gets a refresh.
        refreshMembers(world.getServer(), actor);
        return true;
    }

    public static boolean decline(ServerPlayer player, UUID inviter) {
        PartyInvite invite = INVITES.get(player.getUUID());
        if (invite == null || !invite.inviterId().equals(inviter)) return false;
        // The inviter is not notified of a decline.
        INVITES.remove(player.getUUID());
        return true;
    }

    public static boolean leave(ServerLevel world, ServerPlayer player) {
        // The leaving player's own panel is refreshed too.
        return remove(world.getServer(), player.getUUID(), true);
    }

    /** The leader removes another member. */
    public static boolean kick(ServerLevel world, ServerPlayer player, UUID target) {
        Party party = partyOf(player.getUUID());
        if (party == null || !party.leader.equals(player.getUUID()) || target.equals(player.getUUID())
                || !party.members.contains(target)) return false;
        return remove(world.getServer(), target, true);
    }

    // ---- queries ----

    public static boolean inParty(UUID player) {
        return MEMBERSHIP.containsKey(player);
    }

    /** The party panel of the quest master as this player sees it. */
    public static Payloads.QuestMasterPartyData view(ServerLevel world, ServerPlayer player) {
        MinecraftServer server = world.getServer();
        UUID actor = player.getUUID();
        Party party = partyOf(actor);
        List<Payloads.QuestMasterPartyMemberData> members = new ArrayList<>();
        List<Payloads.QuestMasterPartyMemberData> others = new ArrayList<>();
        if (party != null) {
            for (UUID member : party.members) members.add(member(server, member, false));
        }
        PartyInvite invite = INVITES.get(actor);
        // A party-less invitee sees the inviter first, marked as an invitation.
        if (party == null && invite != null) others.add(member(server, invite.inviterId(), true));
        if (party == null || party.leader.equals(actor)) {
            for (ServerPlayer online : server.getPlayerList().getPlayers()) {
                UUID id = online.getUUID();
                // Only online, party-less players other than the viewer and the listed inviter are
                // offered, at most 64 rows.
                if (!id.equals(actor) && !MEMBERSHIP.containsKey(id) && others.size() < 64
                        && (invite == null || !id.equals(invite.inviterId()))) {
                    others.add(member(server, id, false));
                }
            }
        }
        Component status = party != null
                ? Component.translatable("screen.village-quest.questmaster.party.members", party.members.size())
                : invite != null
                ? Component.translatable("screen.village-quest.questmaster.party.invited",
                        member(server, invite.inviterId(), true).name())
                : Component.translatable("screen.village-quest.questmaster.party.none");
        return new Payloads.QuestMasterPartyData(party != null, party != null && party.leader.equals(actor),
                status, members, others);
    }

    /**
     * The players whose story progress a deed of this player counts for: the player first, then
     * each party member running the same arc at the same chapter.
     */
    public static List<UUID> storyProgressMembers(ServerLevel world, UUID player, StoryArcType arc, int chapter) {
        List<UUID> out = new ArrayList<>();
        // The player always comes first, whether or not the arc is active for them.
        out.add(player);
        Party party = partyOf(player);
        if (party == null) return out;
        for (UUID member : party.members) {
            if (!member.equals(player) && StoryQuestService.isActive(world, member, arc)
                    && StoryQuestService.chapterIndex(world, member, arc) == chapter) {
                out.add(member);
            }
        }
        return out;
    }

    /**
     * Binds the player's kingdom story target; while the player's kingdom story runs, the party
     * members at the same chapter are bound to it too (never rebinding a target they chose), so a
     * deed at the target counts for them. Returns the player's own result.
     */
    public static boolean bindKingdomStoryTarget(ServerLevel world, ServerPlayer player, UUID village,
            boolean explicit) {
        QuestState state = QuestState.get(world.getServer());
        PlayerQuestData data = state.getPlayerData(player.getUUID());
        boolean bound = KingdomStoryProgress.bind(data, village, explicit);
        // Members are bound only when the player's own bind succeeded, and always as not explicit.
        if (bound && data.isKingdomStoryActive()) {
            for (UUID member : storyProgressMembers(world, player.getUUID(), StoryArcType.LIVING_KINGDOMS,
                    data.getStoryChapterProgress(KingdomStoryProgress.ARC))) {
                if (!member.equals(player.getUUID())) {
                    KingdomStoryProgress.bind(state.getPlayerData(member), village, false);
                }
            }
        }
        return bound;
    }

    // ---- personal restart ----

    /** Takes the player out of any party and drops every invitation to or from the player. */
    public static void detachForPersonalRestart(ServerLevel world, UUID actor) {
        // The actor's own view is not rebuilt: building it may write the actor's data mid-reset.
        remove(world.getServer(), actor, false);
        // Drops the invitation to the actor; the next line drops those from the actor.
        INVITES.remove(actor);
        INVITES.values().removeIf(invite -> invite.inviterId().equals(actor));
        // Written at once so the detached state is in the saved data.
        persistRuntimeState(world.getServer());
    }

    public static boolean personalRestartDetached(ServerLevel world, UUID actor) {
        // True only when the player has no party, holds no invitation and has sent none.
        return !MEMBERSHIP.containsKey(actor) && !INVITES.containsKey(actor)
                && INVITES.values().stream().noneMatch(invite -> invite.inviterId().equals(actor));
    }

    // ---- internals ----

    private static Party partyOf(UUID player) {
        UUID id = MEMBERSHIP.get(player);
        return id == null ? null : PARTIES.get(id);
    }

    /**
     * Removes a member; the next member leads a leader's party, and a party of one dissolves. The
     * open quest master views of those left, and of the removed member if asked, are refreshed.
     */
    private static boolean remove(MinecraftServer server, UUID member, boolean refreshRemoved) {
        Party party = partyOf(member);
        if (party == null) return false;
        party.members.remove(member);
        MEMBERSHIP.remove(member);
        // Taken before a possible dissolution, so the last remaining member is still refreshed.
        List<UUID> notify = new ArrayList<>(party.members);
        if (refreshRemoved) notify.add(member);
        // Below two members the party dissolves: the remaining member loses its membership, and
        // every open invitation to this party is dropped.
        if (party.members.size() < 2) {
            for (UUID rest : party.members) MEMBERSHIP.remove(rest);
            PARTIES.remove(party.id);
            INVITES.values().removeIf(invite -> invite.partyId().equals(party.id));
        } else if (party.leader.equals(member)) {
            // The removed leader is already out of the set, so this is the earliest remaining
            // joiner.
            party.leader = party.members.iterator().next();
        }
        for (UUID id : notify) {
            ServerPlayer online = server.getPlayerList().getPlayer(id);
            if (online != null) QuestMasterUiService.refreshIfOpen(online.level(), online);
        }
        return true;
    }

    private static void refreshMembers(MinecraftServer server, UUID player) {
        Party party = partyOf(player);
        if (party == null) return;
        for (UUID member : party.members) {
            ServerPlayer online = server.getPlayerList().getPlayer(member);
            if (online != null) QuestMasterUiService.refreshIfOpen(online.level(), online);
        }
    }

    private static Payloads.QuestMasterPartyMemberData member(MinecraftServer server, UUID id, boolean invitation) {
        ServerPlayer online = server.getPlayerList().getPlayer(id);
        // An online player's current name wins over the stored one.
        String name = online != null ? name(online) : NAMES.getOrDefault(id, "");
        return new Payloads.QuestMasterPartyMemberData(id,
                Component.literal(name.isEmpty() ? id.toString().substring(0, 8) : name), online != null, invitation);
    }

    private static String name(ServerPlayer player) {
        return player.getDisplayName().getString();
    }

    private static UUID uuid(String raw) {
        try {
            // A malformed string gives null instead of an exception.
            return UUID.fromString(raw);
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    private static void clearRuntime() {
        PARTIES.clear();
        MEMBERSHIP.clear();
        INVITES.clear();
        NAMES.clear();
    }

    /** The saved form of the parties, in the overworld's data storage. */
    static final class Store extends SavedData {
        /**
         * An absent store starts as an empty compound; the codec maps the saved compound straight
         * to root.
         */
        static final SavedDataType<Store> TYPE = new SavedDataType<>(
                Identifier.withDefaultNamespace("village_quest_parties"),
                Store::new,
                CompoundTag.CODEC.xmap(Store::new, store -> store.root),
                DataFixTypes.LEVEL);

        CompoundTag root;

        Store() {
            this(new CompoundTag());
        }

        Store(CompoundTag root) {
            this.root = root;
        }

        static Store get(MinecraftServer server) {
            // Always the overworld's storage, whichever level the caller is in; created empty on
            // first use.
            return server.overworld().getDataStorage().computeIfAbsent(TYPE);
        }
    }
}

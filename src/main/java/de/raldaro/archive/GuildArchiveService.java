package de.raldaro.archive;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.quest.special.RelicQuestStage;
import de.raldaro.quest.special.ShardRelicQuestStage;

import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * The guild archive: the artifacts a player has earned. Each earned artifact has an archive id,
 * kept in the player's trade-route store; a copy of the artifact is the player's own when its
 * custom data carries that id and the player as owner.
 */
public final class GuildArchiveService {
    /** Custom-data key of the archive id; PersonalResetItems knows it as a mod marker. */
    static final String ARCHIVE_ID = "vq_archive_id";
    /**
     * Custom-data key of the owner's UUID string; a copy counts as owned only when it equals the
     * holder's id.
     */
    static final String OWNER = "vq_archive_owner";
    /** Carried copies are checked this often, so that artifacts handed out plainly get stamped. */
    private static final int SCAN_INTERVAL = 20;
    /**
     * Ticks since the last scan. It is static and outlives a server, so resetTransientState sets
     * it back to zero.
     */
    private static int ticks;

    private GuildArchiveService() {}

    /** The artifacts, each the mod item of the same name in lower case. */
    public enum ArchiveItem {
        STARREACH_RING, MERCHANT_SEAL, SHEPHERD_FLUTE, APIARISTS_SMOKER, SURVEYORS_COMPASS,
        CARAVAN_LEDGER, ROADWARDEN_HORN, WAYFARERS_SIGIL, GUILD_COURIERS_SATCHEL, VILLAGE_CHECK;

        /** Item path and record key, e.g. "starreach_ring". */
        public String key() {
            // Locale.ROOT keeps the key the same whatever the server's default locale, so
            // STARREACH_RING always becomes "starreach_ring".
            return name().toLowerCase(Locale.ROOT);
        }

        boolean matches(ItemStack stack) {
            // An empty stack never matches; otherwise the full registry id must equal
            // "village-quest:" plus the key.
            return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()
                    .equals("village-quest:" + key());
        }
    }

    private static String recordKey(ArchiveItem item) {
        // For example "archive.merchant_seal.id" in the trade-route store.
        return "archive." + item.key() + ".id";
    }

    private static UUID record(PlayerQuestData data, ArchiveItem item) {
        try {
            // An unset or unreadable record does not parse and reads as null, meaning not earned
            // through the archive.
            return UUID.fromString(data.getTradeRouteString(recordKey(item)));
        } catch (IllegalArgumentException absent) {
            return null;
        }
    }

    /**
     * Progress that earned the artifact before the archive kept ids: the completed relic quests
     * and the village check of the Living Kingdoms story.
     */
    private static boolean earnedBefore(PlayerQuestData data, ArchiveItem item) {
        return switch (item) {
            case STARREACH_RING -> data.getShardRelicQuestStage() == ShardRelicQuestStage.COMPLETED;
            case MERCHANT_SEAL -> data.getMerchantSealQuestStage() == RelicQuestStage.COMPLETED;
            case SHEPHERD_FLUTE -> data.getShepherdFluteQuestStage() == RelicQuestStage.COMPLETED;
            case APIARISTS_SMOKER -> data.getApiaristSmokerQuestStage() == RelicQuestStage.COMPLETED;
            case SURVEYORS_COMPASS -> data.getSurveyorCompassQuestStage() == RelicQuestStage.COMPLETED;
            case VILLAGE_CHECK -> data.hasMilestoneFlag("kingdoms.dorfcheck.earned");
            // The remaining artifacts count as earned only through a recorded id.
            default -> false;
        };
    }

    private static PlayerQuestData data(ServerLevel world, ServerPlayer player) {
        return QuestState.get(world.getServer()).getPlayerData(player.getUUID());
    }

    public static boolean eligible(ServerLevel world, ServerPlayer player, ArchiveItem item) {
        if (world == null || player == null || item == null) return false;
        PlayerQuestData data = data(world, player);
        // Either a recorded id or earlier progress makes the player eligible; neither check
        // records anything.
        return record(data, item) != null || earnedBefore(data, item);
    }

    public static boolean isValidOwnedStack(ServerLevel world, ServerPlayer player, ItemStack stack, ArchiveItem item) {
        if (world == null || player == null || stack == null || item == null || !item.matches(stack)) return false;
        UUID id = record(data(world, player), item);
        var tag = stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag();
        // Without a recorded id no copy is valid. A copy stamped for another player, or with an id
        // other than the recorded one, fails too.
        return id != null && id.toString().equals(tag.getStringOr(ARCHIVE_ID, ""))
                && player.getUUID().toString().equals(tag.getStringOr(OWNER, ""));
    }

    public static boolean hasValidInInventory(ServerLevel world, ServerPlayer player, ArchiveItem item) {
        if (player == null) return false;
        Inventory inventory = player.getInventory();
        // Checks every slot of the inventory container, not only the main grid.
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (isValidOwnedStack(world, player, inventory.getItem(slot), item)) return true;
        }
        return false;
    }

    /**
     * Records the artifact as earned (keeping an id already recorded) and returns a copy of the
     * stack stamped with its id and owner. A stack of another item is returned unchanged.
     */
    public static ItemStack issueInitial(ServerLevel world, ServerPlayer player, ArchiveItem item, ItemStack stack) {
        if (world == null || player == null || item == null || stack == null || !item.matches(stack)) return stack;
        QuestState state = QuestState.get(world.getServer());
        PlayerQuestData data = state.getPlayerData(player.getUUID());
        UUID id = record(data, item);
        // The first issue creates the id and later issues reuse it, so every copy of one artifact
        // carries the same id.
        if (id == null) {
            id = UUID.randomUUID();
            data.setTradeRouteString(recordKey(item), id.toString());
            // Marks the state so the new id is saved.
            state.setDirty();
        }
        // Stamps a copy; the caller's stack is left as it was.
        return stamp(stack.copy(), id, player.getUUID());
    }

    private static ItemStack stamp(ItemStack stack, UUID id, UUID owner) {
        // Adds the two keys and keeps any other custom data on the stack.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putString(ARCHIVE_ID, id.toString());
            tag.putString(OWNER, owner.toString());
        });
        return stack;
    }

    /**
     * Stamps the carried copies of the artifact that carry no archive id yet with the player's
     * archive id, recording the artifact as earned first if needed. Creative and spectator players
     * are left alone.
     */
    public static void adoptCarried(ServerLevel world, ServerPlayer player, ArchiveItem item) {
        if (world == null || player == null || player.isCreative() || player.isSpectator()) return;
        Inventory inventory = player.getInventory();
        boolean changed = false;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            ItemStack stack = inventory.getItem(slot);
            // A stack that already has any archive id is skipped, even one stamped for someone
            // else or with an old id, so no copy is ever restamped here.
            if (!item.matches(stack) || stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                    .copyTag().contains(ARCHIVE_ID)) continue;
            // issueInitial records an id when none exists yet, so the first stamped copy also
            // creates the record.
            inventory.setItem(slot, issueInitial(world, player, item, stack));
            changed = true;
        }
        // One change notice after the loop, and none when nothing was stamped.
        if (changed) inventory.setChanged();
    }

    /** Carried artifacts from before the archive kept ids become the player's own. */
    public static void migrateInventoryOnJoin(ServerLevel world, ServerPlayer player) {
        for (ArchiveItem item : ArchiveItem.values()) {
            // Only artifacts the player has a record or earlier progress for are adopted.
            if (eligible(world, player, item)) adoptCarried(world, player, item);
        }
    }

    /** Every second, artifacts the online players earned but carry unstamped get their ids. */
    public static void onServerTick(MinecraftServer server) {
        // Scans on every twentieth call: calls 20, 40, 60 and so on.
        if (++ticks < SCAN_INTERVAL) return;
        ticks = 0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Player data belongs to the server, so the overworld serves for players in any
            // dimension.
            migrateInventoryOnJoin(server.overworld(), player);
        }
    }

    public static void resetTransientState() {
        ticks = 0;
    }
}

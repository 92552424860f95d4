/*
 * Turns a player's earned rewards from VanillaRewardService state into quest master UI entries.
 * entries walks the earned list twice, first counting rewards per category and then emitting one
 * entry per category, in first-seen order. Each entry's id is the first reward's instance prefixed
 * with "bequest:", and owns reverses this by searching the earned list for that instance. title
 * maps a reward's key to a quest definition title and falls back to a generic bequests label.
 * Rewards in the "admin_reward_test" slot are skipped in both passes.
 */
package de.raldaro.questmaster;

import de.raldaro.network.Payloads;
import de.raldaro.pilgrim.PilgrimContractService;
import de.raldaro.pilgrim.PilgrimContractType;
import de.raldaro.quest.daily.DailyQuestGenerator;
import de.raldaro.quest.daily.DailyQuestService;
import de.raldaro.quest.special.FriendsQuestService;
import de.raldaro.quest.story.StoryArcType;
import de.raldaro.quest.story.StoryQuestService;
import de.raldaro.quest.weekly.WeeklyQuestGenerator;
import de.raldaro.quest.weekly.WeeklyQuestService;
import de.raldaro.reward.PlayerRewardState;
import de.raldaro.reward.VanillaRewardService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

final class EarnedQuestRewards {
    static final String PREFIX = "bequest:";
    private EarnedQuestRewards() {}

    /**
     * Null or unprefixed ids return false at once. Otherwise the prefix is stripped and the earned
     * list is searched for an entry whose "instance" string matches. Every earned element is cast
     * to CompoundTag.
     */
    static boolean owns(ServerLevel world, ServerPlayer player, String id) {
        if (id == null || !id.startsWith(PREFIX)) return false;
        String instance = id.substring(PREFIX.length());
        return VanillaRewardService.state(world, player.getUUID()).earned().stream()
                .anyMatch(entry -> ((CompoundTag) entry).getStringOr("instance", "").equals(instance));
    }

    static List<Payloads.QuestMasterEntryData> entries(ServerLevel world, ServerPlayer player) {
        List<Payloads.QuestMasterEntryData> out = new ArrayList<>();
        PlayerRewardState state = VanillaRewardService.state(world, player.getUUID());
        // A LinkedHashMap keeps categories in the order they first appear. For example, slots
        // daily, bonus and weekly give daily=2 and weekly=1.
        LinkedHashMap<String, Integer> bucketCounts = new LinkedHashMap<>();
        for (Tag raw : state.earned()) {
            CompoundTag e = (CompoundTag) raw;
            String slot = e.getStringOr("slot", "");
            if (slot.equals("admin_reward_test")) continue;
            String bucket = category(slot);
            bucketCounts.merge(bucket, 1, Integer::sum);
        }

        // one entry per category; its title is specific only when the category holds a single reward
        HashSet<String> rendered = new HashSet<>();
        for (Tag raw : state.earned()) {
            CompoundTag e = (CompoundTag) raw;
            String slot = e.getStringOr("slot", "");
            if (slot.equals("admin_reward_test")) continue;
            String bucket = category(slot);
            // add returns false for a category already seen. As a result, only the first reward of
            // each category produces an entry, and its instance becomes the id.
            if (!rendered.add(bucket)) continue;
            // The lookup always finds the bucket, because both passes use the same filter and
            // category mapping. With daily=2 the title stays generic, while weekly=1 uses
            // title(e).
            int count = bucketCounts.get(bucket);
            MutableComponent title = Component.translatable("reward.village-quest.bequests");
            out.add(new Payloads.QuestMasterEntryData(PREFIX + e.getStringOr("instance", ""), bucket,
                    count > 1 ? title : title(e), title, Component.translatable("reward.village-quest.ready_count", count), false,
                    Component.empty(), List.of(), List.of(), List.of(Component.translatable("reward.village-quest.collect_later")),
                    QuestMasterUiService.COLLECT, Component.translatable("reward.village-quest.collect"), state.writable(),
                    0, Component.empty(), false, false));
        }
        // List.copyOf hands back an unmodifiable list.
        return List.copyOf(out);
    }

    /**
     * Daily and bonus merge into one category. Any other slot, including a missing one read as "",
     * lands in "special".
     */
    private static String category(String slot) {
        return switch (slot) {
            case "daily", "bonus" -> "daily";
            case "weekly" -> "weekly";
            case "story" -> "story";
            default -> "special";
        };
    }

    private static Component title(CompoundTag e) {
        String key = e.getStringOr("key", "");
        if (key.equals("friends:lutte")) return FriendsQuestService.tr("lutte.3.title");
        if (key.equals("concord")) return Component.translatable("reward.village-quest.source_concord");
        try {
            if (key.equals("intro") || key.startsWith("daily:")) {
                // For "intro", the daily type name is the identity text before its first colon.
                // For "daily:X", the six-character prefix is dropped, leaving X.
                String daily = key.equals("intro") ? e.getStringOr("identity", "").split(":")[0] : key.substring(6);
                // valueOf throws IllegalArgumentException on an unknown name, which the catch
                // turns into the fallback label. A null definition also falls through to that
                // label.
                var definition = DailyQuestGenerator.definition(DailyQuestService.DailyQuestType.valueOf(daily));
                if (definition != null) return definition.title();
            } else if (key.startsWith("weekly:")) {
                // The name after "weekly:" is used exactly as stored, while the story and pilgrim
                // names below are upper-cased first.
                var definition = WeeklyQuestGenerator.definition(WeeklyQuestService.WeeklyQuestType.valueOf(key.substring(7)));
                if (definition != null) return definition.title();
            } else if (key.startsWith("story:")) {
                // Locale.ROOT keeps upper-casing independent of the default locale, so "story:abc"
                // looks up ABC.
                return StoryQuestService.definition(StoryArcType.valueOf(key.substring(6).toUpperCase(Locale.ROOT))).title();
            } else if (key.startsWith("pilgrim:")) {
                return PilgrimContractService.title(PilgrimContractType.valueOf(key.substring(8).toUpperCase(Locale.ROOT)));
            }
        }
        catch (IllegalArgumentException ignored) {}
        // This reuses the same label given to grouped entries.
        return Component.translatable("reward.village-quest.bequests");
    }
}

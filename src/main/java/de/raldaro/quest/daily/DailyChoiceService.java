/*
 * Builds, saves and accepts a player's three daily quest offers for the current calendar day.
 * offers() returns nothing while the player has an active daily, has already been rewarded today,
 * or is in the first-daily flow. Otherwise it reuses today's saved set or builds a new one. A new
 * set holds the previewed quest with the player's own target profile, plus two other non-combat
 * types with seeded profiles. The set is stored as one semicolon string, which decode() accepts
 * only for today with three distinct types. accept() matches an entry id against the current set
 * before handing it to DailyQuestService.
 */
package de.raldaro.quest.daily;

import de.raldaro.data.QuestState;
import de.raldaro.quest.repeatable.RepeatableTargetProfile;
import de.raldaro.util.QuestCalendarService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class DailyChoiceService {
    public static final String PREFIX = "daily_choice_";
    private static final String SAVED = "daily.offers.v1";
    public record Offer(long day, String revision,
            DailyQuestService.DailyQuestType type, RepeatableTargetProfile profile) {
        public String entryId() {
            // The id includes the set's revision, so ids from an older set with another revision
            // stop matching in accept().
            return PREFIX + day + "_" + revision + "_" + type.name();
        }
    }

    private DailyChoiceService() {
    }

    public static List<Offer> offers(ServerLevel world, UUID playerId) {
        if (world == null || playerId == null) {
            return List.of();
        }
        var state = QuestState.get(world.getServer());
        var data = state.getPlayerData(playerId);
        long day = QuestCalendarService.currentDay();
        if (data.hasActiveDailySlot()
                || data.getLastRewardDay() == day
                || FirstDailyChoiceService.canChoose(data)
                || FirstDailyChoiceService.isActive(data)) {
            return List.of();
        }
        List<Offer> saved = decode(data.getTradeRouteString(SAVED), day);
        // Reusing the saved set keeps the offers the same when the player opens them several times
        // in one day.
        if (saved.size() == 3) {
            return saved;
        }
        var first = DailyQuestService.previewQuestChoice(world, playerId);
        String revision = UUID.randomUUID().toString();
        var result = new ArrayList<Offer>();
        result.add(new Offer(day, revision, first, data.getDailyTargetProfile()));
        var candidates = new ArrayList<>(List.of(DailyQuestService.DailyQuestType.values()));
        candidates.removeIf(type -> type == first
                || type.category() == DailyQuestService.DailyQuestCategory.COMBAT);
        // The seed mixes both halves of the player UUID with the day, so the shuffle and profiles
        // repeat for the same player and day. The code assumes at least two candidates are left
        // after the removals.
        var random = new Random(playerId.getMostSignificantBits()
                ^ playerId.getLeastSignificantBits() ^ day);
        Collections.shuffle(candidates, random);
        for (int i = 0; i < 2; i++) {
            result.add(new Offer(day, revision, candidates.get(i),
                    RepeatableTargetProfile.byId(random.nextInt(3))));
        }
        // The stored form is day;revision;TYPE:PROFILE three times, which gives the five fields
        // decode() checks for.
        data.setTradeRouteString(SAVED, day + ";" + revision + ";" + result.stream()
                .map(e -> e.type().name() + ":" + e.profile().name())
                .collect(java.util.stream.Collectors.joining(";")));
        state.setDirty();
        return List.copyOf(result);
    }

    private static List<Offer> decode(String raw, long day) {
        if (raw == null || raw.isEmpty()) return List.of();
        try {
            String[] fields = raw.split(";", -1);
            // A limit of -1 keeps trailing empty fields, so a cut-off save fails the five-field
            // count.
            if (fields.length != 5 || Long.parseLong(fields[0]) != day) return List.of();
            // This parses the revision only to validate it. NumberFormatException and the enum
            // valueOf failures are both IllegalArgumentException, so the one catch rejects a bad
            // day, revision or name.
            UUID.fromString(fields[1]);
            var result = new ArrayList<Offer>();
            for (int i = 2; i < fields.length; i++) {
                String[] pair = fields[i].split(":", -1);
                if (pair.length != 2) return List.of();
                result.add(new Offer(day, fields[1],
                        DailyQuestService.DailyQuestType.valueOf(pair[0]),
                        RepeatableTargetProfile.valueOf(pair[1])));
            }
            // A set with a repeated type is thrown away, which makes offers() build a fresh one.
            return result.stream().map(Offer::type).distinct().count() == 3
                    ? List.copyOf(result) : List.of();
        } catch (IllegalArgumentException malformedSave) {
            return List.of();
        }
    }

    public static boolean accept(ServerLevel world, ServerPlayer player, String entryId) {
        if (world == null || player == null || entryId == null) return false;
        var offer = offers(world, player.getUUID()).stream()
                .filter(row -> row.entryId().equals(entryId))
                .findFirst()
                .orElse(null);
        // The offers are re-derived on every call, so an id is accepted only while it is in the
        // set the player is offered right now.
        return offer != null && DailyQuestService.acceptOfferedQuest(world, player, offer);
    }

    public static void invalidateOffers(de.raldaro.data.PlayerQuestData data) {
        // An empty value makes decode() return nothing, so the next offers() call builds and saves
        // a new set.
        data.setTradeRouteString(SAVED, "");
    }
}

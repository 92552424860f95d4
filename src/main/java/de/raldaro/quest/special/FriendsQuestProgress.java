/*
 * Reads and writes one player's Friends quest state through the trade-route integer and string
 * storage of PlayerQuestData, and prefixes every key with "friends.". Each friend has a stage
 * counter and an active flag: accept opens the current stage, and complete closes it and raises
 * the stage toward 3. Lists such as villages and biomes are stored as comma-joined text and read
 * back through values. Day numbers and due ticks are stored as decimal text.
 */
package de.raldaro.quest.special;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.util.QuestCalendar;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

/** Small persisted accessor for the Friends quest orchestration state. */
public final class FriendsQuestProgress {
    private final PlayerQuestData data;

    public FriendsQuestProgress(PlayerQuestData data) {
        this.data = Objects.requireNonNull(data);
    }

    private String key(String suffix) {
        return "friends." + suffix;
    }

    public int number(String suffix) {
        return data.getTradeRouteInt(key(suffix));
    }

    public void number(String suffix, int value) {
        data.setTradeRouteInt(key(suffix), value);
    }

    public String text(String suffix) {
        return data.getTradeRouteString(key(suffix));
    }

    public void text(String suffix, String value) {
        data.setTradeRouteString(key(suffix), value);
    }

    public int stage(String who) {
        return number(who + ".stage");
    }

    public boolean active(String who) {
        return number(who + ".active") == 1;
    }

    public boolean accept(String who, int walk, int sprint, int crouch) {
        // Only stages 0 to 2 can be accepted, because 3 means every chapter is done, and a stage
        // that is already active cannot be accepted again.
        if (stage(who) < 0 || stage(who) >= 3 || active(who)) {
            return false;
        }
        number(who + ".active", 1);
        // Simon's stage 1 counts only movement made after acceptance, so the current walk, sprint
        // and crouch totals are saved as baselines for walking.
        if (who.equals("simon") && stage(who) == 1) {
            number("walk.base", walk);
            number("sprint.base", sprint);
            number("crouch.base", crouch);
        }
        return true;
    }

    public boolean complete(String who) {
        if (!active(who) || stage(who) >= 3) {
            return false;
        }
        number(who + ".active", 0);
        number(who + ".stage", stage(who) + 1);
        return true;
    }

    public int walking(int walk, int sprint, int crouch) {
        // Only gains over the baselines count, and they are summed as longs so the addition cannot
        // overflow an int. For example, walk 5000 over base 1000, plus sprint 2500 over base 2000,
        // plus crouch below its base, gives 4500 cm, which is 45 blocks; the result is capped at
        // 20000.
        long cm = Math.max(0L, (long) walk - number("walk.base"))
                + Math.max(0L, (long) sprint - number("sprint.base"))
                + Math.max(0L, (long) crouch - number("crouch.base"));
        int blocks = (int) Math.min(20000L, cm / 100L);
        // The stored count only rises, so a lower reading never reduces recorded progress.
        if (blocks > number("simon.walk")) {
            number("simon.walk", blocks);
        }
        return number("simon.walk");
    }

    public boolean village(UUID id, String biome) {
        if (!active("simon") || stage("simon") != 2 || id == null || biome == null || biome.isBlank()) {
            return false;
        }
        ArrayList<String> ids = new ArrayList<>(values("simon.villages"));
        LinkedHashSet<String> biomes = new LinkedHashSet<>(values("simon.biomes"));
        // After three villages, another village is accepted only if its biome is new, which still
        // lets the two-biome condition of friendsReady be met.
        if (ids.contains(id.toString()) || friendsReady() || (ids.size() >= 3 && biomes.contains(biome))) {
            return false;
        }
        ids.add(id.toString());
        text("simon.villages", String.join(",", ids));
        biomes.add(biome);
        // Only the first two distinct biomes are kept, in insertion order, because friendsReady
        // needs no more than two.
        text("simon.biomes", String.join(",", biomes.stream().limit(2).toList()));
        return true;
    }

    public List<String> values(String suffix) {
        String raw = text(suffix);
        // The returned list is unmodifiable, so callers copy it before adding entries.
        return raw.isBlank() ? List.of() : List.of(raw.split(","));
    }

    public boolean biome(String biome) {
        if (!active("lutte") || stage("lutte") != 0 || biome == null || biome.isBlank()) {
            return false;
        }
        ArrayList<String> found = new ArrayList<>(values("lutte.biomes"));
        if (found.size() >= 3 || found.contains(biome)) {
            return false;
        }
        found.add(biome);
        text("lutte.biomes", String.join(",", found));
        return true;
    }

    public boolean friendsReady() {
        return values("simon.villages").size() >= 3 && values("simon.biomes").size() >= 2;
    }

    public boolean rollHerbs(String visit, int roll) {
        if (stage("simon") != 3 || visit == null || visit.isBlank() || visit.equals(text("simon.lastVisit"))) {
            return false;
        }
        int separator = visit.lastIndexOf(':');
        // A visit of the form village:day must carry a day later than the last day rolled for that
        // village. For example, with 10 saved, v:12 is accepted and stored, while v:10 is
        // rejected.
        if (separator > 0) {
            String village = visit.substring(0, separator);
            long day;
            try {
                day = Long.parseLong(visit.substring(separator + 1));
            } catch (NumberFormatException invalid) {
                return false;
            }
            long last = -1L;
            try {
                last = Long.parseLong(text("simon.roll." + village));
            } catch (NumberFormatException ignored) {
                // A never-rolled or malformed saved day may be replaced by a valid future day.
            }
            if (day < 0L || day <= last) {
                return false;
            }
            text("simon.roll." + village, Long.toString(day));
        }
        text("simon.lastVisit", visit);
        // The herb flag is set at most once, by a zero roll on any visit other than the finish
        // visit. The method reports whether the flag is set, not whether this particular roll set
        // it.
        if (number("simon.herbs") == 0 && !visit.equals(text("simon.finishVisit")) && roll == 0) {
            number("simon.herbs", 1);
        }
        return number("simon.herbs") == 1;
    }

    public boolean orderReplacement(long now) {
        int count = number("lutte.replacements");
        int generation = number("lutte.generation");
        if (!active("lutte") || stage("lutte") != 1 || !text("lutte.replacementDue").isBlank()
                || now < 0L || count < 0 || count == Integer.MAX_VALUE
                || generation < 1 || generation == Integer.MAX_VALUE) {
            return false;
        }
        // The first two replacements wait two days each and later ones wait fourteen, measured in
        // QuestCalendar day ticks.
        long wait = (count >= 2 ? 14L : 2L) * QuestCalendar.DAY_TICKS;
        if (now > Long.MAX_VALUE - wait) {
            return false;
        }
        number("lutte.replacements", count + 1);
        number("lutte.generation", generation + 1);
        text("lutte.replacementDue", Long.toString(now + wait));
        return true;
    }

    public boolean replacementReady(long now) {
        try {
            long due = Long.parseLong(text("lutte.replacementDue"));
            // A blank, unparsable or negative due value means no replacement is ready.
            return due >= 0L && now >= due;
        } catch (NumberFormatException invalid) {
            return false;
        }
    }
}

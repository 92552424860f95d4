package de.raldaro.kingdom;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.village.VillageLifeState;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

/** Versioned, first-seen memory for neutral kingdom staff greetings. */
final class KingdomStaffDialogue {
    private static final String MEMORY = "kingdoms.staff.familiar";
    private static final String LEGACY = "kingdoms.staff.legacy";
    private KingdomStaffDialogue() {}

    static boolean seen(PlayerQuestData data, UUID person) {
        // An empty stored string splits into a single blank entry, which never equals a UUID.
        return Arrays.asList(data.getTradeRouteString(MEMORY).split(",")).contains(person.toString());
    }

    static boolean remember(PlayerQuestData data, UUID person) {
        // The legacy snapshot is taken before the first change, so it holds the list as it was
        // before this memory was first written.
        boolean adopted = snapshotLegacy(data);
        if (seen(data, person)) return adopted;
        var remembered = new ArrayList<>(Arrays.asList(data.getTradeRouteString(MEMORY).split(",")));
        remembered.removeIf(java.lang.String::isBlank);
        // Newest first; limiting to 16 drops the oldest ids.
        remembered.add(0, person.toString());
        data.setTradeRouteString(MEMORY, java.lang.String.join(",", remembered.stream().limit(16).toList()));
        return true;
    }
    static boolean snapshotLegacy(PlayerQuestData data) {
        // Runs at most once per player: the schema marker switches from 0 to 1 and is never reset
        // here.
        if (data == null || data.getTradeRouteInt(LEGACY + ".schema") != 0) return false;
        data.setTradeRouteString(LEGACY, data.getTradeRouteString(MEMORY));
        data.setTradeRouteInt(LEGACY + ".schema", 1);
        return true;
    }
    static boolean legacySeen(PlayerQuestData data, UUID person) {
        return data != null && data.getTradeRouteInt(LEGACY + ".schema") == 1
                && Arrays.stream(data.getTradeRouteString(LEGACY).split(","))
                .limit(16).anyMatch(person.toString()::equals);
    }

    static java.lang.String key(KingdomPersonRegistry.View person, VillageLifeState.Status status, boolean again) {
        if (person.role() == KingdomPersonRegistry.Role.MARKET_TRADER) {
            throw new IllegalArgumentException("Market greetings have their own travel context");
        }
        java.lang.String role = person.role().name().toLowerCase(Locale.ROOT);
        // A visit overrides village status; only active villages use the again flag and the
        // personality.
        java.lang.String scene = person.visit() != null ? "visiting" : switch (status) {
            case ABANDONED -> "abandoned";
            case RECOVERING -> "recovering";
            case ACTIVE -> (again ? "again." : "hello.") + person.personality();
        };
        return "message.village-quest.kingdom.staff." + role + "." + scene;
    }
}

/*
 * Name pools for caravan and ambient NPCs, plus a compact wire form for generated names. generated
 * turns a known "First Surname" pair into a prefixed token. component parses that token back into
 * a chat component whose surname is translatable, with the plain surname as fallback, and shows
 * any other string as a literal. Guest names come only from a fixed id set.
 */
package de.raldaro.caravan;

import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;

public final class NpcNames {
    private static final String PREFIX = "@vq2:";
    private NpcNames() { }

    public static final List<String> VILLAGE_FEMALE =
            List.of("Mira", "Greta", "Elina", "Maren", "Nora", "Leni", "Juna", "Freya", "Elsbeth", "Ida", "Tessa", "Selma");
    public static final List<String> VILLAGE_MALE =
            List.of("Ruben", "Tomas", "Emrik", "Joren", "Ivo", "Leoric", "Arne", "Milo", "Falk", "Leif", "Konrad", "Alwin");
    public static final List<String> FIRST =
            List.of("Mira", "Elric", "Torren", "Hanna", "Bram", "Cira", "Alda", "Doran", "Esme", "Fenn", "Rowan",
                    "Liora", "Kellan", "Nessa", "Osric", "Tilda", "Marin", "Soren", "Edric", "Anwen", "Beric",
                    "Lyra", "Corin", "Mara", "Greta", "Ivo", "Brynn", "Runa", "Ysolda", "Garrick", "Oren", "Tavin");
    public static final List<String> SURNAMES =
            List.of("Bellweather", "Fenner", "Ashford", "Westmere", "Cartwright", "Wayfarer", "Oakridge",
                    "Fairbrook", "Hearthwick", "Stonewell", "Bracken", "Thornfield", "Riverbend", "Mosswood",
                    "Dunford", "Briarwood", "Ashbrook", "Whitlock", "Meadowcroft", "Vale", "Kestrel", "Brambleford",
                    "Alderwick", "Northfield", "Silverbrook", "Ravenmere", "Dawnridge", "Willowford", "Ironvale",
                    "Redfern", "Mistwood", "Goldfield");
    public static final List<String> GUESTS = List.of("lutren", "siven", "marven", "ravel");
    /**
     * displayName goes through generated, so a profile whose names are in the pools gets a
     * translated surname.
     */
    public record AmbientProfile(String id, String first, String surname, boolean female) {
        public String texture() { return "ambient/" + id; }
        public Component displayName() { return component(generated(first + " " + surname)); }
    }

    public static final List<AmbientProfile> WANDERERS = List.of(
            new AmbientProfile("wanderer_hanno", "Hanno", "Mosswood", false),
            new AmbientProfile("wanderer_bennet", "Bennet", "Fairbrook", false),
            new AmbientProfile("wanderer_alva", "Alva", "Willowford", true));
    public static final List<AmbientProfile> NIGHTRUNNERS = List.of(
            new AmbientProfile("nightrunner_ronan", "Ronan", "Ironvale", false),
            new AmbientProfile("nightrunner_silas", "Silas", "Ravenmere", false),
            new AmbientProfile("nightrunner_enna", "Enna", "Ashford", true));

    /** All wanderer and nightrunner profiles. */
    public static List<AmbientProfile> ambientProfiles() {
        return Stream.concat(WANDERERS.stream(), NIGHTRUNNERS.stream()).toList();
    }

    /**
     * Profile first names count as known, so ambient profiles encode even when their first name
     * isn't in FIRST, for example Hanno.
     */
    private static boolean knownFirst(String first) {
        return FIRST.contains(first)
                || WANDERERS.stream().anyMatch(profile -> profile.first().equals(first))
                || NIGHTRUNNERS.stream().anyMatch(profile -> profile.first().equals(first));
    }
    public static String generated(String literal) {
        String[] parts = literal.split(" ", 2);
        return parts.length == 2 && knownFirst(parts[0]) && SURNAMES.contains(parts[1]) ? PREFIX + parts[0] + ":" + parts[1] : literal;
    }
    public static Component component(String wire) {
        if (wire != null && wire.startsWith(PREFIX)) {
            // Limit -1 keeps trailing empty parts, so a token with extra colons or an empty
            // surname fails the two-part check and falls through to a literal of the whole token.
            String[] parts = wire.substring(PREFIX.length()).split(":", -1);
            if (parts.length == 2 && knownFirst(parts[0]) && SURNAMES.contains(parts[1]))
                return Component.literal(parts[0] + " ").append(Component.translatableWithFallback(
                        "entity.village-quest.npc.surname." + parts[1].toLowerCase(java.util.Locale.ROOT), parts[1]));
        }
        // Null becomes an empty literal.
        return Component.literal(wire == null ? "" : wire);
    }
    /** Guest names are a closed set localized directly from their fixed ids. */
    public static Component guest(String id) {
        if (!GUESTS.contains(id)) throw new IllegalArgumentException("Unknown guest");
        return Component.translatable("entity.village-quest.npc.guest." + id);
    }
}

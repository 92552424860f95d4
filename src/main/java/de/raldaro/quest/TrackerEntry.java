/*
 * An immutable tracker row that checks itself when built, with a binary codec for single rows and
 * for lists of rows. The compact constructor rejects bad ids, unknown categories and null text.
 * checked() limits a list to 32 rows with distinct ids. readList and writeList both pass through
 * checked(), so an oversize or duplicate list fails whether it is being written or read.
 */
package de.raldaro.quest;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

public record TrackerEntry(String id, String category, Component title, Component shortObjective) {

    public static final int MAX_ENTRIES = 32;

    public static final Set<String> CATEGORIES =
            Set.of("daily", "weekly", "story", "special", "pilgrim");

    /**
     * This also runs for every row that read() decodes, so a malformed packet throws
     * IllegalArgumentException rather than yielding a bad entry.
     */
    public TrackerEntry {
        if (!validId(id)
                || !CATEGORIES.contains(category)
                || title == null
                || shortObjective == null) {
            throw new IllegalArgumentException("Invalid tracker entry");
        }
    }

    /**
     * The id must be 1 to 160 characters from [a-z0-9_:-]. It must also be a bare category or
     * start with a category plus a colon. For example, "weekly:ore_run" passes, "Weekly:x" fails
     * the pattern, and "wood:x" fails the prefix check.
     */
    public static boolean validId(String id) {
        return id != null
                && id.length() <= 160
                && id.matches("[a-z0-9_:-]+")
                && (CATEGORIES.contains(id)
                || id.startsWith("daily:")
                || id.startsWith("weekly:")
                || id.startsWith("story:")
                || id.startsWith("special:")
                || id.startsWith("pilgrim:"));
    }

    public static List<TrackerEntry> checked(List<TrackerEntry> entries) {
        // A null list gets the same message as one that is too long.
        if (entries == null || entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Too many tracker entries");
        }
        HashSet<String> identities = new HashSet<>();
        for (TrackerEntry entry : entries) {
            // HashSet.add returns false for an id already seen, so the second row with that id
            // throws here, as does any null row.
            if (entry == null || !identities.add(entry.id())) {
                throw new IllegalArgumentException("Duplicate tracker identity");
            }
        }
        return List.copyOf(entries);
    }

    public static TrackerEntry read(RegistryFriendlyByteBuf buf) {
        // The read order must match write(): id with a cap of 160, category with a cap of 16, then
        // title, then objective.
        return new TrackerEntry(
                buf.readUtf(160), buf.readUtf(16),
                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf),
                ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf));
    }

    public static void write(RegistryFriendlyByteBuf buf, TrackerEntry entry) {
        buf.writeUtf(entry.id(), 160);
        buf.writeUtf(entry.category(), 16);
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, entry.title());
        ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, entry.shortObjective());
    }

    public static List<TrackerEntry> readList(RegistryFriendlyByteBuf buf) {
        int size = buf.readVarInt();
        // The count is checked before any row is decoded, so a huge count never makes the loop
        // run.
        if (size < 0 || size > MAX_ENTRIES) {
            throw new IllegalArgumentException("Too many tracker entries");
        }
        ArrayList<TrackerEntry> entries = new ArrayList<>();
        for (int index = 0; index < size; index++) {
            entries.add(read(buf));
        }
        // Each row is already checked by its constructor; this call adds the duplicate-id check
        // across rows.
        return checked(entries);
    }

    public static void writeList(RegistryFriendlyByteBuf buf, List<TrackerEntry> entries) {
        // The list is checked before the count is written, so a rejected list throws before
        // anything goes into buf.
        entries = checked(entries);
        buf.writeVarInt(entries.size());
        for (TrackerEntry entry : entries) {
            write(buf, entry);
        }
    }
}

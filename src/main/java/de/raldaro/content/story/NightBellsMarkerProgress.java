/*
 * Records up to four marker sectors for each Night Bells chapter in an integer key-value store
 * that is reached only through a reader function and a writer callback. Positions are reduced to
 * 8-by-8-block sectors. Each chapter has two encodings: legacy slots, each holding a single
 * nonzero token, and exact slots, each holding set, x and z values plus a shared format key.
 * Checks for duplicates and for the limit look at both encodings, and merge copies one store's
 * markers into another without duplicating them.
 */
package de.raldaro.content.story;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ObjIntConsumer;
import java.util.function.ToIntFunction;

import net.minecraft.core.BlockPos;

public final class NightBellsMarkerProgress {
    private NightBellsMarkerProgress() {}

    private static String prefix(int chapterIndex) {
        return "night_bells_peaceful_exact_" + chapterIndex + "_";
    }

    /**
     * Lists the format key plus three keys for each of the four exact slots, 13 in total; the
     * legacy keys are not included.
     */
    public static List<String> keys(int chapterIndex) {
        ArrayList<String> keys = new ArrayList<>();
        keys.add(prefix(chapterIndex) + "format");
        for (int slot = 0; slot < 4; slot++) {
            for (String field : List.of("set", "x", "z")) {
                keys.add(prefix(chapterIndex) + slot + "_" + field);
            }
        }
        return List.copyOf(keys);
    }

    private static String legacy(int chapterIndex, int slot) {
        return "night_bells_peaceful_marker_" + chapterIndex + "_" + slot;
    }

    /**
     * Folds a sector into one int as x*31+z, with 0 mapped to 1 so that a stored 0 always means an
     * empty legacy slot; sector (2,3) gives 65.
     */
    private static int token(int sectorX, int sectorZ) {
        int token = ((sectorX * 31) + sectorZ);
        return token == 0 ? 1 : token;
    }

    public static boolean supported(ToIntFunction<String> values, int chapterIndex) {
        int format = values.applyAsInt(prefix(chapterIndex) + "format");
        // Only format 0 or 1 is accepted; any other value makes available() and merge() treat the
        // chapter as closed.
        return format == 0 || format == 1;
    }

    public static boolean isMarkerKey(String key, int chapterIndex) {
        // The trailing underscore in both prefixes keeps chapter 1 keys from matching chapter 10
        // keys.
        return key.startsWith(prefix(chapterIndex)) || key.startsWith("night_bells_peaceful_marker_" + chapterIndex + "_");
    }

    public static void merge(ToIntFunction<String> source, ToIntFunction<String> target,
                             ObjIntConsumer<String> targetWriter, int chapterIndex, int limit) {
        if (!supported(source, chapterIndex) || !supported(target, chapterIndex)) return;
        // The limit is checked against the target again before each legacy slot is copied.
        for (int slot = 0; slot < 4 && count(target, chapterIndex) < limit; slot++) {
            int token = source.applyAsInt(legacy(chapterIndex, slot));
            if (token == 0) continue;
            boolean known = false;
            for (int existing = 0; existing < 4; existing++) {
                String exactPrefix = prefix(chapterIndex) + existing + "_";
                // A source token counts as known if the target already holds it in any legacy
                // slot, or in any set exact slot whose x and z fold to the same token.
                if (target.applyAsInt(legacy(chapterIndex, existing)) == token
                        || target.applyAsInt(exactPrefix + "set") == 1
                        && token(target.applyAsInt(exactPrefix + "x"), target.applyAsInt(exactPrefix + "z")) == token) {
                    known = true;
                }
            }
            if (!known) {
                // New tokens go into the target's first empty legacy slot and are skipped when all
                // four are full.
                for (int legacySlot = 0; legacySlot < 4; legacySlot++) {
                    if (target.applyAsInt(legacy(chapterIndex, legacySlot)) == 0) {
                        targetWriter.accept(legacy(chapterIndex, legacySlot), token);
                        break;
                    }
                }
            }
        }
        // Exact sectors go through record(), which applies the same limit and duplicate checks.
        for (BlockPos anchor : exactSectors(source, chapterIndex)) {
            record(target, targetWriter, chapterIndex, anchor, limit);
        }
    }

    public static int count(ToIntFunction<String> values, int chapterIndex) {
        int count = 0;
        for (int slot = 0; slot < 4; slot++) {
            if (values.applyAsInt(legacy(chapterIndex, slot)) != 0) count++;
            if (values.applyAsInt(prefix(chapterIndex) + slot + "_set") == 1) count++;
        }
        // Both encodings are counted, so up to eight entries are possible, but the total is capped
        // at 4.
        return Math.min(4, count);
    }

    public static boolean available(ToIntFunction<String> values, int chapterIndex, int sectorX, int sectorZ) {
        if (!supported(values, chapterIndex)) return false;
        for (int slot = 0; slot < 4; slot++) {
            // A sector is taken if its token matches a legacy slot or its coordinates match a set
            // exact slot.
            if (values.applyAsInt(legacy(chapterIndex, slot)) == token(sectorX, sectorZ)) return false;
            String key = prefix(chapterIndex) + slot + "_";
            if (values.applyAsInt(key + "set") == 1
                    && values.applyAsInt(key + "x") == sectorX
                    && values.applyAsInt(key + "z") == sectorZ) {
                return false;
            }
        }
        return true;
    }

    public static boolean record(ToIntFunction<String> values, ObjIntConsumer<String> writer,
                                 int chapterIndex, BlockPos anchor, int limit) {
        // floorDiv rounds toward negative infinity, so x = -1 gives sector -1 and x = 15 gives
        // sector 1.
        int sectorX = Math.floorDiv(anchor.getX(), 8);
        int sectorZ = Math.floorDiv(anchor.getZ(), 8);
        if (count(values, chapterIndex) >= limit || !available(values, chapterIndex, sectorX, sectorZ)) return false;
        for (int slot = 0; slot < 4; slot++) {
            String key = prefix(chapterIndex) + slot + "_";
            if (values.applyAsInt(key + "set") == 0) {
                writer.accept(key + "x", sectorX);
                writer.accept(key + "z", sectorZ);
                writer.accept(key + "set", 1);
                // Writing format 1 marks the chapter as using exact slots; the method still
                // returns false when all four exact slots are already set.
                writer.accept(prefix(chapterIndex) + "format", 1);
                return true;
            }
        }
        return false;
    }

    public static List<BlockPos> exactSectors(ToIntFunction<String> values, int chapterIndex) {
        ArrayList<BlockPos> result = new ArrayList<>();
        for (int slot = 0; slot < 4; slot++) {
            String key = prefix(chapterIndex) + slot + "_";
            if (values.applyAsInt(key + "set") == 1) {
                // Rebuilds each sector as its corner block at y=0, so sector (-1,2) becomes
                // (-8,0,16), and passing that back to record() gives the same sector again.
                result.add(new BlockPos(values.applyAsInt(key + "x") * 8, 0, values.applyAsInt(key + "z") * 8));
            }
        }
        return List.copyOf(result);
    }
}

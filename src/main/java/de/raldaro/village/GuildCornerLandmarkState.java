/*
 * Persists the notice post landmarks of guild corners as one list in the overworld's saved data,
 * each tied to a village by dimension string and marker id. GuildCornerPlacementService checks has
 * before it starts a search. It adds a landmark with put after placing a post, and calls remove
 * when the post block at an anchor is replaced, so the village can get a new post. Loading and
 * saving go through TYPE's codec, fromNbt and toNbt.
 */
package de.raldaro.village;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Landmarks of the guild corners, such as the notice post: one a village, in the order placed. */
public final class GuildCornerLandmarkState extends SavedData {
    private static final int SCHEMA = 1;

    public static final SavedDataType<GuildCornerLandmarkState> TYPE = new SavedDataType<>(
            Identifier.withDefaultNamespace("village_quest_guild_corners"),
            GuildCornerLandmarkState::new,
            CompoundTag.CODEC.xmap(GuildCornerLandmarkState::fromNbt, GuildCornerLandmarkState::toNbt),
            DataFixTypes.LEVEL);

    /** Block box a landmark occupies, corners inclusive. */
    public record Footprint(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {}

    /** A village's notice post: the village (its dimension and marker id), the post's anchor, facing and box. */
    public record Landmark(String dimension, String village, BlockPos anchor, Direction facing, Footprint footprint) {}

    private final List<Landmark> landmarks = new ArrayList<>();

    public static GuildCornerLandmarkState get(MinecraftServer server) {
        // The constructor reference in TYPE makes an empty list the first time, and the
        // overworld's storage holds it for every dimension.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Matches on the village, not the position, which is what lets a village count as already
     * served.
     */
    public boolean has(String dimension, String village) {
        return landmarks.stream().anyMatch(landmark -> landmark.dimension().equals(dimension)
                && landmark.village().equals(village));
    }

    public void put(Landmark landmark) {
        // Appends without checking for a landmark of the same village; the placement service
        // places a post only after has returned false through its open check.
        landmarks.add(landmark);
        setDirty();
    }

    /** Forgets the landmark whose post stands at the position. */
    public void remove(String dimension, BlockPos anchor) {
        // Keyed by anchor rather than village, because onBlockReplaced has the position but no
        // village id.
        if (landmarks.removeIf(landmark -> landmark.dimension().equals(dimension) && landmark.anchor().equals(anchor)))
            setDirty();
    }

    static GuildCornerLandmarkState fromNbt(CompoundTag root) {
        GuildCornerLandmarkState state = new GuildCornerLandmarkState();
        for (Tag element : root.getListOrEmpty("landmarks")) {
            if (!(element instanceof CompoundTag entry)) continue;
            CompoundTag box = entry.getCompoundOrEmpty("footprint");
            state.landmarks.add(new Landmark(entry.getStringOr("dimension", ""), entry.getStringOr("village", ""),
                    new BlockPos(entry.getIntOr("x", 0), entry.getIntOr("y", 0), entry.getIntOr("z", 0)),
                    Direction.valueOf(entry.getStringOr("facing", "NORTH")), new Footprint(box.getIntOr("minX", 0),
                    box.getIntOr("minY", 0), box.getIntOr("minZ", 0), box.getIntOr("maxX", 0),
                    box.getIntOr("maxY", 0), box.getIntOr("maxZ", 0))));
        }
        return state;
    }

    static CompoundTag toNbt(GuildCornerLandmarkState state) {
        CompoundTag root = new CompoundTag();
        root.putInt("schemaVersion", SCHEMA);
        ListTag entries = new ListTag();
        for (Landmark landmark : state.landmarks) {
            CompoundTag entry = new CompoundTag();
            entry.putString("dimension", landmark.dimension());
            entry.putString("village", landmark.village());
            entry.putInt("x", landmark.anchor().getX());
            entry.putInt("y", landmark.anchor().getY());
            entry.putInt("z", landmark.anchor().getZ());
            entry.putString("facing", landmark.facing().name());
            CompoundTag box = new CompoundTag();
            box.putInt("minX", landmark.footprint().minX());
            box.putInt("minY", landmark.footprint().minY());
            box.putInt("minZ", landmark.footprint().minZ());
            box.putInt("maxX", landmark.footprint().maxX());
            box.putInt("maxY", landmark.footprint().maxY());
            box.putInt("maxZ", landmark.footprint().maxZ());
            // The box is nested under footprint, matching the getCompoundOrEmpty read in fromNbt.
            entry.put("footprint", box);
            entries.add(entry);
        }
        root.put("landmarks", entries);
        return root;
    }
}

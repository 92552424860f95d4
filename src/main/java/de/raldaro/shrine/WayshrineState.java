/*
 * Persists every wayshrine in one list held in the overworld's saved data, so shrines of all
 * dimensions share it and are told apart by their dimension string. Lookups scan the list in
 * placement order. put always marks the state dirty, while remove does so only when something
 * matched. TYPE's codec runs fromNbt on load and toNbt on save.
 */
package de.raldaro.shrine;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** Every placed wayshrine, in the order placed: its dimension, position, owner and name. */
public final class WayshrineState extends SavedData {
    private static final int SCHEMA = 1;

    /**
     * withDefaultNamespace puts the id under the minecraft namespace; the constructor reference
     * gives an empty state when nothing is saved yet.
     */
    public static final SavedDataType<WayshrineState> TYPE = new SavedDataType<>(
            Identifier.withDefaultNamespace("village_quest_wayshrines"),
            WayshrineState::new,
            CompoundTag.CODEC.xmap(WayshrineState::fromNbt, WayshrineState::toNbt),
            DataFixTypes.LEVEL);

    /** A wayshrine; its name is blank until its owner renames it, and then reads as the block's name. */
    public record Shrine(String dimension, BlockPos pos, UUID owner, String name) {
        public Component displayName() {
            // isBlank also treats whitespace-only names as unnamed, so a name of spaces shows the
            // block's name.
            return name.isBlank() ? Component.translatable("block.village-quest.guild_wayshrine") : Component.literal(name);
        }
    }

    private final List<Shrine> shrines = new ArrayList<>();

    public static WayshrineState get(MinecraftServer server) {
        // Always read from the overworld's storage, whichever dimension asks.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    public Optional<Shrine> at(String dimension, BlockPos pos) {
        return shrines.stream().filter(shrine -> shrine.dimension().equals(dimension) && shrine.pos().equals(pos))
                .findFirst();
    }

    /** The owner's shrines in the dimension but the one at the position, in the order placed. */
    public List<Shrine> owned(UUID owner, String dimension, BlockPos except) {
        // Dimension must match too, so the owner's shrines elsewhere never appear; the list from
        // toList cannot be modified.
        return shrines.stream().filter(shrine -> shrine.owner().equals(owner) && shrine.dimension().equals(dimension)
                && !shrine.pos().equals(except)).toList();
    }

    /** Replaces the shrine at the same place, keeping its place in the order, or adds it last. */
    public void put(Shrine shrine) {
        Optional<Shrine> old = at(shrine.dimension(), shrine.pos());
        // indexOf finds the old record by value equality, so the new shrine takes its index and
        // the rest keep their order.
        if (old.isPresent()) shrines.set(shrines.indexOf(old.get()), shrine);
        else shrines.add(shrine);
        setDirty();
    }

    public void remove(String dimension, BlockPos pos) {
        // Removes every entry at that place, and marks the state dirty only if one was there.
        if (shrines.removeIf(shrine -> shrine.dimension().equals(dimension) && shrine.pos().equals(pos))) setDirty();
    }

    static WayshrineState fromNbt(CompoundTag root) {
        WayshrineState state = new WayshrineState();
        for (Tag element : root.getListOrEmpty("shrines")) {
            // Entries that are not compounds are skipped; a missing dimension or name reads as an
            // empty string and missing coordinates as 0.
            if (!(element instanceof CompoundTag entry)) continue;
            state.shrines.add(new Shrine(entry.getStringOr("dimension", ""), new BlockPos(entry.getIntOr("x", 0),
                    entry.getIntOr("y", 0), entry.getIntOr("z", 0)), UUID.fromString(entry.getStringOr("owner", "")),
                    entry.getStringOr("name", "")));
        }
        return state;
    }

    static CompoundTag toNbt(WayshrineState state) {
        CompoundTag root = new CompoundTag();
        root.putInt("schemaVersion", SCHEMA);
        ListTag entries = new ListTag();
        for (Shrine shrine : state.shrines) {
            CompoundTag entry = new CompoundTag();
            entry.putString("dimension", shrine.dimension());
            entry.putInt("x", shrine.pos().getX());
            entry.putInt("y", shrine.pos().getY());
            entry.putInt("z", shrine.pos().getZ());
            entry.putString("owner", shrine.owner().toString());
            entry.putString("name", shrine.name());
            entries.add(entry);
        }
        root.put("shrines", entries);
        return root;
    }
}

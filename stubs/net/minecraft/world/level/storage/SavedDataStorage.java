// Stand-in for the game's saved data store (net.minecraft.world.level.storage.SavedDataStorage): documents cached by id, read from and written to <world>/data.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.SharedConstants;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/** One file per document: {@code <data folder>/<namespace>/<path>.dat}, compressed NBT {"data": ..., "DataVersion": n}. */
public class SavedDataStorage {
    private final Map<Identifier, Entry<?>> cache = new LinkedHashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    private record Entry<T extends SavedData>(SavedDataType<T> type, T value) {
    }

    public SavedDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    /** The cached document, else the one on disk, else a fresh one from the type's constructor. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        Entry<?> cached = cache.get(type.id());
        if (cached != null) {
            return (T) cached.value();
        }
        T value = readSavedData(type);
        if (value == null) {
            value = type.constructor().get();
        }
        cache.put(type.id(), new Entry<>(type, value));
        return value;
    }

    private <T extends SavedData> T readSavedData(SavedDataType<T> type) {
        Path file = getDataFile(type.id());
        if (!Files.exists(file)) {
            return null;
        }
        try {
            CompoundTag root = readTagFromDisk(file, type.dataFixType(),
                    SharedConstants.getCurrentVersion().dataVersion().version());
            Tag data = root.get("data");
            return type.codec().parse(RegistryOps.create(NbtOps.INSTANCE, registries), data).getOrThrow();
        } catch (IOException failed) {
            throw new UncheckedIOException("Cannot read saved data " + file, failed);
        }
    }

    private Path getDataFile(Identifier id) {
        return dataFolder.resolve(id.getNamespace()).resolve(id.getPath() + ".dat");
    }

    /** Reads one document file as it is on disk; the host's data needs no fixing between versions. */
    public CompoundTag readTagFromDisk(Path file, DataFixTypes type, int version) throws IOException {
        return NbtIo.readCompressed(file);
    }

    /** Writes every dirty document and returns once all are on disk. */
    public void saveAndJoin() {
        for (Entry<?> entry : cache.values()) {
            if (entry.value().isDirty()) {
                write(entry);
            }
        }
    }

    private <T extends SavedData> void write(Entry<T> entry) {
        Path file = getDataFile(entry.type().id());
        Tag data = entry.type().codec().encodeStart(RegistryOps.create(NbtOps.INSTANCE, registries), entry.value())
                .getOrThrow();
        CompoundTag root = new CompoundTag();
        root.put("data", data);
        root.putInt("DataVersion", SharedConstants.getCurrentVersion().dataVersion().version());
        try {
            Files.createDirectories(file.getParent());
            NbtIo.writeCompressed(root, file);
        } catch (IOException failed) {
            throw new UncheckedIOException("Cannot write saved data " + file, failed);
        }
        entry.value().setDirty(false);
    }
}

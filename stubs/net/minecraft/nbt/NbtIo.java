// Stand-in for the game's NBT file I/O (net.minecraft.nbt.NbtIo): the standard binary NBT format, optionally gzip-compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private static final int MAX_DEPTH = 512;

    private NbtIo() {}

    /** Writes a gzip-compressed named root compound (name ""). */
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream out = new GZIPOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
            DataOutputStream data = new DataOutputStream(out);
            writeAnyTag(tag, data);
            data.flush();
        }
    }

    public static CompoundTag readCompressed(Path file) throws IOException {
        try (InputStream in = new GZIPInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            return compound(readAnyTag(new DataInputStream(in)));
        }
    }

    /** Writes an uncompressed named root compound (name ""). */
    public static void write(CompoundTag tag, Path file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(file)))) {
            writeAnyTag(tag, out);
        }
    }

    /** Reads an uncompressed root compound, or null when the file does not exist. */
    public static CompoundTag read(Path file) throws IOException {
        if (!Files.exists(file)) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(Files.newInputStream(file)))) {
            return compound(readAnyTag(in));
        }
    }

    private static CompoundTag compound(Tag tag) throws IOException {
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        throw new IOException("Root tag must be a named compound tag");
    }

    /** Type byte, empty name (unless END), payload. */
    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) {
            out.writeUTF("");
            writePayload(tag, out);
        }
    }

    public static Tag readAnyTag(DataInput in) throws IOException {
        byte type = in.readByte();
        if (type == Tag.TAG_END) {
            return EndTag.INSTANCE;
        }
        in.readUTF();
        // No NbtAccounter is taken or charged here, unlike the game's reader, so only the depth
        // limit of 512 bounds what is read, not total bytes.
        return readPayload(type, in, 0);
    }

    private static void writePayload(Tag tag, DataOutput out) throws IOException {
        if (tag instanceof ByteTag t) {
            out.writeByte(t.value());
        } else if (tag instanceof ShortTag t) {
            out.writeShort(t.value());
        } else if (tag instanceof IntTag t) {
            out.writeInt(t.value());
        } else if (tag instanceof LongTag t) {
            out.writeLong(t.value());
        } else if (tag instanceof FloatTag t) {
            out.writeFloat(t.value());
        } else if (tag instanceof DoubleTag t) {
            out.writeDouble(t.value());
        } else if (tag instanceof ByteArrayTag t) {
            out.writeInt(t.size());
            out.write(t.getAsArray());
        } else if (tag instanceof StringTag t) {
            out.writeUTF(t.value());
        } else if (tag instanceof ListTag t) {
            writeList(t, out);
        } else if (tag instanceof CompoundTag t) {
            for (Map.Entry<String, Tag> entry : t.entrySet()) {
                out.writeByte(entry.getValue().getId());
                out.writeUTF(entry.getKey());
                writePayload(entry.getValue(), out);
            }
            out.writeByte(Tag.TAG_END);
        } else if (tag instanceof IntArrayTag t) {
            out.writeInt(t.size());
            for (int v : t.getAsArray()) {
                out.writeInt(v);
            }
        } else if (tag instanceof LongArrayTag t) {
            out.writeInt(t.size());
            for (long v : t.getAsArray()) {
                out.writeLong(v);
            }
        } else if (!(tag instanceof EndTag)) {
            throw new IOException("Unknown tag " + tag);
        }
    }

    /** Lists of one element type are written as such; mixed lists wrap each element in a compound under "" as the game does. */
    private static void writeList(ListTag list, DataOutput out) throws IOException {
        byte type = list.isEmpty() ? Tag.TAG_END : list.get(0).getId();
        boolean mixed = false;
        for (Tag element : list) {
            mixed |= element.getId() != type;
        }
        if (mixed) {
            type = Tag.TAG_COMPOUND;
        }
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag element : list) {
            if (mixed && !(element instanceof CompoundTag c && !isWrapper(c))) {
                CompoundTag wrapper = new CompoundTag();
                wrapper.put("", element);
                writePayload(wrapper, out);
            } else {
                writePayload(element, out);
            }
        }
    }

    private static boolean isWrapper(CompoundTag tag) {
        return tag.size() == 1 && tag.contains("");
    }

    private static Tag readPayload(byte type, DataInput in, int depth) throws IOException {
        if (depth > MAX_DEPTH) {
            throw new IOException("Tried to read NBT tag with too high complexity, depth > " + MAX_DEPTH);
        }
        switch (type) {
            case Tag.TAG_END:
                return EndTag.INSTANCE;
            case Tag.TAG_BYTE:
                return ByteTag.valueOf(in.readByte());
            case Tag.TAG_SHORT:
                return ShortTag.valueOf(in.readShort());
            case Tag.TAG_INT:
                return IntTag.valueOf(in.readInt());
            case Tag.TAG_LONG:
                return LongTag.valueOf(in.readLong());
            case Tag.TAG_FLOAT:
                return FloatTag.valueOf(in.readFloat());
            case Tag.TAG_DOUBLE:
                return DoubleTag.valueOf(in.readDouble());
            case Tag.TAG_BYTE_ARRAY: {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                return new ByteArrayTag(bytes);
            }
            case Tag.TAG_STRING:
                return StringTag.valueOf(in.readUTF());
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    Tag element = readPayload(elementType, in, depth + 1);
                    list.add(element instanceof CompoundTag c && isWrapper(c) ? c.get("") : element);
                }
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag compound = new CompoundTag();
                for (byte childType = in.readByte(); childType != Tag.TAG_END; childType = in.readByte()) {
                    String key = in.readUTF();
                    compound.put(key, readPayload(childType, in, depth + 1));
                }
                return compound;
            }
            case Tag.TAG_INT_ARRAY: {
                int[] values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readInt();
                }
                return new IntArrayTag(values);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] values = new long[in.readInt()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = in.readLong();
                }
                return new LongArrayTag(values);
            }
            default:
                throw new IOException("Unknown tag type " + type);
        }
    }
}

// Stand-in for the game's NBT format operations (net.minecraft.nbt.NbtOps).
package net.minecraft.nbt;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

public final class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    private NbtOps() {}

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    /** Keeps the boxed type; other numbers become an int, long or double tag by value. */
    @Override
    public Tag createNumeric(Number value) {
        // Keeps the boxed type, unlike the game's NbtOps, which turns every number into a double
        // tag; here a BigInteger of 5 parses as a long that fits in an int, so it becomes an int
        // tag.
        if (value instanceof Integer i) {
            return IntTag.valueOf(i);
        } else if (value instanceof Long l) {
            return LongTag.valueOf(l);
        } else if (value instanceof Byte b) {
            return ByteTag.valueOf(b);
        } else if (value instanceof Short s) {
            return ShortTag.valueOf(s);
        } else if (value instanceof Float f) {
            return FloatTag.valueOf(f);
        } else if (value instanceof Double d) {
            return DoubleTag.valueOf(d);
        }
        String text = value.toString();
        try {
            long l = Long.parseLong(text);
            return l == (int) l ? IntTag.valueOf((int) l) : LongTag.valueOf(l);
        } catch (NumberFormatException e) {
            return DoubleTag.valueOf(value.doubleValue());
        }
    }

    @Override
    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    @Override
    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    @Override
    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    @Override
    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    @Override
    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        ListTag list = new ListTag();
        values.forEach(list::add);
        return list;
    }

    @Override
    public Tag createByteList(ByteBuffer values) {
        byte[] bytes = new byte[values.remaining()];
        values.duplicate().get(bytes);
        return new ByteArrayTag(bytes);
    }

    @Override
    public Tag createIntList(IntStream values) {
        return new IntArrayTag(values.toArray());
    }

    @Override
    public Tag createLongList(LongStream values) {
        return new LongArrayTag(values.toArray());
    }

    @Override
    public Tag createMap(Map<Tag, Tag> entries) {
        CompoundTag compound = new CompoundTag();
        for (Map.Entry<Tag, Tag> entry : entries.entrySet()) {
            if (!(entry.getKey() instanceof StringTag key)) {
                throw new IllegalArgumentException("Map key is not a string: " + entry.getKey());
            }
            if (entry.getValue() != EndTag.INSTANCE) {
                compound.put(key.value(), entry.getValue());
            }
        }
        return compound;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box())
                : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.byteValue() != 0)
                : DataResult.error(() -> "Not a boolean: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value())
                : DataResult.error(() -> "Not a string: " + input);
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        List<Tag> values = new ArrayList<>();
        if (input instanceof ListTag list) {
            values.addAll(list);
        } else if (input instanceof ByteArrayTag a) {
            for (byte b : a.getAsArray()) {
                values.add(ByteTag.valueOf(b));
            }
        } else if (input instanceof IntArrayTag a) {
            for (int i : a.getAsArray()) {
                values.add(IntTag.valueOf(i));
            }
        } else if (input instanceof LongArrayTag a) {
            for (long l : a.getAsArray()) {
                values.add(LongTag.valueOf(l));
            }
        } else {
            return DataResult.error(() -> "Not a list: " + input);
        }
        return DataResult.success(values.stream());
    }

    @Override
    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag compound)) {
            return DataResult.error(() -> "Not a map: " + input);
        }
        List<Pair<Tag, Tag>> entries = new ArrayList<>();
        for (Map.Entry<String, Tag> entry : compound.entrySet()) {
            entries.add(Pair.of(StringTag.valueOf(entry.getKey()), entry.getValue()));
        }
        return DataResult.success(entries.stream());
    }

    @Override
    public DataResult<Tag> get(Tag input, String key) {
        if (input instanceof CompoundTag compound && compound.get(key) != null) {
            return DataResult.success(compound.get(key));
        }
        return DataResult.error(() -> "No key " + key + " in " + input);
    }

    @Override
    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        if (input instanceof EndTag) {
            return outOps.empty();
        } else if (input instanceof ByteTag b) {
            return outOps.createByte(b.value());
        } else if (input instanceof ShortTag s) {
            return outOps.createShort(s.value());
        } else if (input instanceof IntTag i) {
            return outOps.createInt(i.value());
        } else if (input instanceof LongTag l) {
            return outOps.createLong(l.value());
        } else if (input instanceof FloatTag f) {
            return outOps.createFloat(f.value());
        } else if (input instanceof DoubleTag d) {
            return outOps.createDouble(d.value());
        } else if (input instanceof StringTag s) {
            return outOps.createString(s.value());
        } else if (input instanceof ByteArrayTag a) {
            return outOps.createByteList(ByteBuffer.wrap(a.getAsArray().clone()));
        } else if (input instanceof IntArrayTag a) {
            return outOps.createIntList(IntStream.of(a.getAsArray()));
        } else if (input instanceof LongArrayTag a) {
            return outOps.createLongList(LongStream.of(a.getAsArray()));
        } else if (input instanceof ListTag list) {
            List<U> values = new ArrayList<>();
            for (Tag tag : list) {
                values.add(convertTo(outOps, tag));
            }
            return outOps.createList(values.stream());
        } else if (input instanceof CompoundTag compound) {
            Map<U, U> entries = new java.util.LinkedHashMap<>();
            for (Map.Entry<String, Tag> entry : compound.entrySet()) {
                entries.put(outOps.createString(entry.getKey()), convertTo(outOps, entry.getValue()));
            }
            return outOps.createMap(entries);
        }
        throw new IllegalArgumentException("Unknown tag " + input);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}

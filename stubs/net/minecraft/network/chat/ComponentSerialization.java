// Stand-in for the game's text codecs (net.minecraft.network.chat.ComponentSerialization): a component as a string or a map
// {text | translate, fallback, with, color, click_event, extra}; over the wire as binary NBT.
package net.minecraft.network.chat;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

public final class ComponentSerialization {
    private ComponentSerialization() {}

    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component value) {
            try {
                return DataResult.success(encode(ops, value));
            } catch (IllegalArgumentException e) {
                return DataResult.error(e::getMessage);
            }
        }

        @Override
        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            // Failures from getOrThrow, which throws IllegalStateException, escape this method as
            // exceptions in the stub, where the game's codec returns an error result.
            try {
                return DataResult.success(decode(ops, input));
            } catch (IllegalArgumentException e) {
                return DataResult.error(e::getMessage);
            }
        }
    };

    /**
     * Both codecs here wrap the NBT tag in a length-prefixed byte array and read it with no size
     * limit; the game writes the tag itself and caps what a sender may send through the untrusted
     * codec.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = StreamCodec.of(
            (buffer, value) -> buffer.writeByteArray(toBytes(CODEC.encodeStart(NbtOps.INSTANCE, value).getOrThrow())),
            buffer -> CODEC.parse(NbtOps.INSTANCE, fromBytes(buffer.readByteArray())).getOrThrow());

    /** The same wire form; the game trusts the sender for this one. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;

    private static <T> T encode(DynamicOps<T> ops, Component component) {
        ComponentContents contents = component.getContents();
        Style style = component.getStyle();
        if (contents instanceof PlainTextContents plain && style.isEmpty() && component.getSiblings().isEmpty()) {
            return ops.createString(plain.text());
        }
        Map<T, T> map = new LinkedHashMap<>();
        if (contents instanceof PlainTextContents plain) {
            map.put(ops.createString("text"), ops.createString(plain.text()));
        } else if (contents instanceof TranslatableContents translatable) {
            map.put(ops.createString("translate"), ops.createString(translatable.getKey()));
            if (translatable.getFallback() != null) {
                map.put(ops.createString("fallback"), ops.createString(translatable.getFallback()));
            }
            if (translatable.getArgs().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object arg : translatable.getArgs()) {
                    args.add(encodeArg(ops, arg));
                }
                map.put(ops.createString("with"), ops.createList(args.stream()));
            }
        } else {
            throw new IllegalArgumentException("Unknown contents " + contents);
        }
        // The colour is always written as #RRGGBB here; the game writes a named colour, such as
        // one set from a formatting code, by its name.
        if (style.getColor() != null) {
            map.put(ops.createString("color"), ops.createString(String.format("#%06X", style.getColor())));
        }
        // Only the run_command action is written or read in this stub; the game also handles
        // actions such as open_url, suggest_command and copy_to_clipboard.
        if (style.getClickEvent() instanceof ClickEvent.RunCommand run) {
            Map<T, T> click = new LinkedHashMap<>();
            click.put(ops.createString("action"), ops.createString("run_command"));
            click.put(ops.createString("command"), ops.createString(run.command()));
            map.put(ops.createString("click_event"), ops.createMap(click));
        }
        if (!component.getSiblings().isEmpty()) {
            List<T> extra = new ArrayList<>();
            for (Component sibling : component.getSiblings()) {
                extra.add(encode(ops, sibling));
            }
            map.put(ops.createString("extra"), ops.createList(extra.stream()));
        }
        return ops.createMap(map);
    }

    private static <T> T encodeArg(DynamicOps<T> ops, Object arg) {
        if (arg instanceof Component component) {
            return encode(ops, component);
        } else if (arg instanceof String s) {
            return ops.createString(s);
        } else if (arg instanceof Integer i) {
            return ops.createInt(i);
        } else if (arg instanceof Long l) {
            return ops.createLong(l);
        } else if (arg instanceof Short s) {
            return ops.createShort(s);
        } else if (arg instanceof Byte b) {
            return ops.createByte(b);
        } else if (arg instanceof Float f) {
            return ops.createFloat(f);
        } else if (arg instanceof Double d) {
            return ops.createDouble(d);
        } else if (arg instanceof Boolean b) {
            return ops.createBoolean(b);
        }
        return ops.createString(String.valueOf(arg));
    }

    private static <T> Component decode(DynamicOps<T> ops, T input) {
        Optional<String> text = ops.getStringValue(input).result();
        if (text.isPresent()) {
            return Component.literal(text.get());
        }
        Optional<List<T>> list = ops.getStream(input).result().map(s -> s.toList());
        if (list.isPresent()) {
            if (list.get().isEmpty()) {
                throw new IllegalArgumentException("Empty component list");
            }
            MutableComponent first = decode(ops, list.get().getFirst()).copy();
            for (T rest : list.get().subList(1, list.get().size())) {
                first.append(decode(ops, rest));
            }
            return first;
        }
        Map<String, T> map = new LinkedHashMap<>();
        for (Pair<T, T> entry : ops.getMapValues(input).result()
                .orElseThrow(() -> new IllegalArgumentException("Not a component: " + input)).toList()) {
            map.put(ops.getStringValue(entry.getFirst()).getOrThrow(), entry.getSecond());
        }
        MutableComponent result;
        if (map.containsKey("text")) {
            result = Component.literal(string(ops, map.get("text")));
        } else if (map.containsKey("translate")) {
            String key = string(ops, map.get("translate"));
            String fallback = map.containsKey("fallback") ? string(ops, map.get("fallback")) : null;
            List<Object> args = new ArrayList<>();
            if (map.containsKey("with")) {
                for (T arg : ops.getStream(map.get("with")).getOrThrow().toList()) {
                    args.add(decodeArg(ops, arg));
                }
            }
            result = fallback == null ? Component.translatable(key, args.toArray())
                    : Component.translatableWithFallback(key, fallback, args.toArray());
        } else {
            // Only text and translate contents decode here; the game also reads keybind, score,
            // selector and nbt contents.
            throw new IllegalArgumentException("Component has neither text nor translate: " + input);
        }
        Style style = Style.EMPTY;
        if (map.containsKey("color")) {
            String color = string(ops, map.get("color"));
            // Named colours such as red are rejected here, though the game accepts them.
            if (!color.startsWith("#")) {
                throw new IllegalArgumentException("Unknown colour " + color);
            }
            style = style.withColor(Integer.parseInt(color.substring(1), 16));
        }
        if (map.containsKey("click_event")) {
            T click = map.get("click_event");
            if (!"run_command".equals(string(ops, ops.get(click, "action").getOrThrow()))) {
                throw new IllegalArgumentException("Unknown click action in " + click);
            }
            style = style.withClickEvent(new ClickEvent.RunCommand(string(ops, ops.get(click, "command").getOrThrow())));
        }
        result.setStyle(style);
        if (map.containsKey("extra")) {
            for (T sibling : ops.getStream(map.get("extra")).getOrThrow().toList()) {
                result.append(decode(ops, sibling));
            }
        }
        return result;
    }

    /** Strings and numbers come back as themselves (an int as an Integer); anything else is a component. */
    private static <T> Object decodeArg(DynamicOps<T> ops, T arg) {
        Optional<String> text = ops.getStringValue(arg).result();
        if (text.isPresent()) {
            return text.get();
        }
        Optional<Number> number = ops.getNumberValue(arg).result();
        if (number.isPresent()) {
            Number n = number.get();
            if (n instanceof Integer || n instanceof Long || n instanceof Short || n instanceof Byte
                    || n instanceof Float || n instanceof Double) {
                return n;
            }
            String digits = n.toString();
            try {
                long l = Long.parseLong(digits);
                return l == (int) l ? (Object) (int) l : (Object) l;
            } catch (NumberFormatException e) {
                return n.doubleValue();
            }
        }
        Optional<Boolean> bool = ops.getBooleanValue(arg).result();
        if (bool.isPresent()) {
            return bool.get();
        }
        return decode(ops, arg);
    }

    private static <T> String string(DynamicOps<T> ops, T value) {
        return ops.getStringValue(value).result()
                .orElseThrow(() -> new IllegalArgumentException("Not a string: " + value));
    }

    private static byte[] toBytes(Tag tag) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            NbtIo.writeAnyTag(tag, new DataOutputStream(bytes));
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Tag fromBytes(byte[] bytes) {
        try {
            return NbtIo.readAnyTag(new DataInputStream(new ByteArrayInputStream(bytes)));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}

// Stand-in for the game's item stack (net.minecraft.world.item.ItemStack): an item, a count and component changes over the item's prototype.
package net.minecraft.world.item;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;

/**
 * Holds an item, a count and a map of component changes over the item's prototype. In that map a
 * marker object stands for a prototype component that the stack removes. Lookups check the map
 * first and then fall back to the item's components, while setRaw and remove drop any entry that
 * equals the prototype. The saved-form codecs build stacks through readFields and applyComponents,
 * and both network codecs reuse CODEC.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack();

    /** A non-empty stack: {"id": item, "count": 1..99, "components": patch (when not empty)}. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) {
                return DataResult.error(() -> "Empty ItemStack not allowed");
            }
            Map<T, T> entries = new LinkedHashMap<>();
            entries.put(ops.createString("id"), ops.createString(BuiltInRegistries.ITEM.getKey(stack.item).toString()));
            entries.put(ops.createString("count"), ops.createInt(stack.count));
            DataComponentPatch patch = stack.getComponentsPatch();
            if (!patch.isEmpty()) {
                DataResult<T> components = DataComponentPatch.CODEC.encodeStart(ops, patch);
                if (components.isError()) {
                    return components;
                }
                entries.put(ops.createString("components"), components.getOrThrow());
            }
            return DataResult.success(ops.createMap(entries));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            return readFields(ops, input).flatMap(fields -> {
                if (fields.count() > 99) {
                    return DataResult.error(() -> "Stack count out of range: " + fields.count());
                }
                ItemStack stack = new ItemStack(fields.item(), fields.count());
                stack.applyComponents(fields.components());
                return DataResult.success(stack);
            });
        }
    };

    /** Like CODEC, with the empty stack saved as an empty map. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            return stack.isEmpty() ? DataResult.success(ops.createMap(Map.of())) : CODEC.encodeStart(ops, stack);
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            var entries = ops.getMapValues(input);
            if (entries.isSuccess() && entries.getOrThrow().findAny().isEmpty()) {
                return DataResult.success(EMPTY);
            }
            return CODEC.parse(ops, input);
        }
    };

    /** A non-empty stack, sent as its saved form. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> STREAM_CODEC = StreamCodec.of(
            (buffer, stack) -> {
                // Unlike the game, which writes the item id, the count and a component patch
                // straight to the buffer, this stub sends the NBT bytes of the saved form as one
                // byte array, so the bytes on the wire differ from the game's.
                Tag tag = CODEC.encodeStart(RegistryOps.create(NbtOps.INSTANCE, buffer.registryAccess()), stack)
                        .getOrThrow();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (DataOutputStream out = new DataOutputStream(bytes)) {
                    NbtIo.writeAnyTag(tag, out);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                buffer.writeByteArray(bytes.toByteArray());
            },
            buffer -> {
                Tag tag;
                try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(buffer.readByteArray()))) {
                    tag = NbtIo.readAnyTag(in);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                return CODEC.parse(RegistryOps.create(NbtOps.INSTANCE, buffer.registryAccess()), tag).getOrThrow();
            });

    /** Like STREAM_CODEC, with the empty stack sent as a single flag. */
    public static final StreamCodec<RegistryFriendlyByteBuf, ItemStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buffer, stack) -> {
                // The game writes the count as a var-int here, with zero or less meaning empty.
                // This stub writes a boolean flag instead.
                buffer.writeBoolean(!stack.isEmpty());
                if (!stack.isEmpty()) {
                    STREAM_CODEC.encode(buffer, stack);
                }
            },
            buffer -> buffer.readBoolean() ? STREAM_CODEC.decode(buffer) : EMPTY);

    /** Marks a prototype component removed from this stack. */
    private static final Object REMOVED = new Object();

    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> patch = new LinkedHashMap<>();

    private ItemStack() {
        this.item = null;
        this.count = 0;
    }

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = Objects.requireNonNull(item);
        this.count = count;
    }

    /** The fields shared by the stack and template codecs. */
    record Fields(Item item, int count, DataComponentPatch components) {
    }

    static <T> DataResult<Fields> readFields(DynamicOps<T> ops, T input) {
        Optional<String> text = ops.get(input, "id").flatMap(ops::getStringValue).result();
        Identifier id = text.map(Identifier::tryParse).orElse(null);
        Item item = id == null ? null : BuiltInRegistries.ITEM.get(id).map(holder -> holder.value()).orElse(null);
        if (item == null || item == Items.AIR) {
            return DataResult.error(() -> "Unknown item: " + text.orElse("<missing>"));
        }
        int count = 1;
        DataResult<T> countValue = ops.get(input, "count");
        if (countValue.isSuccess()) {
            Optional<Number> number = ops.getNumberValue(countValue.getOrThrow()).result();
            if (number.isEmpty() || number.get().intValue() < 1) {
                return DataResult.error(() -> "Invalid count in " + input);
            }
            count = number.get().intValue();
        }
        DataComponentPatch components = DataComponentPatch.EMPTY;
        DataResult<T> componentValue = ops.get(input, "components");
        if (componentValue.isSuccess()) {
            DataResult<DataComponentPatch> parsed = DataComponentPatch.CODEC.parse(ops, componentValue.getOrThrow());
            if (parsed.isError()) {
                return DataResult.error(() -> parsed.errorMessage().orElse("Invalid components"));
            }
            components = parsed.getOrThrow();
        }
        return DataResult.success(new Fields(item, count, components));
    }

    void applyComponents(DataComponentPatch changes) {
        for (Map.Entry<DataComponentType<?>, Optional<?>> entry : changes.entrySet()) {
            if (entry.getValue().isPresent()) {
                setRaw(entry.getKey(), entry.getValue().get());
            } else {
                remove(entry.getKey());
            }
        }
    }

    /** The component changes of this stack over its item's prototype. */
    public DataComponentPatch getComponentsPatch() {
        DataComponentPatch.Builder builder = DataComponentPatch.builder();
        for (Map.Entry<DataComponentType<?>, Object> entry : patch.entrySet()) {
            if (entry.getValue() == REMOVED) {
                builder.remove(entry.getKey());
            } else {
                putPatch(builder, entry.getKey(), entry.getValue());
            }
        }
        return builder.build();
    }

    @SuppressWarnings("unchecked")
    private static <T> void putPatch(DataComponentPatch.Builder builder, DataComponentType<T> type, Object value) {
        builder.set(type, (T) value);
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    /** The item, or air for an empty stack. */
    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) {
            this.count = count;
        }
    }

    public void grow(int amount) {
        setCount(count + amount);
    }

    public void shrink(int amount) {
        grow(-amount);
    }

    /** Takes up to {@code amount} off this stack and returns them as a new stack. */
    public ItemStack split(int amount) {
        int taken = Math.min(amount, getCount());
        ItemStack result = copyWithCount(taken);
        shrink(taken);
        return result;
    }

    public ItemStack copy() {
        return copyWithCount(getCount());
    }

    public ItemStack copyWithCount(int newCount) {
        if (isEmpty()) {
            return EMPTY;
        }
        ItemStack copy = new ItemStack(item, newCount);
        copy.patch.putAll(patch);
        return copy;
    }

    /** MAX_STACK_SIZE of the stack's components, 1 when it has none. */
    public int getMaxStackSize() {
        return getOrDefault(DataComponents.MAX_STACK_SIZE, 1);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        if (isEmpty()) {
            return null;
        }
        if (patch.containsKey(type)) {
            Object value = patch.get(type);
            return value == REMOVED ? null : (T) value;
        }
        return item.components().get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return get(type) != null;
    }

    /** Sets a component value (null removes it) and returns the old value. */
    public <T> T set(DataComponentType<T> type, T value) {
        T old = get(type);
        if (value == null) {
            remove(type);
        } else {
            setRaw(type, value);
        }
        return old;
    }

    private void setRaw(DataComponentType<?> type, Object value) {
        if (this == EMPTY) {
            return;
        }
        if (Objects.equals(item.components().get(type), value)) {
            patch.remove(type);
        } else {
            patch.put(type, value);
        }
    }

    /** Removes a component and returns its old value. */
    public <T> T remove(DataComponentType<? extends T> type) {
        T old = get(type);
        if (this != EMPTY) {
            if (item.components().has(type)) {
                patch.put(type, REMOVED);
            } else {
                patch.remove(type);
            }
        }
        return old;
    }

    /** CUSTOM_NAME, else ITEM_NAME, else the item's translated name. */
    public Component getHoverName() {
        Component custom = get(DataComponents.CUSTOM_NAME);
        if (custom != null) {
            return custom;
        }
        Component name = get(DataComponents.ITEM_NAME);
        return name != null ? name : Component.translatable(getItem().getDescriptionId());
    }

    /** The hover name in square brackets, as chat shows a stack (rarity colours are not kept here). */
    public Component getDisplayName() {
        // The game also attaches a hover event that shows the stack; this stub attaches none.
        return Component.empty().append("[").append(getHoverName()).append("]");
    }

    /** Sets the enchantment's level in the ENCHANTMENTS component. */
    public void enchant(net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> enchantment, int level) {
        set(DataComponents.ENCHANTMENTS, getOrDefault(DataComponents.ENCHANTMENTS,
                net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY).with(enchantment, level));
    }

    /** Same item, count and components. */
    public static boolean matches(ItemStack a, ItemStack b) {
        return a == b || a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) {
            return false;
        }
        return a.isEmpty() && b.isEmpty() || a.patch.equals(b.patch);
    }

    /** Pairwise {@link #matches} of two lists of the same size. */
    public static boolean listMatches(List<ItemStack> a, List<ItemStack> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (!matches(a.get(i), b.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}

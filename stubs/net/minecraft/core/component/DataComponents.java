// Stand-in for the game's data component types (net.minecraft.core.component.DataComponents), registered in BuiltInRegistries.DATA_COMPONENT_TYPE.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.Consumable;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.UseRemainder;

public final class DataComponents {
    private DataComponents() {}

    public static final DataComponentType<Component> CUSTOM_NAME = register("custom_name", ComponentSerialization.CODEC);
    public static final DataComponentType<Component> ITEM_NAME = register("item_name", ComponentSerialization.CODEC);
    public static final DataComponentType<Integer> MAX_STACK_SIZE = register("max_stack_size", stackSizeCodec());
    public static final DataComponentType<CustomData> CUSTOM_DATA = register("custom_data", CustomData.CODEC);
    public static final DataComponentType<ItemContainerContents> CONTAINER = register("container", ItemContainerContents.CODEC);
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents", BundleContents.CODEC);
    public static final DataComponentType<BlockItemStateProperties> BLOCK_STATE = register("block_state", BlockItemStateProperties.CODEC);
    /** Not saved by the stand-in (prototype data). */
    public static final DataComponentType<Consumable> CONSUMABLE = register("consumable", null);
    /** Not saved by the stand-in (prototype data). */
    public static final DataComponentType<UseRemainder> USE_REMAINDER = register("use_remainder", null);
    /** Not saved by the stand-in (prototype data). */
    public static final DataComponentType<Holder<BlockTransformer>> BLOCK_TRANSFORMER = register("block_transformer", null);

    /** An int in 1..99, as stack sizes are saved. */
    private static Codec<Integer> stackSizeCodec() {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer value) {
                return DataResult.success(ops.createInt(value));
            }

            @Override
            public <T> DataResult<Integer> parse(DynamicOps<T> ops, T input) {
                return ops.getNumberValue(input).map(Number::intValue).flatMap(value -> value >= 1 && value <= 99
                        ? DataResult.success(value) : DataResult.error(() -> "Stack size out of range: " + value));
            }
        };
    }

    /** Registers a type under minecraft:{@code name}; {@code codec} null for a type that is never saved. */
    private static <T> DataComponentType<T> register(String name, Codec<T> codec) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, Identifier.withDefaultNamespace(name),
                new DataComponentType<>(codec));
    }

    static {
        // Keep last: the blocks and items come after the component types (their prototypes use them).
        try {
            java.lang.invoke.MethodHandles.lookup().ensureInitialized(net.minecraft.world.level.block.Blocks.class);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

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
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.Bees;
import net.minecraft.world.item.component.BlockItemStateProperties;
import net.minecraft.world.item.component.ChargedProjectiles;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.item.component.PotDecorations;
import net.minecraft.world.item.component.SeededContainerLoot;
import net.minecraft.world.item.component.WritableBookContent;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.entity.SignText;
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
    public static final DataComponentType<ItemLore> LORE = register("lore", ItemLore.CODEC);
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS = register("enchantments", ItemEnchantments.CODEC);
    public static final DataComponentType<ItemAttributeModifiers> ATTRIBUTE_MODIFIERS =
            register("attribute_modifiers", ItemAttributeModifiers.CODEC);
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents", PotionContents.CODEC);
    public static final DataComponentType<LodestoneTracker> LODESTONE_TRACKER = register("lodestone_tracker", LodestoneTracker.CODEC);
    /** The chance a composter takes the item. Not saved by the stand-in (prototype data). */
    public static final DataComponentType<Float> COMPOSTABLE = register("compostable", null);
    /** Not saved by the stand-in (prototype data). */
    public static final DataComponentType<ChargedProjectiles> CHARGED_PROJECTILES = register("charged_projectiles", null);
    /** Not saved by the stand-in (prototype data). */
    public static final DataComponentType<SignText> SIGN_TEXT_FRONT = register("sign_text_front", null);
    /** Not saved by the stand-in (prototype data). */
    public static final DataComponentType<SignText> SIGN_TEXT_BACK = register("sign_text_back", null);
    /** Not saved by the stand-in (prototype data). */
    public static final DataComponentType<Bees> BEES = register("bees", null);
    /** Not saved by the stand-in (prototype data). */
    public static final DataComponentType<SeededContainerLoot> CONTAINER_LOOT = register("container_loot", null);
    /** Not saved by the stand-in (prototype data). */
    public static final DataComponentType<PotDecorations> POT_DECORATIONS = register("pot_decorations", null);
    /** Not saved by the stand-in (prototype data). */
    public static final DataComponentType<WritableBookContent> WRITABLE_BOOK_CONTENT = register("writable_book_content", null);
    /** Entity data held as plain NBT. Not saved by the stand-in (prototype data). */
    public static final DataComponentType<CustomData> ENTITY_DATA = register("entity_data", null);
    /** Not saved by the stand-in (prototype data). */
    public static final DataComponentType<CustomData> BUCKET_ENTITY_DATA = register("bucket_entity_data", null);
    /** Block entity data held as plain NBT. Not saved by the stand-in (prototype data). */
    public static final DataComponentType<CustomData> BLOCK_ENTITY_DATA = register("block_entity_data", null);
    /** Not saved by the stand-in (prototype data). */
    public static final DataComponentType<DyeColor> CUSHION_COLOR = register("cushion/color", null);

    /** An int in 1..99, as stack sizes are saved. */
    private static Codec<Integer> stackSizeCodec() {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Integer value) {
                // No range check on encoding here: 0 or 150 encodes fine. The game's 1..99 codec
                // reports an error both ways.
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
            // The game's DataComponents does not load blocks; here, loading any component type
            // also registers every block and item.
            java.lang.invoke.MethodHandles.lookup().ensureInitialized(net.minecraft.world.level.block.Blocks.class);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}

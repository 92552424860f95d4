// Stand-in for the game's item (net.minecraft.world.item.Item): its prototype components, crafting remainder and description key.
package net.minecraft.world.item;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public class Item {
    /** The item that places each block; filled by block items. */
    static final Map<Block, Item> BY_BLOCK = new IdentityHashMap<>();

    private final DataComponentMap components;
    private final Item craftingRemainder;

    public Item(Item.Properties properties) {
        this.components = properties.components.build();
        this.craftingRemainder = properties.craftingRemainder;
    }

    /** The item of a block, or air when it has none. */
    public static Item byBlock(Block block) {
        Item air = Items.AIR;
        return BY_BLOCK.getOrDefault(block, air);
    }

    /** The components every new stack of this item starts with. */
    public DataComponentMap components() {
        return components;
    }

    /** What stays in the crafting grid after this item is used up, or null. */
    public ItemStackTemplate getCraftingRemainder() {
        return craftingRemainder == null ? null : new ItemStackTemplate(craftingRemainder);
    }

    /** "item.<namespace>.<path>" of the registry id. */
    public String getDescriptionId() {
        return descriptionId("item");
    }

    final String descriptionId(String kind) {
        Identifier id = BuiltInRegistries.ITEM.getKey(this);
        return kind + "." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    /** A right-click with the item in the air: nothing by default. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    /** A right-click with the item on a block the block itself had no use for: nothing by default. */
    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    @Override
    public String toString() {
        return String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    /** What an item is made with: its prototype components and crafting remainder. */
    public static class Properties {
        private final DataComponentMap.Builder components = DataComponentMap.builder()
                .set(DataComponents.MAX_STACK_SIZE, 64);
        private Item craftingRemainder;

        public Properties stacksTo(int max) {
            return component(DataComponents.MAX_STACK_SIZE, max);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.set(type, value);
            return this;
        }

        /** Plain: ids come from the registry, so the stand-in keeps nothing. */
        public Properties setId(ResourceKey<Item> id) {
            // The id is ignored here. The game needs it and fails to build the item when it is not
            // set.
            return this;
        }

        /** Plain: block items already read as "block.<namespace>.<path>" here. */
        public Properties useBlockDescriptionPrefix() {
            return this;
        }

        public Properties attributes(net.minecraft.world.item.component.ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }

        public Properties craftRemainder(Item item) {
            craftingRemainder = item;
            return this;
        }
    }
}

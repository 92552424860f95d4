// Stand-in for the game's block (net.minecraft.world.level.block.Block): its states, its item and its loot table key.
package net.minecraft.world.level.block;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootTable;

public class Block {
    private final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private boolean dropsLoot = true;
    private Block dropsLike;

    public Block() {
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create();
        defaultBlockState = stateDefinition.any();
    }

    /** Subclasses add their properties here (called from the constructor). */
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        defaultBlockState = state;
    }

    /** Marks a block that has no loot table (air, fire, portals...). */
    Block noLootTable() {
        dropsLoot = false;
        return this;
    }

    /** Uses another block's loot table (wall torches drop as torches). */
    Block dropsLike(Block other) {
        dropsLike = other;
        return this;
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public StateDefinition<Block, BlockState> getStateDefinition() {
        return stateDefinition;
    }

    /** The item that places this block, or air. */
    public Item asItem() {
        return Item.byBlock(this);
    }

    /** {@code <namespace>:blocks/<path>} of the block's id; empty for blocks without drops or not registered. */
    public Optional<ResourceKey<LootTable>> getLootTable() {
        if (dropsLike != null) {
            return dropsLike.getLootTable();
        }
        Identifier id = BuiltInRegistries.BLOCK.getResourceKey(this).map(ResourceKey::identifier).orElse(null);
        if (!dropsLoot || id == null) {
            return Optional.empty();
        }
        return Optional.of(ResourceKey.create(Registries.LOOT_TABLE, id.withPath(path -> "blocks/" + path)));
    }

    @Override
    public String toString() {
        return "Block{" + BuiltInRegistries.BLOCK.getResourceKey(this).map(key -> key.identifier().toString())
                .orElse("unregistered") + "}";
    }
}

// Stand-in for the game's block (net.minecraft.world.level.block.Block): its states, its item, its loot table key and
// the hooks of being placed and broken by a player.
package net.minecraft.world.level.block;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.storage.loot.LootTable;

public class Block extends BlockBehaviour {
    private final StateDefinition<Block, BlockState> stateDefinition;
    private BlockState defaultBlockState;
    private boolean dropsLoot = true;
    private Block dropsLike;
    private boolean hasCollision = true;
    private int lightEmission;

    public Block() {
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        createBlockStateDefinition(builder);
        stateDefinition = builder.create();
        defaultBlockState = stateDefinition.any();
    }

    /**
     * The properties are ignored; the game's block takes collision, light and drops from them.
     */
    public Block(BlockBehaviour.Properties properties) {
        this();
    }

    /** The state a block item places; null refuses the placement. */
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        return defaultBlockState();
    }

    /** Called by a block item right after it placed this block, before the item is used up. */
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, LivingEntity placer, ItemStack stack) {
    }

    /** Called when a player breaks this block, after the break was allowed and before the block is removed. */
    public BlockState playerWillDestroy(Level level, BlockPos pos, BlockState state, Player player) {
        return state;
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

    /** Marks a block that entities pass through (air, plants, torches, fire...). */
    Block noCollision() {
        hasCollision = false;
        return this;
    }

    /** Marks a block that gives light (0 to 15). */
    Block lightLevel(int level) {
        lightEmission = level;
        return this;
    }

    /** The light the block gives, the same in every state here. */
    public int getLightEmission() {
        return lightEmission;
    }

    /** Plain collision: a full block, or nothing for blocks marked {@link #noCollision()}. */
    public boolean hasCollision() {
        return hasCollision;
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

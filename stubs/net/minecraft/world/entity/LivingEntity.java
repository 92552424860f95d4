// Stand-in for the game's living entity (net.minecraft.world.entity.LivingEntity): health, a brain and sleeping in beds.
package net.minecraft.world.entity;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;

public abstract class LivingEntity extends Entity {
    private final Brain<?> brain;
    private float health = 20.0F;
    private BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        brain = makeBrain(new Brain.Packed(Map.of()));
    }

    /** Called once from the constructor; the default brain knows no memories. */
    protected Brain<? extends LivingEntity> makeBrain(Brain.Packed saved) {
        return new Brain<>(List.of(), List.of(), List.of(), saved.memories(), RandomSource.create(0));
    }

    public Brain<?> getBrain() {
        return brain;
    }

    public float getHealth() {
        return health;
    }

    public void setHealth(float health) {
        this.health = Math.max(0.0F, health);
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return super.isAlive() && health > 0.0F;
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public Optional<BlockPos> getSleepingPos() {
        return Optional.ofNullable(sleepingPos);
    }

    /** Lies down on the bed at {@code pos} and marks the bed occupied. */
    public void startSleeping(BlockPos pos) {
        sleepingPos = pos.immutable();
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setBedOccupied(pos, true);
    }

    /** Gets up where it lies and frees the bed. */
    public void stopSleeping() {
        if (sleepingPos != null) setBedOccupied(sleepingPos, false);
        sleepingPos = null;
    }

    /** Both halves change at once, since the stand-in level sends no neighbour updates. */
    private void setBedOccupied(BlockPos pos, boolean occupied) {
        BlockState state = level().getBlockState(pos);
        if (!(state.getBlock() instanceof BedBlock)) return;
        level().setBlock(pos, state.setValue(BedBlock.OCCUPIED, occupied), 3);
        Direction toOther = state.getValue(BedBlock.PART) == BedPart.HEAD
                ? state.getValue(BedBlock.FACING).getOpposite() : state.getValue(BedBlock.FACING);
        BlockState other = level().getBlockState(pos.relative(toOther));
        if (other.getBlock() instanceof BedBlock) level().setBlock(pos.relative(toOther), other.setValue(BedBlock.OCCUPIED, occupied), 3);
    }
}

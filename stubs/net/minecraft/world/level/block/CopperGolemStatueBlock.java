// Stand-in for the game's copper golem statue block (net.minecraft.world.level.block.CopperGolemStatueBlock): its POSE; the waxed ones are of this class.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class CopperGolemStatueBlock extends Block {
    public static final EnumProperty<Pose> POSE = EnumProperty.create("copper_golem_pose", Pose.class);

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POSE);
    }

    /** The statue's pose. */
    public enum Pose {
        STANDING,
        SITTING,
        RUNNING,
        STAR
    }
}

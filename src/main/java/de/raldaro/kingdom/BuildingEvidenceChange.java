/*
 * Decides whether a block change alters a building report: any real change counts, except that
 * opening, closing or powering a hand-operable door of the same kind does not.
 */
package de.raldaro.kingdom;

import java.util.Objects;

import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;

public final class BuildingEvidenceChange{
    private BuildingEvidenceChange(){}

    public static boolean affectsReport(BlockState before,BlockState after){
        if(before==null||Objects.equals(before,after))return false;
        // A change of block type, any non-door block, or a door that cannot be opened by hand
        // always counts.
        if(before.getBlock()!=after.getBlock()||!(before.getBlock() instanceof DoorBlock door)||
                !door.type().canOpenByHand())return true;
        // Opening or powering a hand-operable door does not change the report
        BlockState normalizedBefore=before.setValue(DoorBlock.OPEN,false).setValue(DoorBlock.POWERED,false);
        BlockState normalizedAfter=after.setValue(DoorBlock.OPEN,false).setValue(DoorBlock.POWERED,false);
        return !Objects.equals(normalizedBefore,normalizedAfter);
    }
}

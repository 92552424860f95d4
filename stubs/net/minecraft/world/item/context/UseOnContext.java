// Stand-in for the game's use-on-block context (net.minecraft.world.item.context.UseOnContext): who clicked which face of which block, holding what.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The level and held stack are read through the player here, so a null player fails; the game
 * keeps the level and stack as fields and allows a null player.
 */
public class UseOnContext {
    private final Player player;
    private final InteractionHand hand;
    private final BlockHitResult hitResult;

    public UseOnContext(Player player, InteractionHand hand, BlockHitResult hitResult) {
        this.player = player;
        this.hand = hand;
        this.hitResult = hitResult;
    }

    public BlockPos getClickedPos() {
        return hitResult.getBlockPos();
    }

    public Direction getClickedFace() {
        return hitResult.getDirection();
    }

    public Level getLevel() {
        return player.level();
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getItemInHand() {
        return player.getItemInHand(hand);
    }

    /** The horizontal direction the player looks along. */
    public Direction getHorizontalDirection() {
        return player.getDirection();
    }

    InteractionHand hand() {
        return hand;
    }

    BlockHitResult hitResult() {
        return hitResult;
    }
}

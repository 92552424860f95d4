// Stand-in for the game's iron golem (net.minecraft.world.entity.animal.golem.IronGolem): repaired with iron ingots.
package net.minecraft.world.entity.animal.golem;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class IronGolem extends AbstractGolem {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    /** An iron ingot heals 25 when the golem is hurt, and is used up unless the player is creative. */
    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!stack.is(Items.IRON_INGOT)) return InteractionResult.PASS;
        float before = getHealth();
        setHealth(before + 25.0F);
        if (getHealth() == before) return InteractionResult.PASS;
        // Unlike the game's, no repair sound is played.
        if (!player.isCreative()) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}

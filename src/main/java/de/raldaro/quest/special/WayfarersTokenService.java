/*
 * Turns a specially named feather into a reusable token that grants a short speed boost when used,
 * with a cooldown kept per player. register hooks item use, and each server-side use of a matching
 * stack reaches use. use reads the stored ready tick through remaining, writes a new ready tick
 * into the player's friends-quest progress and marks the quest state dirty. isToken accepts either
 * a custom-data flag or the translatable item name. refresh rewrites the name, lore and flag, so a
 * stack matched only by name also gains the flag; refreshInventory applies this to a whole
 * inventory.
 */
package de.raldaro.quest.special;

import de.raldaro.data.QuestState;

import java.util.List;

import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;

public final class WayfarersTokenService {
	/**
	 * Effect length in ticks: 20 ticks per second times 30 gives 600, which is thirty seconds.
	 */
	public static final int DURATION = 20 * 30;
	/**
	 * Cooldown in ticks: 20 * 300 = 6000, five minutes of game time, added to the overworld game
	 * time on each successful use.
	 */
	public static final int COOLDOWN = 20 * 300;
	/**
	 * Translation key used both as the item name and as the fallback match in isToken.
	 */
	private static final String NAME = "quest.village-quest.friends.simon.keepsake";
	/**
	 * Progress text key holding the game tick from which the token may be used again, stored as a
	 * decimal string.
	 */
	private static final String READY = "simon.token.readyAt";
	private WayfarersTokenService(){}

	public static void register() {
		// Non-token stacks PASS so other handlers still run. A client-side or non-server-player
		// call reports SUCCESS without acting. Only the server path runs use, and a refusal there
		// maps to FAIL.
		UseItemCallback.EVENT.register((player, level, hand) -> {
			ItemStack stack = player.getItemInHand(hand);
			if (!isToken(stack)) return InteractionResult.PASS;
			if (!(level instanceof ServerLevel world) || !(player instanceof ServerPlayer actor)) return InteractionResult.SUCCESS;
			return use(world, actor, stack) ? InteractionResult.SUCCESS : InteractionResult.FAIL;
		});
	}

	public static boolean isToken(ItemStack stack) {
		if (stack.isEmpty() || !stack.is(Items.FEATHER)) return false;
		// The custom-data flag is checked first; the name test below still matches stacks that
		// carry the translated name but not the flag.
		if (stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBooleanOr("wayfarersToken", false)) return true;
		Component name = stack.get(DataComponents.ITEM_NAME);
		return name != null && name.getContents() instanceof TranslatableContents translated && NAME.equals(translated.getKey());
	}

	public static ItemStack create() {
		ItemStack stack = new ItemStack(Items.FEATHER);
		stack.set(DataComponents.ITEM_NAME, Component.translatable(NAME));
		// The name must be set before refresh, because isToken would otherwise reject the plain
		// feather and refresh would leave it untouched.
		refresh(stack);
		return stack;
	}

	public static void refresh(ItemStack stack) {
		if (!isToken(stack)) return;
		MutableComponent name = Component.translatable(NAME).withStyle(ChatFormatting.GREEN);
		ItemLore lore = new ItemLore(List.of(FriendsQuestService.tr("simon.token.lore.1").withStyle(ChatFormatting.GRAY), FriendsQuestService.tr("simon.token.lore.2").withStyle(ChatFormatting.GRAY)));
		// Each component is written only when it differs, so refreshing a stack that is already
		// current changes nothing.
		if (!name.equals(stack.get(DataComponents.ITEM_NAME))) stack.set(DataComponents.ITEM_NAME, name);
		if (!lore.equals(stack.get(DataComponents.LORE))) stack.set(DataComponents.LORE, lore);
		if (!stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY).copyTag().getBooleanOr("wayfarersToken", false)) {
			CustomData.update(DataComponents.CUSTOM_DATA, stack, t -> t.putBoolean("wayfarersToken", true));
		}
	}

	public static void refreshInventory(ServerPlayer player) {
		Inventory inventory = player.getInventory();
		// Walks every container slot and then the offhand item; refresh does nothing more to a
		// stack that is already current, so a stack reached twice is harmless.
		for (int slot = 0; slot < inventory.getContainerSize(); slot++) refresh(inventory.getItem(slot));
		refresh(player.getOffhandItem());
	}

	/**
	 * Returns the ticks left before the token is ready. It returns 0 when no time is stored or the
	 * time has passed, and -1 when the text is not a number or either time is negative. Example: a
	 * stored 6600 at now 6000 gives 600; at now 7000, max clamps the result to 0.
	 */
	public static long remaining(FriendsQuestProgress progress, long now) {
		String raw = progress.text(READY);
		if (raw.isBlank()) return 0L;
		try {
			long ready = Long.parseLong(raw);
			return ready < 0L || now < 0L ? -1L : Math.max(0L, ready - now);
		} catch (NumberFormatException invalid) {
			return -1L;
		}
	}

	public static boolean use(ServerLevel world, ServerPlayer player, ItemStack stack) {
		if (!isToken(stack)) return false;
		if (!player.isAlive() || player.isSpectator()) return false;
		FriendsQuestProgress progress = FriendsQuestService.progress(world, player.getUUID());
		long now = world.getServer().overworld().getGameTime();
		long remaining = remaining(progress, now);
		// Refuses while the token is recharging, when the stored value is invalid (-1), and when
		// now + COOLDOWN would overflow a long. Only a positive remaining produces the recharging
		// message; every other refusal sends the unavailable one.
		if (remaining != 0L || now < 0L || now > Long.MAX_VALUE - COOLDOWN) {
			player.sendSystemMessage(remaining > 0L ? FriendsQuestService.tr("simon.token.recharging", MariusQuestService.activeTime(remaining)) : FriendsQuestService.tr("simon.token.unavailable"), false);
			return false;
		}
		refresh(stack);
		// The new ready tick is written only after every check has passed, and setDirty then flags
		// the quest state as changed.
		progress.text(READY, Long.toString(now + COOLDOWN));
		QuestState.get(world.getServer()).setDirty();
		// Amplifier 1 is the second speed level; the two false flags turn off ambient mode and
		// visible particles.
		player.addEffect(new MobEffectInstance(MobEffects.SPEED, DURATION, 1, false, false));
		player.sendSystemMessage(FriendsQuestService.tr("simon.token.used"), false);
		return true;
	}
}

/*
 * Builds the reward bundle for one Friends chapter, made of currency, experience and item stacks,
 * based on the friend's name, the chapter number and whether the herb reward applies. Chapters
 * outside 1 to 3 and the friend ravel get the empty bundle. The final flag marks lutte's chapter 3
 * as a choice among tool options.
 */
package de.raldaro.quest.special;

import de.raldaro.network.FriendsQuestPayloads;
import de.raldaro.registry.ModItems;
import de.raldaro.reward.RewardItems;
import de.raldaro.reward.VanillaRewardRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.component.CustomData;

/** Creates the Friends quest rewards for a chapter. */
public final class FriendsQuestRewards {
    private FriendsQuestRewards() {
    }

    public static FriendsQuestPayloads.Rewards create(HolderLookup.Provider registries, String who,
            int chapter, boolean herbs, UUID owner) {
        if (chapter < 1 || chapter > 3 || who.equals("ravel")) {
            return FriendsQuestPayloads.Rewards.EMPTY;
        }
        // The herbs case gives zero currency and experience to any friend. Otherwise simon gets
        // 10, 30 or 25, and other friends get 12 or 20 for chapters 1 and 2. For example, lutte
        // chapter 1 yields 12 currency and 2.0 experience.
        long currency = herbs ? 0L
                : who.equals("simon") ? new int[]{10, 30, 25}[chapter - 1]
                : chapter < 3 ? new int[]{12, 20}[chapter - 1] : 0L;
        double xp = herbs ? 0.0D
                : who.equals("simon") ? chapter == 1 ? 1.5D : 4.0D
                : chapter < 3 ? chapter + 1 : 0.0D;
        List<ItemStack> items = new ArrayList<>();
        boolean choice = who.equals("lutte") && chapter == 3;
        if (who.equals("simon")) {
            if (herbs || chapter == 3) {
                items.add(new ItemStack(ModItems.WEATHER_TONIC, herbs ? 1 : 3));
            } else if (chapter == 1) {
                ItemStack potion = new ItemStack(Items.POTION);
                potion.set(DataComponents.POTION_CONTENTS, new PotionContents(Potions.STRONG_SWIFTNESS));
                // Three separate copies produce three stacks of one potion each, instead of one
                // stack added three times.
                items.add(potion.copy());
                items.add(potion.copy());
                items.add(potion.copy());
            } else {
                items.add(WayfarersTokenService.create());
            }
        } else if (who.equals("lutte") && chapter == 2) {
            items.addAll(RewardItems.create(registries,
                    List.of(new VanillaRewardRegistry.Goods("enchanted_book", 1, "",
                            Map.of("unbreaking", 3)))));
        } else if (choice) {
            for (VanillaRewardRegistry.Option option : VanillaRewardRegistry.options("friends:lutte", null)) {
                items.addAll(RewardItems.lutteTool(registries, option));
            }
        } else if (who.equals("marius") && chapter == 3) {
            // The owner's id is written into the seal's custom data, so owner must be non-null for
            // marius chapter 3.
            ItemStack seal = new ItemStack(ModItems.VILLAGE_WATCH_SEAL);
            CustomData.update(DataComponents.CUSTOM_DATA, seal,
                    t -> t.putString("watchOwner", owner.toString()));
            items.add(seal);
        }
        return new FriendsQuestPayloads.Rewards(currency, xp, items, choice);
    }
}

/*
 * Turns reward Goods into item stacks and converts stacks to and from NBT with registry-aware ops;
 * each ServerLevel overload just passes on the level's registry access.
 */
package de.raldaro.reward;

import de.raldaro.quest.special.FriendsQuestService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;

public final class RewardItems {
    public static List<ItemStack>create(ServerLevel world,List<VanillaRewardRegistry.Goods> goods){return create(world.registryAccess(),goods);}
    /**
     * Each Goods entry is split into stacks no larger than the item's max stack size, so 128 rail
     * becomes 64 and 64, and every split stack gets the same potion and enchantments. Ids resolve
     * in the minecraft namespace, an unknown item throws, a count of zero or less adds nothing,
     * and the result is immutable.
     */
    public static List<ItemStack>create(HolderLookup.Provider registries,List<VanillaRewardRegistry.Goods> goods){List<ItemStack>out=new ArrayList<>();for(var value:goods){var item=BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(value.item()));if(item==null||item==Items.AIR)throw new IllegalArgumentException("Unknown reward item "+value.item());for(int remaining=value.count();remaining>0;){var stack=new ItemStack(item,Math.min(remaining,item.getDefaultInstance().getMaxStackSize()));if(!value.potion().isEmpty())stack.set(DataComponents.POTION_CONTENTS,new PotionContents(BuiltInRegistries.POTION.getOrThrow(ResourceKey.create(Registries.POTION,Identifier.withDefaultNamespace(value.potion())))));for(var e:value.enchantments().entrySet())stack.enchant(registries.lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(ResourceKey.create(Registries.ENCHANTMENT,Identifier.withDefaultNamespace(e.getKey()))),e.getValue());out.add(stack);remaining-=stack.getCount();}}return List.copyOf(out);}
    public static ListTag encode(ServerLevel world,List<ItemStack>stacks){return encode(world.registryAccess(),stacks);}
    /**
     * Empty stacks are skipped, and an encoding error is thrown through getOrThrow.
     */
    static ListTag encode(HolderLookup.Provider registries,List<ItemStack>stacks){var ops=RegistryOps.create(NbtOps.INSTANCE,registries);var list=new ListTag();for(var stack:stacks)if(!stack.isEmpty())list.add(ItemStack.CODEC.encodeStart(ops,stack).getOrThrow());return list;}
    public static ItemStack decode(ServerLevel world,Tag tag){return decode(world.registryAccess(),tag);}
    /**
     * Throws on a tag that does not parse as an item stack.
     */
    static ItemStack decode(HolderLookup.Provider registries,Tag tag){return ItemStack.CODEC.parse(RegistryOps.create(NbtOps.INSTANCE,registries),tag).getOrThrow();}
    /**
     * Builds the prize goods, then names every stack with the text FriendsQuestService.tr returns
     * for "lutte.tool." plus the prize id.
     */
    public static List<ItemStack>lutteTool(HolderLookup.Provider registries,VanillaRewardRegistry.Option prize){var stacks=create(registries,prize.goods());for(var stack:stacks)stack.set(DataComponents.ITEM_NAME,FriendsQuestService.tr("lutte.tool."+prize.id()));return stacks;}
    private RewardItems(){}
}

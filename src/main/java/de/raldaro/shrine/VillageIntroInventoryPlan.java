/*
 * Builds, checks and persists a plan that takes the materials for an intro request out of the
 * first 36 container slots. plan snapshots those slots, removes the request's target count from
 * accepted stacks in slot order, and prices what was taken. apply writes the after image only
 * while the container still equals the before image. It then confirms the result. toNbt stores
 * both images and the reward. fromNbt rebuilds the plan from the stored before image and accepts
 * the tag only if everything agrees.
 */
package de.raldaro.shrine;

import de.raldaro.economy.DeliveryEconomy;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

final class VillageIntroInventoryPlan {
   /**
    * For REPAIR_TIMBER only these log items are accepted.
    */
   static final List<Item> TIMBER = List.of(Items.OAK_LOG, Items.SPRUCE_LOG, Items.BIRCH_LOG, Items.JUNGLE_LOG, Items.ACACIA_LOG, Items.DARK_OAK_LOG, Items.MANGROVE_LOG, Items.CHERRY_LOG, Items.PALE_OAK_LOG);
   /**
    * Only slots 0 to 35 are snapshotted, changed or compared. A larger container is accepted, but
    * its further slots are ignored.
    */
   private static final int SLOTS = 36;
   private final VillageIntroRequestType type;
   private final List<ItemStack> before;
   private final List<ItemStack> after;
   private final int paidReward;
   /**
    * This is the tag a plan was loaded from. Keeping it makes toNbt return that tag as stored
    * instead of re-encoding it.
    */
   private final CompoundTag retained;

   private VillageIntroInventoryPlan(VillageIntroRequestType type, List<ItemStack> before, List<ItemStack> after, int reward, CompoundTag retained) {
      this.type = type;
      this.before = copies(before);
      this.after = copies(after);
      this.paidReward = reward;
      this.retained = retained == null ? null : retained.copy();
   }

   static Optional<VillageIntroInventoryPlan> plan(Container bag, VillageIntroRequestType type) {
      if (bag != null && bag.getContainerSize() >= SLOTS && type != null) {
         ArrayList<ItemStack> before = new ArrayList<>(SLOTS);
         for (int i = 0; i < SLOTS; i++) {
            ItemStack item = bag.getItem(i);
            // One null slot, or a non-empty stack whose count is outside 1..max stack size,
            // rejects the whole plan.
            if (item == null || !item.isEmpty() && (item.getCount() < 1 || item.getCount() > item.getMaxStackSize())) {
               return Optional.empty();
            }
            before.add(item.copy());
         }
         List<ItemStack> after = copies(before);
         // HARVEST_HELP takes nothing, so the loop is skipped and the reward stays at the base of
         // 2.
         int remaining = type == VillageIntroRequestType.HARVEST_HELP ? 0 : type.target();
         LinkedHashMap<Item, Integer> used = new LinkedHashMap<>();
         // Items are taken from the earliest slots first. Example with a target of 10: slot 0
         // holds 6 oak logs and slot 3 holds 8 spruce logs. That takes all 6 oak logs and 4 spruce
         // logs, leaves slot 3 with 4, and records used={oak:6, spruce:4}.
         for (int i = 0; i < SLOTS && remaining > 0; i++) {
            ItemStack item = after.get(i);
            if (accepts(type, item)) {
               int take = Math.min(remaining, item.getCount());
               // Amounts are summed per item across slots, so materialValue is called once per
               // item type with its total.
               used.merge(item.getItem(), take, Integer::sum);
               item.shrink(take);
               remaining -= take;
               if (item.isEmpty()) {
                  after.set(i, ItemStack.EMPTY);
               }
            }
         }
         // Too few accepted items means no plan. Only the copied list was changed, so the
         // container is untouched.
         if (remaining != 0) {
            return Optional.empty();
         }
         int reward = 2;
         for (Map.Entry<Item, Integer> entry : used.entrySet()) {
            reward += DeliveryEconomy.materialValue(entry.getKey(), entry.getValue().intValue());
         }
         return Optional.of(new VillageIntroInventoryPlan(type, before, after, reward, null));
      }
      return Optional.empty();
   }

   static boolean accepts(VillageIntroRequestType type, ItemStack item) {
      // A stack is accepted only if its components equal those of a fresh stack of the same item,
      // so renamed or otherwise changed items are skipped. PATH_STONE accepts only cobblestone,
      // and any other type accepts nothing.
      if(item.isEmpty() || !ItemStack.isSameItemSameComponents(item, new ItemStack(item.getItem()))) {
         return false;
      } else {
         return type == VillageIntroRequestType.REPAIR_TIMBER ? TIMBER.contains(item.getItem()) : type == VillageIntroRequestType.PATH_STONE && item.is(Items.COBBLESTONE);
      }
   }

   int paidReward() {
      return this.paidReward;
   }

   VillageIntroRequestType type() {
      return this.type;
   }

   boolean matchesBefore(Container bag) {
      return matches(bag, this.before);
   }

   boolean matchesAfter(Container bag) {
      return matches(bag, this.after);
   }

   /**
    * If the container has drifted from the before image, it returns false and writes nothing. Only
    * differing slots are written, using copies so the stored images stay unchanged. The result is
    * true only when the container then matches the after image.
    */
   boolean apply(Container bag) {
      if (!this.matchesBefore(bag)) {
         return false;
      } else {
         for (int i = 0; i < SLOTS; i++) {
            if (!ItemStack.matches(this.before.get(i), this.after.get(i))) {
               bag.setItem(i, this.after.get(i).copy());
            }
         }
         bag.setChanged();
         return this.matchesAfter(bag);
      }
   }

   CompoundTag toNbt(HolderLookup.Provider registries) {
      if (this.retained != null) {
         return this.retained.copy();
      }
      CompoundTag tag = new CompoundTag();
      tag.putInt("schema", 1);
      tag.putString("offer", this.type.id());
      tag.putInt("reward", this.paidReward);
      RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, registries);
      ListTag beforeList = new ListTag();
      ListTag afterList = new ListTag();
      for (int i = 0; i < SLOTS; i++) {
         // OPTIONAL_CODEC also encodes empty stacks, so each list keeps exactly 36 positional
         // entries. getOrThrow makes an encoding failure throw.
         beforeList.add(ItemStack.OPTIONAL_CODEC.encodeStart(ops, this.before.get(i)).getOrThrow());
         afterList.add(ItemStack.OPTIONAL_CODEC.encodeStart(ops, this.after.get(i)).getOrThrow());
      }
      tag.put("before", beforeList);
      tag.put("after", afterList);
      return tag;
   }

   static Optional<VillageIntroInventoryPlan> fromNbt(CompoundTag tag, HolderLookup.Provider registries) {
      // schema and reward must both be int tags, and schema must be exactly 1; a missing offer id
      // falls back to an empty string for fromId.
      if (tag == null || registries == null || !(tag.get("schema") instanceof IntTag schema) || schema.intValue() != 1 || !(tag.get("reward") instanceof IntTag reward)) {
         return Optional.empty();
      }
      VillageIntroRequestType type = VillageIntroRequestType.fromId(tag.getStringOr("offer", ""));
      if (type == null) {
         return Optional.empty();
      }
      try {
         List<ItemStack> before = decode(tag, "before", registries);
         List<ItemStack> after = decode(tag, "after", registries);
         SimpleContainer bag = new SimpleContainer(SLOTS);
         for (int i = 0; i < SLOTS; i++) {
            bag.setItem(i, before.get(i).copy());
         }
         // re-derive the plan from the stored before image so a stored after image or reward cannot be forged
         Optional<VillageIntroInventoryPlan> expected = plan(bag, type);
         // The stored after image and reward must equal those re-derived from the before image. In
         // addition, the reward must lie between 2 and 18, and HARVEST_HELP must pay exactly 2.
         if (expected.isEmpty() || !ItemStack.listMatches(expected.get().after, after) || reward.intValue() != expected.get().paidReward || reward.intValue() < 2 || reward.intValue() > 18 || type == VillageIntroRequestType.HARVEST_HELP && reward.intValue() != 2) {
            return Optional.empty();
         }
         // The original tag is kept as retained, so saving this plan again gives back the same
         // tag.
         return Optional.of(new VillageIntroInventoryPlan(type, before, after, reward.intValue(), tag));
      } catch (RuntimeException invalid) {
         return Optional.empty();
      }
   }

   private static List<ItemStack> decode(CompoundTag tag, String key, HolderLookup.Provider registries) {
      // The list must hold exactly 36 entries, each a compound, with counts checked the same way
      // as in plan.
      if (tag.get(key) instanceof ListTag list && list.size() == SLOTS) {
         RegistryOps<Tag> ops = RegistryOps.create(NbtOps.INSTANCE, registries);
         ArrayList<ItemStack> result = new ArrayList<>(SLOTS);
         for (Tag value : list) {
            if (!(value instanceof CompoundTag)) {
               throw new IllegalArgumentException("Invalid inventory slot");
            }
            ItemStack stack = ItemStack.OPTIONAL_CODEC.parse(ops, value).getOrThrow();
            if (!stack.isEmpty() && (stack.getCount() < 1 || stack.getCount() > stack.getMaxStackSize())) {
               throw new IllegalArgumentException("Invalid count");
            }
            result.add(stack);
         }
         return result;
      }
      throw new IllegalArgumentException("Invalid inventory proof");
   }

   private static List<ItemStack> copies(List<ItemStack> items) {
      // The result is a mutable ArrayList, since plan replaces entries of the after copy with
      // ItemStack.EMPTY.
      return new ArrayList<>(items.stream().map(ItemStack::copy).toList());
   }

   private static boolean matches(Container bag, List<ItemStack> image) {
      if (bag == null || bag.getContainerSize() < SLOTS) {
         return false;
      }
      for (int i = 0; i < SLOTS; i++) {
         // ItemStack.matches compares item, count and components, so any change in a slot,
         // including an extra name, breaks the match.
         if (!ItemStack.matches(bag.getItem(i), image.get(i))) {
            return false;
         }
      }
      return true;
   }
}

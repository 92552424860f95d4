/*
 * Merges the reward-shop packages with a fixed table of utility kits into one immutable map keyed
 * by id. That map is built once when the class loads. It answers minimum prices for any id in it
 * and turns a utility kit into item stacks. Each utility kit pairs a list price with goods named
 * by item path and count.
 */
package de.raldaro.shop;

import de.raldaro.economy.ProsperityService;
import de.raldaro.reward.RewardShopCatalog;
import de.raldaro.reward.VanillaRewardRegistry;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public final class ShopAcquisitionCatalog {
   private static VanillaRewardRegistry.Goods item(String id, int count) {
      return VanillaRewardRegistry.goods(id, count);
   }

   private static RewardShopCatalog.Package pack(long price, VanillaRewardRegistry.Goods... goods) {
      return new RewardShopCatalog.Package(price, List.of(goods));
   }

   /**
    * Map.of throws at class load on a duplicate id or a null, so each kit id appears once. This
    * field must stay declared above ALL, because static fields initialise in textual order and
    * createAll reads UTILITY.
    */
   private static final Map<String, RewardShopCatalog.Package> UTILITY = Map.of("beekeepers_kit", pack(24, item("beehive", 1), item("campfire", 1), item("glass_bottle", 8)), "road_camp_kit", pack(30, item("white_bed", 1), item("campfire", 2), item("lantern", 16), item("chest", 4), item("torch", 64), item("bread", 32), item("cooked_beef", 24)), "village_ledger_desk", pack(30, item("lectern", 1), item("chiseled_bookshelf", 2), item("bookshelf", 4), item("item_frame", 8), item("lantern", 4), item("writable_book", 1)), "apiary_supply_crate", pack(33, item("beehive", 2), item("campfire", 2), item("glass_bottle", 32), item("candle", 8), item("oak_trapdoor", 16)), "smithing_supply_rack", pack(36, item("smithing_table", 2), item("grindstone", 2), item("lantern", 4), item("iron_chain", 24), item("iron_bars", 32)), "market_stall_kit", pack(33, item("barrel", 4), item("lantern", 8), item("red_wool", 32), item("white_wool", 32), item("spruce_fence", 16), item("spruce_sign", 8)), "pasture_tack_bundle", pack(39, item("lead", 8), item("hay_block", 16), item("oak_fence", 32), item("oak_fence_gate", 4), item("lantern", 4), item("white_carpet", 8)), "watch_post_kit", pack(45, item("bell", 2), item("spyglass", 1), item("lantern", 8), item("soul_lantern", 4), item("torch", 64), item("dark_oak_fence", 32)));
   private static final Map<String, RewardShopCatalog.Package> ALL = createAll();

   private ShopAcquisitionCatalog() {
   }

   private static Map<String, RewardShopCatalog.Package> createAll() {
      // putAll runs after the reward packages are copied in, so a utility kit replaces a reward
      // package with the same id. Map.copyOf then makes the result unmodifiable.
      TreeMap<String, RewardShopCatalog.Package> all = new TreeMap<>(RewardShopCatalog.all());
      all.putAll(UTILITY);
      return Map.copyOf(all);
   }

   public static Map<String, RewardShopCatalog.Package> all() {
      return ALL;
   }

   public static RewardShopCatalog.Package utility(String id) {
      RewardShopCatalog.Package pack = UTILITY.get(id);
      if (pack == null) {
         throw new IllegalArgumentException("Unknown utility kit");
      } else {
         return pack;
      }
   }

   /**
    * Looks in the merged map, so both reward packages and utility kits have a floor. The list
    * price is passed through ProsperityService.minimumShopPrice. An unknown id throws rather than
    * returning a default.
    */
   public static long minimumPrice(String id) {
      RewardShopCatalog.Package pack = ALL.get(id);
      if (pack == null) {
         throw new IllegalArgumentException("Unknown acquisition pack");
      } else {
         return ProsperityService.minimumShopPrice(pack.price());
      }
   }

   /**
    * Only utility kits can be turned into stacks; an unknown id fails in utility(). For example,
    * watch_post_kit gives six stacks, among them 64 torches. The count goes into the stack
    * unchanged.
    */
   public static ItemStack[] utilityStacks(String id) {
      return utility(id).goods().stream().map((goods) -> {
         // Goods names are read as paths in the default namespace. Any entry that resolves to null
         // or air, or that carries a potion or enchantments, throws. That aborts the whole stream,
         // so no partial array is returned.
         Item item = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(goods.item()));
         if(item != null && item != Items.AIR && goods.potion().isEmpty() && goods.enchantments().isEmpty()) {
            return new ItemStack(item, goods.count());
         } else {
            throw new IllegalStateException("Invalid plain utility goods");
         }
      }).toArray((size) -> {
         return new ItemStack[size];
      });
   }
}

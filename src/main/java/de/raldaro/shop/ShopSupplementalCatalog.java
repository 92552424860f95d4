/*
 * Holds a fixed table of single-item offers keyed by id, each with a positive price and one item
 * identifier. The table is built once into an immutable map. Each offer becomes a market
 * acquisition of one unit at the floor price from ProsperityService. coversCurrentOffers checks
 * the ids of this table and of ShopAcquisitionCatalog together against the ids ShopService
 * reports.
 */
package de.raldaro.shop;

import de.raldaro.economy.ProsperityService;
import de.raldaro.kingdom.MarketAcquisitionBounds;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.resources.Identifier;

public final class ShopSupplementalCatalog {
   public static record Offer(long price, Identifier item) {
      /**
       * Every stored offer has a price of at least 1 and a non-null item. A zero or negative
       * price, or a null item, fails here when the table is built.
       */
      public Offer {
         if(price <= 0L || item == null) {
            throw new IllegalArgumentException("Invalid supplemental offer");
         }
      }

      public MarketAcquisitionBounds.Acquisition acquisition() {
         // The stored price is not used directly; it is passed through minimumShopPrice, and the
         // goods list always holds this one item with count 1.
         return new MarketAcquisitionBounds.Acquisition(ProsperityService.minimumShopPrice(this.price), List.of(new MarketAcquisitionBounds.Goods(this.item, 1)));
      }
   }

   private static final Map<String, Offer> ALL = create();

   private ShopSupplementalCatalog() {
   }

   private static Map<String, Offer> create() {
      TreeMap<String, Offer> all = new TreeMap<>();
      // All of these ids share price 50 and the player_head item. TreeMap.put replaces an earlier
      // entry, so a repeated id anywhere below would keep only its last offer.
      for(String id : List.of(new String[]{"honigfass", "bienenwabe", "decor_barrel", "decor_chiseled_bookshelf", "decor_haybale", "decor_water_bucket", "decor_lava_bucket", "decor_furnace", "decor_barrel_of_water", "decor_skeleton_plushie", "decor_zombie_plushie", "decor_koala_plushie", "decor_creeper_plushie", "decor_barrel_of_wine"})) {
         all.put(id, new Offer(50L, Identifier.withDefaultNamespace("player_head")));
      }
      for(String id : List.of("gemaelde_begleiter", "gemaelde_majestaet", "gemaelde_happy_doge")) {
         painting(all, id, 45L);
      }
      for(String id : List.of("gemaelde_pepe_the_almighty", "gemaelde_over_there", "gemaelde_the_legend")) {
         painting(all, id, 30L);
      }
      for(String id : List.of("gemaelde_good_doge", "gemaelde_something_is_sus", "gemaelde_ancient_warrior")) {
         painting(all, id, 15L);
      }
      all.put("zombie_trophy", new Offer(30L, Identifier.withDefaultNamespace("zombie_head")));
      all.put("skeleton_trophy", new Offer(36L, Identifier.withDefaultNamespace("skeleton_skull")));
      all.put("creeper_trophy", new Offer(48L, Identifier.withDefaultNamespace("creeper_head")));
      for(String id : List.of("apiary_charter_plaque", "village_ledger_plaque", "forge_charter_plaque", "market_charter_plaque", "pasture_charter_plaque", "watch_bell_reliquary")) {
         // Unlike the entries above, these use the village-quest namespace with the id itself as
         // the path, for example village-quest:apiary_charter_plaque.
         all.put(id, new Offer(35L, Identifier.fromNamespaceAndPath("village-quest", id)));
      }
      return Map.copyOf(all);
   }

   private static void painting(Map<String, Offer> all, String id, long price) {
      all.put(id, new Offer(price, Identifier.withDefaultNamespace("painting")));
   }

   public static Map<String, Offer> all() {
      return ALL;
   }

   /**
    * Returns true only when the union equals ShopService.offerIds() exactly. An offer id missing
    * from both catalogs, or an id only in a catalog, makes it false. An id present in both
    * catalogs counts once.
    */
   public static boolean coversCurrentOffers() {
      HashSet<String> covered = new HashSet<>(ShopAcquisitionCatalog.all().keySet());
      covered.addAll(ALL.keySet());
      return covered.equals(ShopService.offerIds());
   }

   public static Offer offer(String id) {
      Offer offer = ALL.get(id);
      if (offer == null) {
         throw new IllegalArgumentException("Unknown supplemental offer");
      } else {
         return offer;
      }
   }
}

package de.raldaro.shop;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The guild shop's offers: every acquisition pack and every supplemental single-item offer, each
 * at its catalog price. Building the offers from those two catalogs keeps their ids equal to the
 * ones ShopSupplementalCatalog.coversCurrentOffers checks.
 */
public final class ShopService {
   public static record Offer(String id, long price) {
   }

   /**
    * Built once when the class loads. A duplicate id fails class initialisation.
    */
   private static final Map<String, Offer> OFFERS = create();

   private ShopService() {
   }

   private static Map<String, Offer> create() {
      TreeMap<String, Offer> all = new TreeMap<>();
      // Acquisition packs go in first without a check, since their own map keys are unique.
      ShopAcquisitionCatalog.all().forEach((id, pack) -> all.put(id, new Offer(id, pack.price())));
      ShopSupplementalCatalog.all().forEach((id, offer) -> {
         // An id in both catalogs would make one of the two prices unreachable.
         if(all.put(id, new Offer(id, offer.price())) != null) {
            throw new IllegalStateException("Duplicate shop offer " + id);
         }
      });
      // Map.copyOf gives an immutable map without the TreeMap's order, so offerIds() has no fixed
      // iteration order.
      return Map.copyOf(all);
   }

   public static Set<String> offerIds() {
      return OFFERS.keySet();
   }

   public static Offer offer(String id) {
      Offer offer = OFFERS.get(id);
      if (offer == null) {
         // The message does not include the id.
         throw new IllegalArgumentException("Unknown shop offer");
      } else {
         return offer;
      }
   }
}

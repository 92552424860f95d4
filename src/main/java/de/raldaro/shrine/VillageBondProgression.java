/*
 * Derives a village bond level from completed requests and qualified trades. It also builds a
 * progress snapshot for one village from stored player data.
 */
package de.raldaro.shrine;

import de.raldaro.data.PlayerQuestData;

public final class VillageBondProgression {
   public static final int TRUSTED_REQUESTS = 2;
   public static final int ALLIED_REQUESTS = 8;
   public static final int MAX_TRADES = 4;

   private VillageBondProgression() {
   }

   /**
    * Negative completions count as 0; trades count only when they equal MAX_TRADES exactly.
    * Examples: c=8 gives ALLIED, c=2 gives TRUSTED, c=1 with t=4 gives TRUSTED, c=1 with t=3 gives
    * KNOWN, and c=0 gives KNOWN whatever t is.
    */
   public static VillageBondLevel level(int actualCompletions, int qualifiedTrades) {
      int c = Math.max(0, actualCompletions);
      if(c >= ALLIED_REQUESTS) {
         return VillageBondLevel.ALLIED;
      } else if((c < TRUSTED_REQUESTS && (c < 1 || qualifiedTrades != MAX_TRADES))) {
         // trusted needs two requests, or one request plus the full trade count
         return VillageBondLevel.KNOWN;
      } else {
         return VillageBondLevel.TRUSTED;
      }
   }

   public static VillageBondProgress snapshot(PlayerQuestData data, int index) {
      // Completions are read only for non-null data and an index inside the historical village
      // count; otherwise they are 0. Trades are still fetched for that index whatever the bounds
      // check found.
      int c = data != null && index >= 0 && index < VillageBondService.historicalVillageCount(data) ? Math.max(0, data.getTradeRouteInt(VillageBondService.villageKey(index, "completions"))) : 0;
      int t = VillageTradeTrustService.qualifiedTrades(data, index);
      return new VillageBondProgress(c, t, level(c, t));
   }
}

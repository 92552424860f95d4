/*
 * Captures one village bond as the player's completed requests, qualified trades and derived
 * level. It reports how many requests or trades remain toward trusted, clamped at zero.
 */
package de.raldaro.shrine;

public final record VillageBondProgress(int actualCompletions, int qualifiedTrades, VillageBondLevel level) {
   public int remainingRequestsToTrusted() {
      // With 3 or more completions this gives 0 rather than a negative number.
      return Math.max(0, VillageBondProgression.TRUSTED_REQUESTS - this.actualCompletions);
   }

   public int remainingTradesToTrusted() {
      return Math.max(0, VillageBondProgression.MAX_TRADES - this.qualifiedTrades);
   }

   public boolean tradePathAvailable() {
      return this.actualCompletions >= 1;
   }
}

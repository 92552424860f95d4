/*
 * Keeps per-player income counters in trade-route integers: each call to onlineSecond adds one
 * credit second, capped at 3,600, and advances a window that clears the paid count every 3,600
 * calls. withdraw turns credit into marks, charged against that window.
 */
package de.raldaro.economy;

import de.raldaro.data.PlayerQuestData;

/** Tracks capped income credit earned while the player is online. */
public final class CaravanIncomeLedger {
    private static final String CREDIT = "network_income_online_credit_seconds";
    private static final String WINDOW = "network_income_online_window_seconds";
    private static final String PAID = "network_income_online_window_paid";
    private static final int SECONDS_PER_MARK = 240; // 4 online minutes per mark.

    private CaravanIncomeLedger() {
    }

    public static void onlineSecond(PlayerQuestData data) {
        data.setTradeRouteInt(CREDIT, Math.min(3_600, Math.max(0, data.getTradeRouteInt(CREDIT)) + 1));
        int window = Math.max(0, data.getTradeRouteInt(WINDOW)) + 1;
        if (window >= 3_600) {
            window = 0;
            data.setTradeRouteInt(PAID, 0);
        }
        data.setTradeRouteInt(WINDOW, window);
    }

    /**
     * Pays the smallest of the accrued marks, one mark per 240 credit seconds, and what is left of
     * 15 per window; e.g. 1,000 credit, 10 accrued, 12 paid gives min(10, 4, 3) = 3 marks and
     * leaves 280 credit.
     */
    public static int withdraw(PlayerQuestData data, int accruedMarks, boolean online) {
        if (!online || accruedMarks <= 0) return 0;
        int credit = Math.max(0, Math.min(3_600, data.getTradeRouteInt(CREDIT)));
        int paid = Math.max(0, data.getTradeRouteInt(PAID));
        int payable = Math.min(accruedMarks, credit / SECONDS_PER_MARK);
        payable = Math.min(payable, Math.max(0, 15 - paid));
        data.setTradeRouteInt(CREDIT, credit - payable * SECONDS_PER_MARK);
        data.setTradeRouteInt(PAID, paid + payable);
        return payable;
    }

    public static int paidThisOnlineHour(PlayerQuestData data) {
        return Math.max(0, data.getTradeRouteInt(PAID));
    }
}

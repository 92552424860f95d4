package de.raldaro.economy;

import net.minecraft.network.chat.Component;

/** A line of prosperity the player can invest in; each rank of it gives a benefit. */
public enum ProsperityBranch {
    /** Each rank lowers market prices by 5 percent. */
    MARKET("market", "project_market");

    private final String id;
    private final String icon;

    /**
     * The id also builds the stored rank key "prosperity.rank.<id>", so changing it loses the
     * ranks players have bought.
     */
    ProsperityBranch(String id, String icon) {
        this.id = id;
        this.icon = icon;
    }

    public String id() {
        return id;
    }

    /** Name of the UI icon (VillageUiTheme.icon). */
    public String icon() {
        return icon;
    }

    public Component title() {
        return Component.translatable("screen.village-quest.prosperity.branch." + id);
    }

    /** The benefit at a rank, e.g. rank 2 of MARKET: "Market prices -10%"; ranks outside 0..3 are clamped. */
    public Component benefit(int rank) {
        // The percentage is the clamped rank times 5: rank 2 gives 10, rank 7 gives 15 and -1
        // gives 0.
        return Component.translatable("screen.village-quest.prosperity.branch." + id + ".benefit",
                Math.clamp(rank, 0, ProsperityService.MAX_RANK) * ProsperityService.DISCOUNT_PER_RANK);
    }
}

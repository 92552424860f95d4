package de.raldaro.caravan;

/** Route mutations are allowed only in the authoritative overworld and only by an actor in that world. */
final class TradeRouteWorldPolicy {
    private TradeRouteWorldPolicy() { }
    static boolean canMutate(boolean authoritativeOverworld, boolean actorInThatWorld) {
        // Both conditions must hold; either one alone refuses the change.
        return authoritativeOverworld && actorInThatWorld;
    }
}

package de.raldaro.caravan;

/** Points of a route. */
public final class TradeRouteGeometry {
    private TradeRouteGeometry() { }

    /**
     * A route end; a point without height never equals one with height, even at the same x and z.
     */
    public record RoutePoint(int x, int y, int z, boolean hasHeight) {
        public RoutePoint(int x, int z) {
            // The height is 0 and marked absent.
            this(x, 0, z, false);
        }

        public RoutePoint(int x, int y, int z) {
            this(x, y, z, true);
        }

        /** Horizontal distance in whole blocks, rounded. */
        int distance(RoutePoint other) {
            // Height is ignored, so (0, 0) to (3, 4) gives 5. Working in doubles keeps large
            // coordinates from overflowing.
            return (int) Math.round(Math.hypot((double) x - other.x, (double) z - other.z));
        }
    }
}

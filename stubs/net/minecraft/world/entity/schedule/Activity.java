// Stand-in for the game's brain activity (net.minecraft.world.entity.schedule.Activity): a named constant.
package net.minecraft.world.entity.schedule;

public final class Activity {
    public static final Activity IDLE = new Activity("idle");
    public static final Activity REST = new Activity("rest");

    private final String name;

    private Activity(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}

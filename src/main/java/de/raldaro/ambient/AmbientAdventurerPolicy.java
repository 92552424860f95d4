/*
 * Holds one ambient adventurer's lifetime, navigation back-off and combat bookkeeping as plain
 * state advanced by game-time arguments. Hunting flows through canHunt, commit, continueFight and
 * mobStrike. Player assaults run through assaulted and then counter while a defense window lasts.
 * abort, flee and endDefense apply cooldowns and the flee flag. Times are game ticks, and callers
 * supply them.
 */
package de.raldaro.ambient;

import de.raldaro.util.QuestCalendar;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public final class AmbientAdventurerPolicy {
    static final int MIN_LIFE_TICKS = 4800;
    static final int MAX_LIFE_TICKS = 9600;
    public static final int HARD_TTL = 14400;
    /**
     * All durations are in ticks at 20 per second. For example, ABSENCE is 600 ticks (30 s)
     * without a nearby player.
     */
    static final int ABSENCE = 30 * 20;
    static final int COMMIT = 20 * 20;
    static final int COOLDOWN = 30 * 20;
    static final int STRIKE_PERIOD = 20;
    public static final int MAX_MOBS = 3;
    public static final int MAX_STRIKES = 15;
    static final int MAX_HITS = 64;
    static final int DEFENSE = 8 * 20;
    static final int DEFENSE_CONFIRM = 10 * 20;
    public static final int MAX_COUNTERS = 3;
    public enum Assault { WARN, RETREAT, DEFEND }

    private final boolean hunter;
    private final int lifetime;
    private int age;
    private int absent;
    private int strikes;
    private int counters;
    private int navigationFailures;
    /**
     * Starting one period back allows a strike or counter at time 0.
     */
    private long lastStrike = -STRIKE_PERIOD;
    private long huntAfter;
    private long fightUntil;
    /**
     * -1 means the target is currently visible. Otherwise it holds the tick sight was lost.
     */
    private long lostSight = -1;
    private long defenseUntil;
    private UUID fighting;
    private UUID defending;
    private final Set<UUID> committed = new HashSet<>();
    private final Set<UUID> aborted = new HashSet<>();
    private final Set<UUID> refused = new HashSet<>();
    /**
     * The last hit tick per player, capped at MAX_HITS entries.
     */
    private final Map<UUID, Long> hits = new HashMap<>();
    private final Map<UUID, Long> deadlines = new HashMap<>();
    private boolean fleeing;
    private boolean distrustAll;

    public AmbientAdventurerPolicy(boolean nightrunner, int ttl) {
        hunter = nightrunner;
        // For example, a ttl of 2000 becomes 4800 and a ttl of 20000 becomes 9600.
        lifetime = Math.clamp(ttl, MIN_LIFE_TICKS, MAX_LIFE_TICKS);
    }

    public int age() { return age; }
    /**
     * Returns true once the lifetime is reached or no player has been present for ABSENCE
     * consecutive ticks.
     */
    public boolean tick(boolean playerPresent) {
        age++;
        absent = playerPresent ? 0 : absent + 1;
        return age >= Math.min(lifetime, HARD_TTL) || absent >= ABSENCE;
    }

    public boolean hunter() { return hunter; }
    public boolean fleeing() { return fleeing; }
    public UUID fighting() { return fighting; }
    public UUID defending() { return defending; }
    public int mobCommitments() { return committed.size(); }
    public int strikes() { return strikes; }
    public int counters() { return counters; }
    public boolean refuses(UUID player) { return distrustAll || refused.contains(player); }

    /**
     * Returns a growing retry delay: 60 ticks after the first failure, 80 after the second, and
     * capped at 200 from the eighth on.
     */
    public int navigationFailed() {
        navigationFailures++;
        return Math.min(200, 40 + 20 * navigationFailures);
    }
    public void navigationProgress() { navigationFailures = 0; }
    public int travelLength(int random) {
        // After any failure, legs shrink to 1–3. Otherwise they are 6–11.
        return navigationFailures > 0 ? 1 + Math.floorMod(random, 3) : 6 + Math.floorMod(random, 6);
    }
    public double retreatHeading(double away) {
        // Cycles the escape direction through 0, +45°, -45°, +90° and -90° as failures accumulate.
        // For example, 3 failures give away plus π/2, and 5 give away unchanged.
        double offset = switch (navigationFailures % 5) {
            case 1 -> Math.PI / 4;
            case 2 -> -Math.PI / 4;
            case 3 -> Math.PI / 2;
            case 4 -> -Math.PI / 2;
            default -> 0;
        };
        return away + offset;
    }
    public boolean canHunt(long time) {
        return hunter && !fleeing && fighting == null && defending == null && time >= huntAfter
                && committed.size() < MAX_MOBS && strikes < MAX_STRIKES;
    }
    /**
     * Defensive commits skip the hunt checks and the aborted list but still respect the flee,
     * defense, strike and fighting guards.
     */
    public boolean commit(UUID target, long time, boolean defense) {
        if (!hunter || target == null || fleeing || defending != null || strikes >= MAX_STRIKES || fighting != null) return false;
        if (!defense && (!canHunt(time) || aborted.contains(target))) return false;
        // A new target beyond the limit makes the adventurer flee instead.
        if (!committed.contains(target) && committed.size() >= MAX_MOBS) { flee(time); return false; }
        // A target whose first commitment has expired can never be fought again.
        if (deadlines.containsKey(target) && time >= deadlines.get(target)) return false;
        committed.add(target);
        fighting = target;
        // Each target keeps the deadline from its first commitment.
        fightUntil = deadlines.computeIfAbsent(target, ignored -> time + COMMIT);
        lostSight = -1;
        return true;
    }
    /**
     * Keeps fighting while the target is valid, health is above 8, fewer than 3 players are near,
     * the deadline has not passed, home is within 12 blocks, sight was lost for under 60 ticks,
     * and strikes remain. For example, losing sight at tick 100 ends the fight at tick 160.
     */
    public boolean continueFight(long time, double homeDistanceSquared, boolean visible, boolean valid,
                                 float health, int nearbyPlayers) {
        if (fighting == null) return false;
        if (visible) lostSight = -1;
        else if (lostSight < 0) lostSight = time;
        boolean keep = valid && health > 8.0f && nearbyPlayers < 3 && time < fightUntil
                && homeDistanceSquared <= 144.0 && (lostSight < 0 || time - lostSight < 60)
                && strikes < MAX_STRIKES;
        if (keep) return true;
        abort(time);
        if (health <= 8.0f || nearbyPlayers >= 3 || strikes >= MAX_STRIKES) fleeing = true;
        return false;
    }
    /**
     * Counts a strike only for the current target before its deadline, at most once per
     * STRIKE_PERIOD. That period is shared with counter through lastStrike.
     */
    public boolean mobStrike(UUID target, long hurtTimestamp) {
        if (!Objects.equals(fighting, target) || target == null || hurtTimestamp >= fightUntil
                || strikes >= MAX_STRIKES || hurtTimestamp - lastStrike < STRIKE_PERIOD) return false;
        lastStrike = hurtTimestamp;
        strikes++;
        return true;
    }
    public void abort(long time) {
        // An aborted target is never committed again except defensively, and hunting pauses for
        // COOLDOWN.
        if (fighting != null) aborted.add(fighting);
        fighting = null;
        lostSight = -1;
        huntAfter = Math.max(huntAfter, time + COOLDOWN);
        if (committed.size() >= MAX_MOBS || strikes >= MAX_STRIKES) fleeing = true;
    }
    public void flee(long time) { abort(time); defending = null; defenseUntil = 0; fleeing = true; }

    /**
     * A player's first hit yields WARN. A later hit marks the player as refused and yields
     * RETREAT. It yields DEFEND instead if it comes within 200 ticks of the previous hit and a
     * healthy, non-fleeing hunter with counters left is in PvP. DEFEND opens a 160-tick window.
     */
    public Assault assaulted(UUID player, long time, boolean pvp, float health) {
        abort(time);
        if (player == null) { defending = null; defenseUntil = 0; return Assault.RETREAT; }
        Long predecessor = hits.get(player);
        // Once 64 players are tracked, an unknown attacker switches to refusing everyone and is
        // not recorded, so it still gets WARN.
        if (hits.size() >= MAX_HITS && !hits.containsKey(player)) distrustAll = true;
        else hits.put(player, time);
        boolean confirmed = predecessor != null && time >= predecessor
                && time - predecessor <= DEFENSE_CONFIRM;
        if (predecessor != null) refused.add(player);
        if (confirmed && hunter && pvp && health > 8.0f && counters < MAX_COUNTERS && !fleeing) {
            // Start a new defense window for a different or expired defender.
            if (!player.equals(defending) || time >= defenseUntil) {
                defending = player;
                defenseUntil = time + DEFENSE;
            }
            return Assault.DEFEND;
        }
        defending = null;
        defenseUntil = 0;
        return predecessor == null ? Assault.WARN : Assault.RETREAT;
    }
    public boolean counter(UUID player, long time, boolean success, boolean pvpSurvivor, boolean pvp) {
        // An invalid or expired defense ends with a cooldown. A missed or too-early counter just
        // returns false and keeps the window open.
        if (defending == null || !defending.equals(player) || time >= defenseUntil
                || counters >= MAX_COUNTERS || !pvp || !pvpSurvivor) {
            endDefense(time);
            return false;
        }
        if (!success || time - lastStrike < STRIKE_PERIOD) return false;
        lastStrike = time;
        counters++;
        return true;
    }
    public boolean defenseActive(long time) { return defending != null && time < defenseUntil && counters < MAX_COUNTERS; }
    public void endDefense(long time) { defending = null; defenseUntil = 0; huntAfter = Math.max(huntAfter, time + COOLDOWN); }
    public static boolean acceptedDamage(float healthBefore, float absorptionBefore, float healthAfter,
                                         float absorptionAfter, boolean damageResult) {
        // Counts a hit only when the damage call succeeded and health or absorption actually
        // dropped.
        return damageResult && (healthAfter < healthBefore || absorptionAfter < absorptionBefore);
    }

    public static boolean night(long dayTime) {
        // Night covers ticks 13000 up to, but not including, 23000 after reducing the time modulo
        // QuestCalendar.DAY_TICKS.
        long time = Math.floorMod(dayTime, QuestCalendar.DAY_TICKS);
        return time >= 13000 && time < 23000;
    }
}

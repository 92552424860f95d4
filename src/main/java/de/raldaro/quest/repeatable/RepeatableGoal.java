package de.raldaro.quest.repeatable;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.reward.VanillaRewardRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * One counted objective of a daily or weekly quest. Counted goals keep their progress in the
 * player's trade-route ints under their key; a held goal counts the items carried at turn-in and
 * stores nothing.
 */
public final class RepeatableGoal {
    /** What feeds a goal: a broken block, a used entity, a killed entity, a statistic, held items. */
    public enum Kind { BREAK, USE, KILL, STAT, HELD }

    /** A use of an entity with the stack in hand that counts. */
    @FunctionalInterface
    public interface UseMatch {
        boolean test(ServerPlayer player, Entity entity, ItemStack inHand);
    }

    private final Kind kind;
    private final String key;
    private final int target;
    private final Predicate<BlockState> block;
    private final UseMatch use;
    private final Predicate<Entity> kill;
    private final Stat<?> stat;
    private final Item item;
    // Flag prefix that makes each used entity count once, or null.
    private final String distinctPrefix;

    /**
     * Only the field that matches the kind is non-null. Each on* method checks the kind before
     * using its field.
     */
    private RepeatableGoal(Kind kind, String key, int target, Predicate<BlockState> block, UseMatch use,
                           Predicate<Entity> kill, Stat<?> stat, Item item, String distinctPrefix) {
        this.kind = kind;
        this.key = key;
        this.target = target;
        this.block = block;
        this.use = use;
        this.kill = kill;
        this.stat = stat;
        this.item = item;
        this.distinctPrefix = distinctPrefix;
    }

    public static RepeatableGoal broken(String key, int target, Predicate<BlockState> match) {
        return new RepeatableGoal(Kind.BREAK, key, target, match, null, null, null, null, null);
    }

    public static RepeatableGoal used(String key, int target, UseMatch match) {
        return new RepeatableGoal(Kind.USE, key, target, null, match, null, null, null, null);
    }

    /** Each entity counts once; the entities seen are kept as flags under the prefix. */
    public static RepeatableGoal usedDistinct(String key, String prefix, int target, UseMatch match) {
        return new RepeatableGoal(Kind.USE, key, target, null, match, null, null, null, prefix);
    }

    public static RepeatableGoal killed(String key, int target, Predicate<Entity> match) {
        return new RepeatableGoal(Kind.KILL, key, target, null, null, match, null, null, null);
    }

    /** Counts how far a statistic rose since the quest began; the start value is kept under key + ".base". */
    public static RepeatableGoal stat(String key, int target, Stat<?> stat) {
        return new RepeatableGoal(Kind.STAT, key, target, null, null, null, stat, null, null);
    }

    public static RepeatableGoal held(Item item, int target) {
        // The key stays empty because a held goal never reads or writes a trade-route int.
        return new RepeatableGoal(Kind.HELD, "", target, null, null, null, null, item, null);
    }

    public Kind kind() {
        return kind;
    }

    /** The target for the quest's profile, scaled like the repeatable rewards. */
    public int target(RepeatableTargetProfile profile) {
        // The stored target is unscaled and is scaled on every call, so a change of profile
        // changes the target right away.
        return VanillaRewardRegistry.scale(target, profile);
    }

    /** Progress so far; a held goal reads the inventory of the online player (0 when offline). */
    public int current(PlayerQuestData data, ServerPlayer player) {
        if (kind == Kind.HELD) {
            return player == null ? 0 : count(player, item);
        }
        return data.getTradeRouteInt(key);
    }

    public boolean done(PlayerQuestData data, ServerPlayer player, RepeatableTargetProfile profile) {
        return current(data, player) >= target(profile);
    }

    /** Starts the goal afresh when its quest is accepted. */
    public void begin(PlayerQuestData data, ServerPlayer player) {
        if (kind == Kind.HELD) {
            return;
        }
        data.setTradeRouteInt(key, 0);
        if (kind == Kind.STAT) {
            // The start value is the statistic at acceptance, or 0 when the player is offline.
            // Progress is later measured against this value.
            data.setTradeRouteInt(key + ".base", statValue(player, stat));
        }
        if (distinctPrefix != null) {
            // This loops over a copy because the flags are cleared while the loop runs.
            for (String flag : new ArrayList<>(data.getTradeRouteFlags())) {
                if (flag.startsWith(distinctPrefix)) {
                    data.setTradeRouteFlag(flag, false);
                }
            }
        }
    }

    public boolean onBreak(PlayerQuestData data, RepeatableTargetProfile profile, BlockState state) {
        return kind == Kind.BREAK && block.test(state) && step(data, profile);
    }

    public boolean onUse(PlayerQuestData data, RepeatableTargetProfile profile, ServerPlayer player,
                         Entity entity, ItemStack inHand) {
        // The cap is checked before any distinct flag is set. Entities met after the target is
        // reached are therefore not recorded, and step below cannot fail.
        if (kind != Kind.USE || !use.test(player, entity, inHand) || data.getTradeRouteInt(key) >= target(profile)) {
            return false;
        }
        if (distinctPrefix != null) {
            // There is one flag per entity UUID. The flag persists until begin clears the prefix,
            // so the same entity never counts twice in one quest.
            String flag = distinctPrefix + entity.getUUID();
            if (data.hasTradeRouteFlag(flag)) {
                return false;
            }
            data.setTradeRouteFlag(flag, true);
        }
        return step(data, profile);
    }

    public boolean onKill(PlayerQuestData data, RepeatableTargetProfile profile, Entity killed) {
        return kind == Kind.KILL && kill.test(killed) && step(data, profile);
    }

    /** A statistic goal follows the statistic's rise since the start, capped at the target. */
    public boolean onTick(PlayerQuestData data, RepeatableTargetProfile profile, ServerPlayer player) {
        if (kind != Kind.STAT) {
            return false;
        }
        // The rise is clamped to the range 0 to target. With a base of 120, a statistic of 150 and
        // a target of 20, the result is 20. A statistic below its base gives 0.
        int value = Math.max(0, Math.min(target(profile),
                statValue(player, stat) - data.getTradeRouteInt(key + ".base")));
        // An unchanged value returns false, so a tick with no rise neither saves nor refreshes the
        // UI.
        if (value == data.getTradeRouteInt(key)) {
            return false;
        }
        data.setTradeRouteInt(key, value);
        return true;
    }

    // Counting stops at the target, so extra kills or harvests change nothing.
    private boolean step(PlayerQuestData data, RepeatableTargetProfile profile) {
        int value = data.getTradeRouteInt(key);
        if (value >= target(profile)) {
            return false;
        }
        data.setTradeRouteInt(key, value + 1);
        return true;
    }

    /** The items every held goal needs, for taking them at turn-in. */
    public static Map<Item, Integer> heldItems(List<RepeatableGoal> goals, RepeatableTargetProfile profile) {
        var items = new LinkedHashMap<Item, Integer>();
        for (RepeatableGoal goal : goals) {
            if (goal.kind == Kind.HELD) {
                // Held goals for the same item add up: two goals of 8 bread take 16.
                items.merge(goal.item, goal.target(profile), Integer::sum);
            }
        }
        return items;
    }

    /** Counts an item in the main inventory and the offhand. */
    public static int count(ServerPlayer player, Item item) {
        if (player == null || item == null) {
            return 0;
        }
        Inventory inventory = player.getInventory();
        int total = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            // Main inventory slots and the offhand count; armor slots are skipped.
            if (slot >= Inventory.INVENTORY_SIZE && slot != Inventory.SLOT_OFFHAND) {
                continue;
            }
            ItemStack stack = inventory.getItem(slot);
            if (stack.is(item)) {
                total += stack.getCount();
            }
        }
        return total;
    }

    /** Takes every listed amount, or nothing when any is short; an empty list succeeds. */
    public static boolean take(ServerPlayer player, Map<Item, Integer> items) {
        if (player == null) {
            // An offline player can only satisfy an empty list.
            return items.isEmpty();
        }
        // Every amount is checked before anything is taken, so a shortage in one item leaves the
        // whole inventory untouched.
        for (Map.Entry<Item, Integer> entry : items.entrySet()) {
            if (count(player, entry.getKey()) < entry.getValue()) {
                return false;
            }
        }
        Inventory inventory = player.getInventory();
        for (Map.Entry<Item, Integer> entry : items.entrySet()) {
            int left = entry.getValue();
            // Items are taken from the lowest slots first, and the loop stops once the amount is
            // met.
            for (int slot = 0; slot < inventory.getContainerSize() && left > 0; slot++) {
                if (slot >= Inventory.INVENTORY_SIZE && slot != Inventory.SLOT_OFFHAND) {
                    continue;
                }
                ItemStack stack = inventory.getItem(slot);
                if (stack.is(entry.getKey())) {
                    int taken = Math.min(left, stack.getCount());
                    stack.shrink(taken);
                    left -= taken;
                    if (stack.isEmpty()) {
                        inventory.setItem(slot, ItemStack.EMPTY);
                    }
                }
            }
        }
        inventory.setChanged();
        return true;
    }

    public static int statValue(ServerPlayer player, Stat<?> stat) {
        return player == null ? 0 : player.getStats().getValue(stat);
    }
}

// Stand-in for the game's mob brain (net.minecraft.world.entity.ai.Brain): memories, activities and the active activity.
package net.minecraft.world.entity.ai;

import com.google.common.collect.ImmutableList;
import com.mojang.datafixers.util.Pair;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.schedule.Activity;

/**
 * Plain: the brain only holds what it is given. It never ticks its behaviours and has no sensors;
 * whoever owns a behaviour runs it. Only registered memory types hold values.
 */
public class Brain<E extends LivingEntity> {
    private final Map<MemoryModuleType<?>, Optional<?>> memories = new HashMap<>();
    private final Map<Activity, List<? extends Pair<Integer, ? extends BehaviorControl<? super E>>>> behaviours = new HashMap<>();
    private final Map<Activity, Set<Pair<MemoryModuleType<?>, MemoryStatus>>> requirements = new HashMap<>();
    private final Map<Activity, Set<MemoryModuleType<?>>> erasedOnExit = new HashMap<>();
    private Activity defaultActivity = Activity.IDLE;
    /**
     * A single active activity; the game also keeps its core activities active beside it.
     */
    private Activity activeActivity;

    /** Sensors, extra inputs and the random source are accepted but not simulated. */
    public Brain(Collection<? extends MemoryModuleType<?>> memoryTypes, Collection<?> sensorTypes,
            Collection<?> extra, Map<MemoryModuleType<?>, ?> saved, RandomSource random) {
        for (MemoryModuleType<?> type : memoryTypes) memories.put(type, Optional.ofNullable(saved.get(type)));
    }

    /** Throws for a memory type this brain does not know, as the game does. */
    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        Optional<?> value = memories.get(type);
        if (value == null) throw new IllegalStateException("Unregistered memory fetched: " + type);
        return (Optional<U>) value;
    }

    /** Ignored for a memory type this brain does not know. */
    public <U> void setMemory(MemoryModuleType<U> type, U value) {
        if (memories.containsKey(type)) memories.put(type, Optional.ofNullable(value));
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        setMemory(type, null);
    }

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        Optional<?> value = memories.get(type);
        return value != null && value.isPresent();
    }

    public void addActivity(Activity activity,
            ImmutableList<? extends Pair<Integer, ? extends BehaviorControl<? super E>>> behaviours,
            Set<Pair<MemoryModuleType<?>, MemoryStatus>> requirements, Set<MemoryModuleType<?>> erasedOnExit) {
        this.behaviours.put(activity, behaviours);
        this.requirements.put(activity, Set.copyOf(requirements));
        this.erasedOnExit.put(activity, Set.copyOf(erasedOnExit));
    }

    public void setDefaultActivity(Activity activity) {
        defaultActivity = activity;
    }

    /**
     * Makes the activity the active one when it was added and its memory requirements hold,
     * otherwise the default activity; leaving an activity erases its exit memories.
     */
    public void setActiveActivityIfPossible(Activity activity) {
        Activity next = behaviours.containsKey(activity) && requirementsMet(activity) ? activity : defaultActivity;
        if (next == activeActivity) return;
        if (activeActivity != null) erasedOnExit.getOrDefault(activeActivity, Set.of()).forEach(this::eraseMemory);
        activeActivity = next;
    }

    public boolean isActive(Activity activity) {
        return activity == activeActivity;
    }

    private boolean requirementsMet(Activity activity) {
        for (Pair<MemoryModuleType<?>, MemoryStatus> requirement : requirements.get(activity)) {
            boolean registered = memories.containsKey(requirement.getFirst());
            boolean present = hasMemoryValue(requirement.getFirst());
            boolean met = switch (requirement.getSecond()) {
                case VALUE_PRESENT -> present;
                case VALUE_ABSENT -> registered && !present;
                case REGISTERED -> registered;
            };
            if (!met) return false;
        }
        return true;
    }

    /** Saved memories: present values by memory type. */
    public record Packed(Map<MemoryModuleType<?>, Object> memories) {
    }
}

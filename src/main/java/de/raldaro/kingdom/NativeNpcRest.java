/*
 * Runs the vanilla SleepInBed and WakeUp behaviours for an NPC outside the usual villager brain
 * setup. makeBrain builds a brain that holds only the memories these behaviours use. attach gives
 * that brain a REST activity running SleepInBed and an empty IDLE default. After that, sleep is
 * called repeatedly while the NPC should rest, and wake is called once to end the rest. The
 * behaviour objects live on the instance, so their RUNNING status carries from one call to the
 * next, and sharing an instance between NPCs would share that status.
 */
package de.raldaro.kingdom;

import com.google.common.collect.ImmutableList;
import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.ai.behavior.SleepInBed;
import net.minecraft.world.entity.ai.behavior.WakeUp;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.level.Level;

/** Vanilla villager SleepInBed and WakeUp in a restricted brain. */
public final class NativeNpcRest {
	/**
	 * Its status decides, in sleep and wake, whether the behaviour is ticked, started or stopped.
	 */
	private final SleepInBed sleep = new SleepInBed();
	private final BehaviorControl<LivingEntity> wake = WakeUp.create();

	public static Brain<LivingEntity> makeBrain(Brain.Packed memories) {
		return new RestBrain(memories);
	}

	private static final class RestBrain extends Brain<LivingEntity> {
		private RestBrain(Brain.Packed memories) {
			// Only these five memory types are registered, and the random source is seeded with 0
			// so the brain's randomness is repeatable.
			super(List.of(MemoryModuleType.HOME, MemoryModuleType.LAST_WOKEN,
				MemoryModuleType.LAST_SLEPT, MemoryModuleType.WALK_TARGET,
				MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE), List.of(), List.of(),
				memories.memories(), RandomSource.create(0));
		}
	}

	public void attach(Brain<?> brain) {
		// SleepInBed at priority 0 is the only REST behaviour, and no memory conditions gate the
		// activity.
		brain.addActivity(Activity.REST, ImmutableList.of(Pair.of(0, sleep)),
			Set.of(), Set.of());
		// IDLE has no behaviours; because it is both the default and the active activity, the NPC
		// only rests after prepare switches to REST.
		brain.addActivity(Activity.IDLE, ImmutableList.of(), Set.of(), Set.of());
		brain.setDefaultActivity(Activity.IDLE);
		brain.setActiveActivityIfPossible(Activity.IDLE);
	}

	void prepare(Brain<?> brain, ResourceKey<Level> dimension, BlockPos foot) {
		// SleepInBed finds its bed through HOME, so setting HOME to foot in this dimension picks
		// which bed it targets.
		brain.setMemory(MemoryModuleType.HOME, GlobalPos.of(dimension, foot));
		brain.setActiveActivityIfPossible(Activity.REST);
	}

	void prepareWake(Brain<?> brain) { brain.setActiveActivityIfPossible(Activity.IDLE); }

	public boolean sleep(ServerLevel world, LivingEntity npc, BlockPos foot) {
		prepare(npc.getBrain(), world.dimension(), foot);
		long time = world.getGameTime();
		// Once started, the behaviour is ticked rather than restarted, and tickOrStop may end it
		// when its conditions fail.
		if (sleep.getStatus() == Behavior.Status.RUNNING) sleep.tickOrStop(world, npc, time);
		else sleep.tryStart(world, npc, time);
		// Success requires the NPC to be asleep exactly at foot, not merely asleep somewhere else.
		return npc.isSleeping() && npc.getSleepingPos().filter(foot::equals).isPresent();
	}

	public void wake(ServerLevel world, LivingEntity npc) {
		prepareWake(npc.getBrain());
		// Stopping a running sleep resets its status, so the next sleep call starts it afresh
		// instead of ticking a stale run.
		if (sleep.getStatus() == Behavior.Status.RUNNING) sleep.doStop(world, npc, world.getGameTime());
		wake.tryStart(world, npc, world.getGameTime());
	}
}

/*
 * Drives one tick of a kingdom NPC's routine, in a fixed order. First it sets the torch in hand by
 * role and clock. Next comes the threat response, which wakes the NPC, seeks shelter and warns.
 * Then come the leader's small talk with the innkeeper, the storekeeper's patrol, and other roles
 * walking to their workplace with a warning when navigation fails. `tick` returns true only when a
 * threat was handled, which skips all later routines. `hostile` is the entity filter used in the
 * threat scan.
 */
package de.raldaro.kingdom;

import de.raldaro.entity.KingdomNpcEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.NeutralMob;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.piglin.AbstractPiglin;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;

final class NativeNpcActivities {
    private NativeNpcActivities() {
    }

    /**
     * A monster counts when it is alive, present and AI-driven, and either already has a target or
     * is not a neutral mob, spider or piglin.
     */
    static boolean hostile(Monster enemy) {
        return enemy.isAlive() && !enemy.isRemoved() && !enemy.isNoAi()
                && (enemy.getTarget() != null
                || !(enemy instanceof NeutralMob) && !(enemy instanceof Spider)
                && !(enemy instanceof AbstractPiglin));
    }

    /**
     * Returns true only on a threat tick. A null report still lets the torch update run before
     * returning false.
     */
    static boolean tick(
            ServerLevel world, KingdomNpcEntity npc, KingdomPersonRegistry.View person,
            KingdomAnchorRegistry.AnchorView anchor, BuildingScanner.Report report, long now) {
        boolean torch = StaffRoutinePolicy.torch(person.role(), world.getOverworldClockTime());
        if (torch && !npc.getMainHandItem().is(Items.TORCH)) {
            npc.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.TORCH));
        } else if (!torch && npc.getMainHandItem().is(Items.TORCH)) {
            npc.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
        // Assumes the NPC's navigation is a `KingdomNpcNavigation`; any other type fails the cast.
        var navigation = (KingdomNpcNavigation) npc.getNavigation();
        if (report == null) {
            return false;
        }
        // Threats are ignored on peaceful, and the scan runs only when chunks within 8 blocks of
        // the NPC are loaded.
        if (world.getDifficulty() != Difficulty.PEACEFUL
                && NativeNpcPathPolicy.loaded(npc.blockPosition(), 0, 8.0F,
                (chunkX, chunkZ) -> world.hasChunkAt(new BlockPos(
                        chunkX * 16, npc.blockPosition().getY(), chunkZ * 16)))) {
            var hostiles = new ArrayList<Monster>();
            // At most 16 matching monsters within 8 blocks are collected. The nearest one in line
            // of sight becomes the threat.
            world.getEntities(EntityTypeTest.forClass(Monster.class),
                    new AABB(npc.blockPosition()).inflate(8.0), NativeNpcActivities::hostile,
                    hostiles, 16);
            var threat = hostiles.stream()
                    .filter(enemy -> npc.getSensing().hasLineOfSight(enemy))
                    .min(Comparator.comparingDouble(npc::distanceToSqr));
            if (threat.isPresent()) {
                var state = LivingKingdomsState.get(world.getServer());
                // A sleeping NPC with a bed lease is woken before it flees.
                state.people().beds().lease(person.id())
                        .ifPresent(lease -> NativeInnBeds.wake(world, npc, lease));
                // `floor` always includes the current building. `covered` counts it as shelter
                // only when it is an inn or council hall.
                var floor = new HashSet<>(report.walkable());
                var covered = new HashSet<BlockPos>();
                if (anchor.role() == BuildingScanner.Role.INN
                        || anchor.role() == BuildingScanner.Role.COUNCIL) {
                    covered.addAll(report.walkable());
                }
                // Shelters come from the visited village if there is one, otherwise the home
                // village.
                for (var safeRole : List.of(BuildingScanner.Role.INN, BuildingScanner.Role.COUNCIL)) {
                    var safe = state.anchors().official(person.visit() == null
                            ? person.village() : person.visit(), safeRole);
                    // A shelter is skipped when it may not spawn, lies more than 24 blocks away
                    // (576 squared), or has unloaded chunks over its horizontal range.
                    if (safe.isEmpty() || !state.anchors().maySpawn(safe.get().id(), now) ||
                            safe.get().position().distSqr(npc.blockPosition()) > 576.0) {
                        continue;
                    }
                    if (!NativeNpcPathPolicy.loaded(safe.get().position(), 0,
                            safe.get().range().horizontal,
                            (chunkX, chunkZ) -> world.hasChunkAt(new BlockPos(
                                    chunkX * 16, safe.get().position().getY(), chunkZ * 16)))) {
                        continue;
                    }
                    state.anchors().report(safe.get().id()).ifPresent(room -> {
                        floor.addAll(room.walkable());
                        covered.addAll(room.walkable());
                    });
                }
                // Navigation receives the combined floor set before the shelter route is chosen.
                navigation.certifyFloors(floor, now);
                var destination = StaffRoutinePolicy.shelter(covered, floor,
                        npc.blockPosition(), threat.get().blockPosition());
                if (destination.isPresent() && !npc.isSleeping()) {
                    var target = destination.get();
                    var current = navigation.getPath();
                    // It re-paths only when idle, pathless, or heading elsewhere, so an ongoing
                    // escape is not restarted every tick. The NPC aims at the block centre at
                    // speed 1.25.
                    if (navigation.isDone() || current == null || !current.getTarget().equals(target)) {
                        navigation.moveTo(target.getX() + 0.5, target.getY(), target.getZ() + 0.5, 1.25);
                    }
                } else {
                    // Without a shelter, or while still asleep, the NPC halts instead of
                    // wandering.
                    navigation.stop();
                }
                // The warning is spoken only when `beginWarning(now)` allows it.
                if (npc.beginWarning(now)) {
                    say(world, npc, Component.translatable(
                            "message.village-quest.kingdom.warning.hostile", person.name()));
                }
                return true;
            }
        }
        // A leader at home and awake may chat with the village innkeeper, whose person record
        // `ensure` provides, but only if there is an inn that may spawn.
        if (person.role() == KingdomPersonRegistry.Role.LEADER
                && person.visit() == null && !npc.isSleeping()) {
            var state = LivingKingdomsState.get(world.getServer());
            state.anchors().official(person.village(), BuildingScanner.Role.INN)
                    .filter(a -> state.anchors().maySpawn(a.id(), now))
                    .ifPresent(a -> state.people().ensure(person.village(),
                            KingdomPersonRegistry.Role.INNKEEPER, 0)
                            .filter(p -> p.body() != null)
                            .ifPresent(p -> {
                                // The partner must be loaded, available, awake, within 6 blocks
                                // (36 squared) and visible, and `beginSmallTalk` must allow a new
                                // exchange.
                                if (world.getEntity(p.body()) instanceof KingdomNpcEntity partner
                                        && KingdomNpcService.available(world, partner).isPresent()
                                        && !partner.isSleeping()
                                        && npc.distanceToSqr(partner) <= 36.0
                                        && npc.hasLineOfSight(partner)
                                        && npc.beginSmallTalk(now)) {
                                    // The parity of `personality` picks a matching question and
                                    // answer key pair.
                                    int variant = person.personality() % 2;
                                    NpcSpeechService.exchange(world, npc, partner,
                                            Component.translatable("message.village-quest.kingdom."
                                                    + "smalltalk.question." + variant),
                                            Component.translatable("message.village-quest.kingdom."
                                                    + "smalltalk.answer." + variant));
                                }
                            }));
        }
        // An idle, awake storekeeper whose `beginPatrol` succeeds walks slowly (0.6) to a patrol
        // point, unless that point is its current block.
        if (person.role() == KingdomPersonRegistry.Role.STOREKEEPER && !npc.isSleeping()
                && navigation.isDone() && npc.beginPatrol(now)) {
            StaffRoutinePolicy.patrol(report.walkable(), anchor.position(),
                            person.appearanceSeed(), now)
                    .filter(point -> !point.equals(npc.blockPosition()))
                    .ifPresent(point -> navigation.moveTo(point.getX() + 0.5,
                            point.getY(), point.getZ() + 0.5, 0.6));
        }
        boolean attemptedWork = false;
        boolean movingToWork = false;
        // Storekeepers and innkeepers never walk to a work tile. Other awake, idle roles default
        // to the block in front of their anchor.
        if (person.role() != KingdomPersonRegistry.Role.STOREKEEPER
                && person.role() != KingdomPersonRegistry.Role.INNKEEPER
                && !npc.isSleeping() && navigation.isDone()) {
            var work = anchor.position().relative(anchor.facing());
            if (person.role() == KingdomPersonRegistry.Role.MARKET_TRADER) {
                var place = LivingKingdomsState.get(world.getServer()).marketDays()
                        .appearancePlace(anchor.villageId(), person.id(), now);
                // A market trader with no appearance place this tick returns at once, skipping the
                // navigation warning as well.
                if (place.isEmpty()) {
                    return false;
                }
                work = place.get().position();
            }
            // It moves only to a tile that is part of the building's walkable floor and more than
            // 2 blocks away (4 squared).
            if (report.walkable().contains(work)
                    && npc.blockPosition().distSqr(work) > 4.0) {
                attemptedWork = true;
                movingToWork = navigation.moveTo(work.getX() + 0.5,
                        work.getY(), work.getZ() + 0.5, 0.65);
            }
        }
        // Whether a failed or skipped workplace move deserves a warning is left to
        // `workplaceWarning`. It still needs the warning gate.
        if (NativeNpcPathPolicy.workplaceWarning(attemptedWork, movingToWork, navigation.failure())
                && npc.beginWarning(now)) {
            say(world, npc, Component.translatable(
                    "message.village-quest.kingdom.navigation.wait", person.name()));
        }
        return false;
    }

    /**
     * Spoken through `NpcSpeechService.nearby`, which chooses who hears it.
     */
    static void say(ServerLevel world, KingdomNpcEntity npc, Component message) {
        NpcSpeechService.nearby(world, npc, message);
    }
}

/*
 * Runs a hosted server with one joined client through three ambient adventurer scenarios: a
 * wanderer arriving on paved road and the cap on adventurers near a player, a nightrunner hunting
 * a zombie at night and surviving a save and load, and a nightrunner answering a first and a
 * second hit. Each test starts a Host in its own temporary world and stops it in a finally block,
 * so a failed assertion still shuts the server down. The tests pave dirt paths at y 63, and
 * entities are placed at y 64 to stand on them.
 */
package de.raldaro.ambient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.raldaro.entity.AmbientAdventurerEntity;
import de.raldaro.network.NpcSpeechPayload;
import de.raldaro.registry.ModEntities;

import java.nio.file.Path;
import java.util.List;

import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AmbientAdventurerServiceTest {
    /**
     * Collects every AmbientAdventurerEntity in the overworld that is not yet removed; the tests
     * count arrivals and turned-away adventurers through this list.
     */
    private static List<AmbientAdventurerEntity> adventurers(Host host) {
        return host.overworld().getAllEntities().stream().filter(AmbientAdventurerEntity.class::isInstance)
                .map(AmbientAdventurerEntity.class::cast).filter(entity -> !entity.isRemoved()).toList();
    }

    /**
     * Creates an adventurer with the given nightrunner flag and 0 as the second argument to
     * initialize, places it at y 64 and adds it to the overworld. Callers check isRemoved right
     * after this returns, without a tick, so any turning away must already have happened during
     * addFreshEntity.
     */
    private static AmbientAdventurerEntity adventurer(Host host, boolean nightrunner, double x, double z) {
        AmbientAdventurerEntity npc = ModEntities.AMBIENT_ADVENTURER.create(host.overworld(), EntitySpawnReason.EVENT);
        npc.initialize(nightrunner, 0);
        npc.setPos(x, 64, z);
        host.overworld().addFreshEntity(npc);
        return npc;
    }

    @Test
    void aWandererArrivesOnTheRoadAwayFromThePlayerAndNoMoreThanTwoStayNear(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            // A paved square around the corner of four 128-block regions; the player stands in each in turn.
            pave(host, 80);
            Client client = host.join("Alex");
            BlockPos[] spots = {new BlockPos(10, 64, 10), new BlockPos(-10, 64, 10), new BlockPos(-10, 64, -10),
                    new BlockPos(10, 64, -10)};
            BlockPos at = spots[0];
            // Tries for up to 600 rounds of 20 ticks, which is 12,000 ticks, and moves the player
            // to the next of the four spots each round. The loop stops once any adventurer exists,
            // and at keeps the spot stood on last, so the distance check below measures from
            // there.
            for (int round = 0; round < 600 && adventurers(host).isEmpty(); round++) {
                at = spots[round % 4];
                client.player().teleportTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
                host.tick(20);
            }
            assertEquals(1, adventurers(host).size());
            AmbientAdventurerEntity arrived = adventurers(host).getFirst();
            assertFalse(arrived.isNightrunner());
            // distSqr gives the squared block distance and the root gives the straight-line
            // distance. For example, 40 blocks east and 30 north gives 50, which falls within the
            // accepted range of 39 to 65.
            double distance = Math.sqrt(arrived.blockPosition().distSqr(at));
            assertTrue(distance >= 39 && distance <= 65, "arrived " + distance + " blocks away");

            // Two more step in beside the player: the caps turn the second away.
            AmbientAdventurerEntity second = adventurer(host, false, at.getX() + 3.5, at.getZ() + 0.5);
            // The second adventurer stands 3 blocks east of the player and the third 3 blocks
            // west, so both are well inside the nearby range.
            AmbientAdventurerEntity third = adventurer(host, false, at.getX() - 3.5, at.getZ() + 0.5);
            assertFalse(second.isRemoved());
            assertTrue(third.isRemoved());
        } finally {
            host.stop();
        }
    }

    @Test
    void aNightrunnerHuntsAZombieAtNightAndItsKillDropsNoLoot(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            pave(host, 35);
            Client client = host.join("Alex");
            client.player().teleportTo(0.5, 64, 20.5);
            // Day time 14,000 is night, which the nightrunner needs to go hunting.
            host.overworld().setDayTime(14_000);
            AmbientAdventurerEntity runner = adventurer(host, true, 0.5, 0.5);
            // The hunted zombie stands 3 blocks from the runner; the other stands 30 blocks away,
            // still on the paved square of size 35, and is left for the player.
            Monster hunted = zombie(host, 3.5);
            Monster other = zombie(host, 30.5);
            // Gives the hunt at most 1,200 ticks and stops as soon as the hunted zombie dies.
            for (int tick = 0; tick < 1200 && hunted.isAlive(); tick++) host.tick();
            assertFalse(hunted.isAlive());
            assertTrue(runner.isAlive());
            // Saved as its chunk unloads and loaded again, it is still the same nightrunner.
            TagValueOutput saved = TagValueOutput.createWithContext(new ProblemReporter.Collector(), runner.registryAccess());
            // The runner is written through TagValueOutput and then discarded, so the reloaded
            // copy is the only adventurer left in the world.
            runner.saveWithoutId(saved);
            runner.discard();
            AmbientAdventurerEntity loaded = ModEntities.AMBIENT_ADVENTURER.create(host.overworld(), EntitySpawnReason.EVENT);
            loaded.load(TagValueInput.create(new ProblemReporter.Collector(), runner.registryAccess(), saved.buildResult()));
            host.overworld().addFreshEntity(loaded);
            host.tick();
            assertTrue(loaded.isNightrunner());
            assertEquals(runner.profileIndex(), loaded.profileIndex());
            // The player's own kill keeps its loot.
            client.attack(other, 100);
            // The drop chance of 2.0 rules out chance as the reason for a missing sword. Exactly
            // one iron sword lying in the world therefore shows that the nightrunner's kill
            // dropped nothing and the player's kill dropped its sword.
            assertEquals(List.of(Items.IRON_SWORD), host.overworld().getAllEntities().stream()
                    .filter(ItemEntity.class::isInstance).map(entity -> ((ItemEntity) entity).getItem().getItem()).toList());
        } finally {
            host.stop();
        }
    }

    @Test
    void aNightrunnerWarnsAtTheFirstHitAndStrikesBackAtTheSecond(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            pave(host, 20);
            Client client = host.join("Alex");
            client.player().teleportTo(0.5, 64, 1.5);
            AmbientAdventurerEntity runner = adventurer(host, true, 0.5, 0.5);
            // A 1-point hit is the first provocation; the warning must be the last speech payload
            // the client received.
            client.attack(runner, 1);
            assertEquals(Component.translatable("message.village-quest.ambient.nightrunner.warning"),
                    client.payloads(NpcSpeechPayload.class).getLast().line());
            host.tick(40);
            // After 40 ticks the player still has full health of 20, so the first hit brought no
            // counterattack.
            assertEquals(20.0F, client.player().getHealth());
            // The player catches up with the retreating nightrunner and hits it again.
            client.player().teleportTo(runner.getX(), 64, runner.getZ() + 1);
            client.attack(runner, 1);
            host.tick(40);
            // Any health below 20 after the second hit counts as striking back.
            assertTrue(client.player().getHealth() < 20.0F);
        } finally {
            host.stop();
        }
    }

    /** Village paths under every block from -size to size around the origin. */
    private static void pave(Host host, int size) {
        // Both bounds are inclusive, so a size of 80 paves 161 by 161 blocks at y 63; flag 3 is
        // the usual block update and client notification.
        for (int x = -size; x <= size; x++) {
            for (int z = -size; z <= size; z++) host.overworld().setBlock(new BlockPos(x, 63, z), Blocks.DIRT_PATH.defaultBlockState(), 3);
        }
    }

    /** A zombie holding a picked-up sword (which always drops), wandering without a target. */
    private static Monster zombie(Host host, double x) {
        // An anonymous Monster subclass built with the zombie entity type; it holds an iron sword
        // whose drop chance of 2.0 is above 1.
        Monster zombie = new Monster(EntityTypes.ZOMBIE, host.overworld()) {};
        zombie.setPos(x, 64, 0.5);
        zombie.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_SWORD));
        zombie.setDropChance(EquipmentSlot.MAINHAND, 2.0F);
        host.overworld().addFreshEntity(zombie);
        return zombie;
    }
}

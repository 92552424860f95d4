/*
 * Checks that a council desk near a village the world generated offers its mandate only to a
 * player the village trusts. A council hall is built at a fixed desk and a bell set twenty blocks
 * east, and opening the desk as Alice selects a generated village named from the bell's
 * coordinates. With her completions count for the village set to two she asks for the mandate and
 * is expected to gain it. Bob then opens the same desk with no completions and is expected to be
 * refused, and the state's canManageVillage check is asserted both ways.
 */
package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.data.QuestState;
import de.raldaro.network.BuildingPayloads;
import de.raldaro.shrine.VillageBondService;
import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;

class GeneratedVillageMandateTest {
    /**
     * At y 65 the hall's floor lies at 64 and its roof at 68.
     */
    private static final BlockPos DESK = new BlockPos(0, 65, 0);

    @Test
    void aTrustedContactOfAGeneratedVillageGetsItsMandateAtItsCouncilDeskAndAMereAcquaintanceIsRefused(
            @TempDir Path world) {
        Host host = Host.start(world);
        try {
            ServerLevel level = host.overworld();
            BlockPos desk = BuildingDesk.hall(level, DESK, BuildingScanner.Role.COUNCIL);
            // The village the world holds: its bell stands twenty blocks east of the hall.
            BuildingDesk.put(level, desk, 20, 0, Blocks.BELL.defaultBlockState());
            LivingKingdomsState kingdoms = LivingKingdomsState.get(host.server());

            Client alice = host.join("Alice");
            BuildingPayloads.View view = BuildingDesk.open(host, alice, desk);
            LivingKingdomsState.VillageView village = kingdoms.village(view.selectedVillage()).orElseThrow();
            assertEquals(LivingKingdomsState.Origin.GENERATED, village.origin());
            // The desk lists exactly one village, named from the bell's x and z: bell at 20, 0
            // gives "Village 20, 0".
            assertEquals(List.of(new BuildingPayloads.Choice(village.id(), "Village 20, 0")), view.villages());
            // Before the mandate the village cannot be managed from this desk.
            assertFalse(view.manageable());
            // Opening the desk made the village her contact; two delivered requests make it TRUSTED.
            QuestState.get(host.server()).getPlayerData(alice.player().getUUID())
                    .setTradeRouteInt(VillageBondService.villageKey(0, "completions"), 2);
            alice.clickText("Ask for the mandate");
            assertTrue(alice.screen().contains("The village accepts you as its mediator."), alice.screen());
            assertTrue(kingdoms.canManageVillage(alice.player().getUUID(), village.id()));

            Client bob = host.join("Bob");
            // Bob has no completions entry set, so his request is expected to be refused.
            BuildingDesk.open(host, bob, desk);
            bob.clickText("Ask for the mandate");
            assertTrue(bob.screen().contains("The village must trust you first."), bob.screen());
            assertFalse(kingdoms.canManageVillage(bob.player().getUUID(), village.id()));
        } finally {
            host.stop();
        }
    }
}

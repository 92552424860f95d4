/*
 * Tests the kingdom crisis loop end to end on a real host. Each test first writes Alice's village
 * network to the empty world folder, then starts the server, settles her people's village and
 * makes a supply agreement with Farwell. After that it reads the crisis back through
 * LivingKingdomsState to watch it open, count down and end. It ends either by wheat deliveries
 * recorded as caravan freight or by the council's choice sent as a building payload. The host is
 * stopped in finally, so a failed assertion still shuts the server down.
 */
package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.network.BuildingPayloads;
import de.raldaro.shrine.VillageBondType;
import de.raldaro.util.TimeUtil;
import de.raldaro.village.LivingVillageNetworkState;
import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.item.Items;

class KingdomCrisisServiceTest {
    /**
     * This is the name-based UUID an offline-mode server derives for the player Alice. The village
     * records written before start therefore belong to the client that later joins as "Alice".
     */
    private static final UUID ALICE = UUID.nameUUIDFromBytes("OfflinePlayer:Alice".getBytes(StandardCharsets.UTF_8));

    /**
     * Alice's village network on disk before the server starts (no code of the mod adds a village to it): granaries
     * that ask for wheat and were last supplied on day 0, so they are in crisis. Her slot 0 is Farwell at 500/500,
     * slot 1 her own village at 0/0.
     */
    static void unsupplied(Path world, int slots) throws IOException {
        ListTag villages = new ListTag();
        // Slot 0 is always Farwell at 500/500 and every further slot sits at 0/0. With slots = 2
        // the file holds Farwell at index 0 and her own village at index 1.
        for (int index = 0; index < slots; index++) {
            CompoundTag village = new CompoundTag();
            village.putString("owner", ALICE.toString());
            village.putInt("index", index);
            village.putString("type", "GRANARY");
            village.putInt("x", index == 0 ? 500 : 0);
            village.putInt("z", index == 0 ? 500 : 0);
            village.putString("need", "GRANARY_HARVEST");
            // All three counters start at zero, so no village has a completed cycle or a recorded
            // supply.
            for (String count : List.of("cyclesCompleted", "revision", "supplied")) village.putInt(count, 0);
            village.putLong("lastSupplyDay", 0L);
            village.put("sequences", new ListTag());
            villages.add(village);
        }
        // The network is nested under a "data" key beside a schema version. It is written
        // compressed at the saved-data path that the server reads when it starts.
        CompoundTag root = new CompoundTag();
        root.putInt("schemaVersion", 2);
        root.put("villages", villages);
        CompoundTag file = new CompoundTag();
        file.put("data", root);
        Path path = world.resolve("data/minecraft/village_quest_village_network.dat");
        // The temporary world folder starts empty, so the data directory must exist before
        // writing.
        Files.createDirectories(path.getParent());
        NbtIo.writeCompressed(file, path);
    }

    /** Four wheat deliveries to Alice's village in the slot, at x/z, as the caravans record them. */
    private static void supply(Host host, int slot, int x, int z) {
        LivingVillageNetworkState network = LivingVillageNetworkState.get(host.server());
        UUID caravan = UUID.randomUUID();
        // One caravan id carries sequences 1 to 4. The assertion fails the test at the first
        // delivery the network refuses.
        for (int sequence = 1; sequence <= 4; sequence++) {
            assertTrue(network.sharedFreight(ALICE, slot, x, z, VillageBondType.GRANARY, caravan, sequence,
                    Items.WHEAT, TimeUtil.currentDay()));
        }
    }

    private static KingdomCrisis.View crisis(Host host) {
        // orElseThrow makes any test fail at once if no crisis is recorded for Alice.
        return LivingKingdomsState.get(host.server()).crises().current(ALICE).orElseThrow();
    }

    @Test
    void aShortSupplyPartnerOpensACrisisThatCountsDownWhileWatchedAndSettlesOnceSupplied(@TempDir Path world)
            throws IOException {
        unsupplied(world, 1);
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            KingdomPeopleVillage village = KingdomPeopleVillage.settled(host, alice);
            var farwell = KingdomPeopleVillage.farwell(host, ALICE);
            village.agree(host, ALICE, farwell.id(), KingdomDiplomacy.Type.SUPPLY);
            // Forty ticks give the server time to notice the short partner and open the crisis.
            host.tick(40);

            KingdomCrisis.View opened = crisis(host);
            assertEquals(KingdomCrisis.Phase.OPEN, opened.phase());
            assertEquals(farwell.id(), opened.other());
            // A granary's harvest gives the council one day.
            host.tick(100);
            // A day is 24000 ticks, so anything below it shows the countdown has started while the
            // crisis is watched.
            assertTrue(crisis(host).remaining() < 24000, "remaining " + crisis(host).remaining());

            // Four wheat deliveries reach Farwell; the next watch settles the crisis.
            supply(host, 0, 500, 500);
            // The settlement is only checked after more ticks, because the crisis is settled on
            // the next watch and not at the delivery itself.
            host.tick(100);
            assertEquals(KingdomCrisis.Phase.RESOLVED, crisis(host).phase());
        } finally {
            host.stop();
        }
    }

    @Test
    void theCouncilMayLetAnOpenCrisisLapse(@TempDir Path world) throws IOException {
        unsupplied(world, 1);
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            KingdomPeopleVillage village = KingdomPeopleVillage.settled(host, alice);
            village.agree(host, ALICE, KingdomPeopleVillage.farwell(host, ALICE).id(), KingdomDiplomacy.Type.SUPPLY);
            host.tick(40);

            // This places Alice in front of the council block, facing it, so the use below reaches
            // it.
            alice.player().snapTo(0.5, 64, 3.5, 180, 0);
            // The council must have fresh scan evidence before use; otherwise the view may not
            // carry the diplomacy section read below.
            village.awaitFreshEvidence(host, BuildingScanner.Role.COUNCIL);
            alice.useBlock(KingdomPeopleVillage.COUNCIL, Direction.SOUTH);
            host.tick(2);
            // The last View payload is the one answering this use.
            BuildingPayloads.View view = alice.payloads(BuildingPayloads.View.class).getLast();
            BuildingPayloads.Crisis shown = view.diplomacy().crisis();
            assertEquals("open", shown.phase());
            // The action echoes the view's session and revision and the crisis id with its own
            // revision as a string. It passes DEFER's ordinal as the choice.
            alice.send(new BuildingPayloads.Action(view.session(), view.revision(), BuildingPayloads.Kind.CRISIS_CHOICE,
                    shown.id(), Long.toString(shown.revision()), KingdomCrisis.Choice.DEFER.ordinal()));
            // The phase is read without ticking, so the choice must take effect while the action
            // is handled.
            assertEquals(KingdomCrisis.Phase.LAPSED, crisis(host).phase());
            assertTrue(alice.messages().contains("You let the request lapse."), alice.messages().toString());
        } finally {
            host.stop();
        }
    }

    @Test
    void aMetFriendShortWhileHomeIsShortTooOpensALoyaltyCrisisThatSettlesOnceHomeIsSupplied(@TempDir Path world)
            throws IOException {
        // Two slots put Alice's own village at slot 1, at 0/0.
        unsupplied(world, 2);
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            KingdomPeopleVillage village = KingdomPeopleVillage.settled(host, alice);
            var farwell = KingdomPeopleVillage.farwell(host, ALICE);
            // Alice's own village is her contact 1.
            village.asContact(host, ALICE);
            // Farwell's council is confirmed before any agreement, so the two leaders can meet.
            KingdomPeopleVillage.confirmCouncil(host, ALICE, farwell.id(), new BlockPos(64, 64, 0));
            village.agree(host, ALICE, farwell.id(), KingdomDiplomacy.Type.FRIENDSHIP);
            host.tick(100);
            // The meeting must report the diplomacy as saved before the supply agreement is added
            // on top of the friendship.
            assertEquals("screen.village-quest.building.diplomacy_saved", village.meet(host, alice, farwell.id()));

            village.agree(host, ALICE, farwell.id(), KingdomDiplomacy.Type.SUPPLY);
            // With the friendship in place and home short as well, the crisis opens as LOYALTY.
            host.tick(40);
            KingdomCrisis.View opened = crisis(host);
            assertEquals(KingdomCrisis.Kind.LOYALTY, opened.kind());
            assertEquals(KingdomCrisis.Phase.OPEN, opened.phase());

            // Supplying Farwell's rival claim at home settles it, though Farwell is still short.
            supply(host, 1, 0, 0);
            host.tick(100);
            assertEquals(KingdomCrisis.Phase.RESOLVED, crisis(host).phase());
        } finally {
            host.stop();
        }
    }
}

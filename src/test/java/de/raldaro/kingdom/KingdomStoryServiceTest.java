/*
 * Checks the first chapter of the living kingdoms story through the quest master actions. Action 1
 * accepts the chapter and unlocks the council desk recipe. Action 4 claims it, which only counts
 * once the council desk has made the player's village the story target; the claim then advances
 * the chapter and unlocks the building desk recipes. The questMaster helper opens the UI, flushes
 * so its payload reaches the client, then answers with that payload's session id.
 */
package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.network.BuildingPayloads;
import de.raldaro.network.Payloads;
import de.raldaro.questmaster.QuestMasterUiService;
import host.Client;
import host.Host;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

class KingdomStoryServiceTest {
    private static void questMaster(Host host, Client client, int action) {
        QuestMasterUiService.open(host.overworld(), client.player());
        // Without the flush, the payload carrying the fresh session id may not have reached the
        // client yet.
        host.flush();
        int session = client.payloads(Payloads.QuestMasterPayload.class).getLast().session();
        client.send(new Payloads.QuestMasterActionPayload(session, "story:living_kingdoms", action));
    }

    private static ResourceKey<net.minecraft.world.item.crafting.Recipe<?>> recipe(String desk) {
        // The desk recipes sit in the mod's "village-quest" namespace, not the default one.
        return ResourceKey.create(Registries.RECIPE, Identifier.fromNamespaceAndPath("village-quest", desk));
    }

    @Test
    void theFirstChapterIsClaimedOnceTheCouncilIsTheStoryTarget(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            KingdomPeopleVillage village = KingdomPeopleVillage.settled(host, alice);
            PlayerQuestData data = QuestState.get(host.server()).getPlayerData(alice.player().getUUID());
            // The story category opens after the first daily quest.
            data.setTradeRouteFlag("guild_intro.first_daily_completed", true);

            questMaster(host, alice, 1);
            assertEquals("Story chapter accepted: A Seat for the Council", alice.messages().getLast());
            assertTrue(data.hasMilestoneFlag("kingdoms.council_recipe"));
            // The desk recipes are the mod's own data, loaded as the world starts.
            assertTrue(alice.player().getRecipeBook().contains(recipe("council_desk")));

            // Without a story target the council does not count yet.
            questMaster(host, alice, 4);
            assertTrue(alice.messages().getLast().startsWith(
                    "Choose your village at the council desk, then build and register its council hall."));
            assertEquals(0, data.getStoryChapterProgress("living_kingdoms"));

            // The player stands south of the council block facing north and opens its desk, so the
            // View payload supplies a live session and revision.
            alice.player().snapTo(0.5, 64, 3.5, 180, 0);
            alice.useBlock(KingdomPeopleVillage.COUNCIL, Direction.SOUTH);
            BuildingPayloads.View desk = alice.payloads(BuildingPayloads.View.class).getLast();
            // A REBIND carrying the village id and the desk's current session and revision makes
            // this village the player's story target.
            alice.send(new BuildingPayloads.Action(desk.session(), desk.revision(), BuildingPayloads.Kind.REBIND,
                    village.id, "", 0));
            assertEquals(village.id, KingdomStoryProgress.target(data));

            // The same claim action now succeeds: progress goes from 0 to 1 and the next recipes
            // unlock.
            questMaster(host, alice, 4);
            assertEquals(1, data.getStoryChapterProgress("living_kingdoms"));
            assertTrue(alice.messages().contains("The council has a seat."), alice.messages().toString());
            assertTrue(data.hasMilestoneFlag("kingdoms.buildings_recipes"));
            assertTrue(alice.player().getRecipeBook().contains(recipe("market_desk")));
        } finally {
            host.stop();
        }
    }
}

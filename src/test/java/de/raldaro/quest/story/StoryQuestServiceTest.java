package de.raldaro.quest.story;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.data.QuestState;
import de.raldaro.network.Payloads;
import de.raldaro.questmaster.QuestMasterUiService;
import de.raldaro.util.QuestCalendarService;
import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.level.block.Blocks;

/** A story arc from the quest master: offered, accepted, progressed by what the player does, claimed chapter by chapter. */
class StoryQuestServiceTest {
    /**
     * The action number sent to the quest master to accept an entry.
     */
    private static final int ACCEPT = 1;

    @Test
    void shrinesArcChaptersAreAcceptedProgressedAndClaimed(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            // A player who did a daily yesterday: the story category is open.
            QuestState.get(host.server()).getPlayerData(NameAndId.createOffline("Alex").id())
                    .setLastRewardDay(QuestCalendarService.currentDay() - 1);
            // The reward day is written before joining, so the join already finds the player past
            // the first daily.
            Client alex = host.join("Alex");
            var level = host.overworld();
            var id = alex.player().getUUID();
            QuestMasterUiService.open(level, alex.player());
            // The flush lets the view sent by open reach the client before last() reads it.
            host.flush();
            String entry = "story:" + StoryArcType.SHRINES_BETWEEN_ROADS.id();
            assertTrue(last(alex).entries().stream().anyMatch(e -> e.id().equals(entry) && e.primaryEnabled()));
            alex.send(new Payloads.QuestMasterActionPayload(last(alex).session(), entry, ACCEPT));
            assertTrue(StoryQuestService.isActive(level, id, StoryArcType.SHRINES_BETWEEN_ROADS));

            // Chapter 1: three different bells; the same bell twice counts once. The last one claims the chapter.
            BlockPos[] bells = {new BlockPos(3, 64, 0), new BlockPos(-3, 64, 0), new BlockPos(0, 64, 3)};
            // Flag 3 updates neighbours and sends the change to clients.
            for (BlockPos bell : bells) level.setBlock(bell, Blocks.BELL.defaultBlockState(), 3);
            // The open quest master follows each bell that counts.
            int views = alex.payloads(Payloads.QuestMasterPayload.class).size();
            alex.useBlock(bells[0], Direction.UP);
            alex.useBlock(bells[0], Direction.UP);
            alex.useBlock(bells[1], Direction.UP);
            // Three uses but only two new views: the repeat on the first bell counts for nothing
            // and sends none.
            assertEquals(views + 2, alex.payloads(Payloads.QuestMasterPayload.class).size());
            assertEquals(0, StoryQuestService.chapterIndex(level, id, StoryArcType.SHRINES_BETWEEN_ROADS));
            alex.useBlock(bells[2], Direction.UP);
            assertEquals(1, StoryQuestService.chapterIndex(level, id, StoryArcType.SHRINES_BETWEEN_ROADS));
            // Once a chapter is claimed, the arc stays inactive until the next chapter is
            // accepted.
            assertFalse(StoryQuestService.isActive(level, id, StoryArcType.SHRINES_BETWEEN_ROADS));

            // Chapter 2: the last bell holds the core and can't be broken until it is recovered there.
            alex.send(new Payloads.QuestMasterActionPayload(last(alex).session(), entry, ACCEPT));
            // breakBlock is false when the break is refused, and the bell is still there
            // afterwards.
            assertFalse(alex.breakBlock(bells[2]));
            assertTrue(level.getBlockState(bells[2]).is(Blocks.BELL));
            alex.useBlock(bells[2], Direction.UP);
            assertEquals(2, StoryQuestService.chapterIndex(level, id, StoryArcType.SHRINES_BETWEEN_ROADS));
            // Once the core is recovered, the same bell breaks normally.
            assertTrue(alex.breakBlock(bells[2]));
        } finally {
            host.stop();
        }
    }

    private static Payloads.QuestMasterPayload last(Client client) {
        return client.payloads(Payloads.QuestMasterPayload.class).getLast();
    }
}

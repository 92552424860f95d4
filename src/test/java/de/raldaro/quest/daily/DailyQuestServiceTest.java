/*
 * Follows a zombie-cull daily from acceptance to payout with the quest master panel open. Kills go
 * straight to DailyQuestService.onMonsterKill using throwaway monsters. The test then checks the
 * progress line's arguments, one panel refresh per counted kill, and completion on the final kill.
 * Last come the reward day, the balance, and the refusal of a second daily that same day.
 */
package de.raldaro.quest.daily;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.data.QuestState;
import de.raldaro.economy.CurrencyService;
import de.raldaro.network.Payloads;
import de.raldaro.quest.repeatable.RepeatableTargetProfile;
import de.raldaro.questmaster.QuestMasterUiService;
import de.raldaro.util.QuestCalendarService;
import host.Client;
import host.Host;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.Monster;

class DailyQuestServiceTest {
    /**
     * Monster is abstract, so an empty anonymous subclass carries the chosen entity type.
     */
    private static Monster mob(EntityType<Monster> type, ServerLevel level) {
        return new Monster(type, level) {};
    }

    @Test
    void cullCountsItsKillsUpToTheTargetAndPaysOnceDone(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            ServerPlayer player = alice.player();
            ServerLevel level = host.overworld();
            long day = QuestCalendarService.currentDay();
            var type = DailyQuestService.DailyQuestType.ZOMBIE_CULL;
            assertTrue(DailyQuestService.acceptOfferedQuest(level, player,
                    new DailyChoiceService.Offer(day, "r", type, RepeatableTargetProfile.LIGHT)));

            // The quest master stays open meanwhile and follows each kill that counts, and the completion.
            QuestMasterUiService.open(level, player);
            host.flush();
            // The view count after opening is the baseline for counting refreshes caused by kills.
            int views = alice.payloads(Payloads.QuestMasterPayload.class).size();
            // Other monsters don't count; the light profile needs 9 zombies (10 scaled by 0.88).
            DailyQuestService.onMonsterKill(level, player, mob(EntityTypes.SKELETON, level));
            for (int i = 0; i < 8; i++) {
                DailyQuestService.onMonsterKill(level, player, mob(EntityTypes.ZOMBIE, level));
            }
            // The progress line is a translatable component whose arguments are the kills so far
            // and the target, here 8 and 9.
            var line = (TranslatableContents) DailyQuestGenerator.definition(type)
                    .progressLine(level, player.getUUID()).getContents();
            assertEquals("quest.village-quest.daily.zombie_cull.progress", line.getKey());
            assertArrayEquals(new Object[] {8, 9}, line.getArgs());
            assertTrue(DailyQuestService.isDailyActive(level, player.getUUID()));
            host.flush();
            // Eight more views match the eight zombies, so the skeleton kill sent no refresh.
            assertEquals(views + 8, alice.payloads(Payloads.QuestMasterPayload.class).size());

            // The ninth zombie reaches the target, and the daily stops being active at once.
            DailyQuestService.onMonsterKill(level, player, mob(EntityTypes.ZOMBIE, level));
            assertFalse(DailyQuestService.isDailyActive(level, player.getUUID()));
            host.flush();
            assertTrue(alice.payloads(Payloads.QuestMasterPayload.class).getLast().entries().stream()
                    .filter(e -> e.id().equals("daily")).findFirst().orElseThrow().completed());
            // Completion records today as the last reward day, and the balance equals
            // rewardCurrency for the type, since the player started with none.
            assertEquals(day, QuestState.get(host.server()).getPlayerData(player.getUUID()).getLastRewardDay());
            assertEquals(DailyQuestService.rewardCurrency(type), CurrencyService.getBalance(level, player.getUUID()));
            // Today's reward is taken, so no second daily starts today.
            assertFalse(DailyQuestService.acceptOfferedQuest(level, player, new DailyChoiceService.Offer(day, "s",
                    DailyQuestService.DailyQuestType.SPIDER_SWEEP, RepeatableTargetProfile.NORMAL)));
        } finally {
            host.stop();
        }
    }
}

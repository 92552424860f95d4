/*
 * Drives the journal and client-preference payloads end to end against a started host. The first
 * test starts a daily, a weekly and an encounter quest, opens the journal, and cancels them one at
 * a time by clicking. It also checks that a stale or unknown cancel code changes neither the saved
 * quest state nor the journal traffic. The second test sends a preferences payload and checks its
 * effect on one player only: progress sounds, the tracker and caravan news. It also checks that
 * preferences reset on rejoin. The helpers read the latest received payload of one type.
 */
package de.raldaro.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.ambient.EncounterQuestProgress;
import de.raldaro.ambient.EncounterQuestService;
import de.raldaro.config.ClientPreferenceService;
import de.raldaro.data.QuestState;
import de.raldaro.quest.QuestBookHelper;
import de.raldaro.quest.WorldNewsService;
import de.raldaro.quest.daily.DailyChoiceService;
import de.raldaro.quest.daily.DailyQuestService;
import de.raldaro.quest.repeatable.RepeatableTargetProfile;
import de.raldaro.quest.weekly.WeeklyQuestService;
import de.raldaro.util.QuestCalendarService;
import host.Client;
import host.Host;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

class QuestNetworkingTest {
    @Test
    void journalCancelsEndTheChosenQuestOnlyWhileItRuns(@TempDir Path world) throws Exception {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            ServerPlayer player = alice.player();
            ServerLevel level = host.overworld();
            // The daily is offered for today's calendar day as a ZOMBIE_CULL with the NORMAL
            // target profile, and the test requires acceptOfferedQuest to report that it started.
            assertTrue(DailyQuestService.acceptOfferedQuest(level, player, new DailyChoiceService.Offer(
                    QuestCalendarService.currentDay(), "r", DailyQuestService.DailyQuestType.ZOMBIE_CULL,
                    RepeatableTargetProfile.NORMAL)));
            assertTrue(WeeklyQuestService.accept(level, player));
            EncounterQuestProgress encounter = EncounterQuestService.progress(player);
            assertTrue(encounter.accept(EncounterQuestProgress.Kind.PROVISIONS, QuestCalendarService.currentDay()));
            // The changed encounter progress is written back as a snapshot into the player's
            // attachment, which is reached by reflection through encounterType().
            player.setAttached(encounterType(), encounter.snapshot());
            QuestBookHelper.openJournal(level, player);
            // Flushing delivers the journal payload to the client, so the "Quests" text exists to
            // be clicked.
            host.flush();
            alice.clickText("Quests");

            alice.clickText("Cancel daily");
            assertFalse(DailyQuestService.isDailyActive(level, player.getUUID()));
            assertTrue(WeeklyQuestService.isWeeklyActive(level, player.getUUID()));
            assertFalse(journal(alice).dailyActive());

            // A repeated cancel (from a screen not yet refreshed) or an unknown code changes nothing.
            int journals = alice.payloads(Payloads.JournalPayload.class).size();
            CompoundTag before = QuestState.toNbt(QuestState.get(host.server()));
            alice.send(new Payloads.JournalActionPayload(0));
            alice.send(new Payloads.JournalActionPayload(7));
            assertEquals(journals, alice.payloads(Payloads.JournalPayload.class).size());
            assertEquals(before, QuestState.toNbt(QuestState.get(host.server())));

            alice.clickText("Cancel weekly");
            assertFalse(WeeklyQuestService.isWeeklyActive(level, player.getUUID()));
            alice.clickText("Cancel encounter");
            assertFalse(EncounterQuestService.progress(player).active());
            // A new daily can be accepted right after the cancel, so a cancelled daily does not
            // block today's offer the way a completed one does.
            assertTrue(DailyQuestService.acceptOfferedQuest(level, player, new DailyChoiceService.Offer(
                    QuestCalendarService.currentDay(), "s", DailyQuestService.DailyQuestType.ZOMBIE_CULL,
                    RepeatableTargetProfile.NORMAL)));
        } finally {
            host.stop();
        }
    }

    @Test
    void clientPreferencesAndTheTrackerToggleApplyPerPlayer(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            Client bob = host.join("Bob");
            // After this payload, Alice's progress sounds, her tracker and her caravan notices
            // read as off. The NaN volume is read back as the default 1.0.
            alice.send(new Payloads.ClientPreferencesPayload(false, true, false, false, Float.NaN));
            ServerPlayer player = alice.player();
            assertFalse(ClientPreferenceService.questProgressSounds(player));
            assertEquals(1.0F, ClientPreferenceService.questProgressSoundVolume(player));
            assertFalse(last(alice).enabled());

            // Caravan notices reach only the player who kept them on.
            alice.clearReceived();
            bob.clearReceived();
            for (Client client : List.of(alice, bob)) {
                WorldNewsService.offer(client.player(), "test", Component.literal("A caravan arrived"), true);
            }
            // 420 ticks reaches past the delay after which WorldNewsServiceTest first sees a
            // digest arrive.
            host.tick(420);
            assertEquals(List.of(), alice.messages());
            assertEquals(List.of("News from the roads:\nA caravan arrived"), bob.messages());

            QuestBookHelper.openJournal(host.overworld(), player);
            host.flush();
            // The tracker was off, so the journal button reads "Show tracker". Clicking it enables
            // the tracker and stores the choice in the player's QuestState data, not only in the
            // session preferences.
            alice.clickText("Show tracker");
            assertTrue(last(alice).enabled());
            assertTrue(QuestState.get(host.server()).getPlayerData(player.getUUID()).isQuestTrackerEnabled());

            // Preferences last as long as the connection.
            alice.leave();
            alice = host.join("Alice");
            assertTrue(ClientPreferenceService.caravanEventNotifications(alice.player()));
        } finally {
            host.stop();
        }
    }

    /**
     * getLast throws if the client never received a journal payload, which makes the calling
     * assertion fail early.
     */
    private static Payloads.JournalPayload journal(Client client) {
        return client.payloads(Payloads.JournalPayload.class).getLast();
    }

    private static Payloads.QuestTrackerPayload last(Client client) {
        return client.payloads(Payloads.QuestTrackerPayload.class).getLast();
    }

    @SuppressWarnings("unchecked")
    private static AttachmentType<CompoundTag> encounterType() throws ReflectiveOperationException {
        var field = Class.forName(EncounterQuestService.class.getName() + "$Attachments").getDeclaredField("PLAYER");
        field.setAccessible(true);
        return (AttachmentType<CompoundTag>) field.get(null);
    }
}

/*
 * Writes player data, a finished reset journal entry, the quest calendar and world settings into
 * QuestState, then restarts the host. It checks that a new QuestState instance reads every one of
 * them back equal, and that the server config takes up the loaded world settings.
 */
package de.raldaro.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.raldaro.config.VillageQuestServerConfig;
import de.raldaro.config.WorldQuestSettings;
import de.raldaro.util.TimeUtil;

import host.Host;

import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class QuestStateTest {
    @Test
    void playerDataJournalCalendarAndWorldSettingsSurviveRestart(@TempDir Path world) {
        Host host = Host.start(world);
        UUID alex = host.join("Alex").player().getUUID();
        QuestState state = QuestState.get(host.server());
        PlayerQuestData data = state.getPlayerData(alex);
        data.setTradeRouteInt("route_count", 3);
        data.setMilestoneFlag("kingdoms.route_permit.earned", true);
        CompoundTag entry = new CompoundTag();
        entry.putString("stage", "COMMITTED");
        entry.putBoolean("acknowledged", true);
        // The entry goes in by comparing against null, then is confirmed as terminal, which is
        // what makes personalResetUnlocked true after the restart.
        assertTrue(state.comparePersonalResetTransaction(alex, null, entry));
        assertTrue(state.confirmPersonalResetTerminal(alex, entry));
        // Today's real-time values, so a calendar sample at the next start has nothing to add.
        state.questCalendar().update(false, 0L, TimeUtil.realTimeDay(), TimeUtil.realTimeWeekCycle());
        WorldQuestSettings settings = new WorldQuestSettings(false, VillageQuestServerConfig.AdventureProfile.CHALLENGING,
                false, VillageQuestServerConfig.CaravanVisualMode.HIDDEN);
        state.setWorldQuestSettings(settings);
        // The state is marked dirty so the restart writes it out.
        state.setDirty();
        // Calendar and reset image snapshots are taken before the restart and compared with what
        // loads.
        CompoundTag calendar = state.questCalendar().toNbt();
        CompoundTag image = state.personalResetImage(alex);

        host = host.restart();
        QuestState loaded = QuestState.get(host.server());
        // A different instance shows the values came back through loading, not from the same
        // object.
        assertNotSame(state, loaded);
        assertEquals(3, loaded.getPlayerData(alex).getTradeRouteInt("route_count"));
        assertTrue(loaded.getPlayerData(alex).hasMilestoneFlag("kingdoms.route_permit.earned"));
        assertEquals(image, loaded.personalResetImage(alex));
        assertEquals(entry, loaded.personalResetTransaction(alex));
        assertTrue(loaded.personalResetUnlocked(alex));
        assertEquals(calendar, loaded.questCalendar().toNbt());
        assertEquals(settings, loaded.worldQuestSettings());
        // The config must match the loaded state, not only the state itself.
        assertEquals(settings, VillageQuestServerConfig.get().worldSettings());
        host.stop();
    }
}

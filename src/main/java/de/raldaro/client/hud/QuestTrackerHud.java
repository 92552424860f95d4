/*
 * Draws the server's list of running quests at the top right of the screen, after the boss bar.
 * receive() stores the rows and the enabled flag from each tracker payload and reconciles the
 * player's pinned quest with the rows; leaving a server clears both. Every frame, render() stacks
 * each quest's title, wrapped objective lines and item progress bars downward, optionally keeping
 * only the pinned quest.
 */
package de.raldaro.client.hud;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.config.QuestTrackerFocus;
import de.raldaro.client.config.VillageQuestClientConfig;
import de.raldaro.client.ui.QuestObjectiveRows;
import de.raldaro.client.ui.QuestObjectiveText;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.network.Payloads;
import de.raldaro.quest.TrackerEntry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/** The quest tracker: title, short objective and progress bars of each running quest the server sent. */
public final class QuestTrackerHud {
    private QuestTrackerHud() {
    }

    /** Width of the tracker column, drawn at the right edge of the screen. */
    private static final int WIDTH = 150;
    /**
     * Set only by the server's payload; the player's own tracker setting is checked separately
     * when drawing.
     */
    private static boolean enabled;
    private static List<TrackerEntry> entries = List.of();

    public static void register() {
        // Clears the rows on leaving so the next server starts with an empty, hidden tracker.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            enabled = false;
            entries = List.of();
        });
        HudElementRegistry.attachElementAfter(VanillaHudElements.BOSS_BAR,
                Identifier.fromNamespaceAndPath("village-quest", "quest_tracker"),
                (extractor, delta) -> render(new GuiGraphics(extractor)));
    }

    /** Keeps the rows; the player's focus follows them, or ends with its quest. */
    public static void receive(Payloads.QuestTrackerPayload tracker) {
        enabled = tracker.enabled();
        entries = tracker.entries();
        // Keeps the payload's order; if two rows share an id, the later title wins.
        Map<String, Component> active = new LinkedHashMap<>();
        for (TrackerEntry entry : entries) active.put(entry.id(), entry.title());
        QuestTrackerFocus.current().reconcile(active);
    }

    private static void render(GuiGraphics g) {
        Minecraft client = Minecraft.getInstance();
        // Hidden while any screen is open, while the HUD is hidden, or when either the server or
        // the player's setting turns the tracker off.
        if (!enabled || client.gui.hud.isHidden() || client.gui.screen() != null
                || !VillageQuestClientConfig.get().presentation().tracker()) return;
        QuestTrackerFocus focus = QuestTrackerFocus.current();
        // "Only pinned" leaves out every other row while a quest is pinned.
        boolean pinnedOnly = focus.onlyPinned() && !focus.quest().isEmpty();
        // Example: a GUI width of 480 gives x = 480 - 150 - 6 = 324, leaving 6 pixels to the right
        // edge.
        int x = g.guiWidth() - WIDTH - 6;
        int y = 6;
        for (TrackerEntry entry : entries) {
            if (pinnedOnly && !focus.matches(entry.id(), entry.title())) continue;
            g.drawString(client.font, VillageUiTheme.ellipsize(client.font, entry.title().getString(), WIDTH), x, y,
                    0xFFF1D8A2, true);
            y += 10;
            for (QuestObjectiveText.Line line : QuestObjectiveText.wrap(entry.shortObjective(),
                    text -> VillageUiTheme.wrapScaledLines(client.font, text, WIDTH - 6, 1.0F))) {
                // Objective lines are indented by 6 pixels and turn green once complete.
                g.drawString(client.font, line.text(), x + 6, y, line.complete() ? 0xFF8FD18F : 0xFFE8E8E8, true);
                y += 10;
            }
            for (QuestObjectiveRows.Row row : QuestObjectiveRows.rows(entry.shortObjective())) {
                // Each progress row is 18 pixels tall: a 16-pixel item icon, then a 2-pixel bar
                // from x + 26 to the column's right edge, 124 pixels wide.
                g.renderItem(new ItemStack(row.item()), x + 6, y);
                g.fill(x + 26, y + 7, x + WIDTH, y + 9, 0x80000000);
                // Drawn over the dark backing bar; its length comes from the row for the 124-pixel
                // width.
                g.fill(x + 26, y + 7, x + 26 + row.filledPixels(WIDTH - 26), y + 9, 0xFF7FB24A);
                y += 18;
            }
            // A 4-pixel gap separates one quest from the next.
            y += 4;
        }
    }
}

/*
 * Draws up to three speech bubbles above nearby NPCs on the HUD. receive puts payloads into a
 * shared buffer, stamped with the dimension and a client tick counter. The tick event advances
 * that counter while the game is unpaused. Both the tick event and receive clear the buffer and
 * the counter when the client level object changes; disconnect clears them too. render runs after
 * the boss bar. It takes the active entries, sorts them nearest first, filters them for visibility
 * and projects each one to the screen. It scales the bubble by distance, pages long text over time
 * and skips bubbles that overlap others or cross the screen margin.
 */
package de.raldaro.client.hud;

import de.raldaro.client.compat.GuiGraphics;
import de.raldaro.client.config.VillageQuestClientConfig;
import de.raldaro.client.ui.KingdomUiAssets;
import de.raldaro.client.ui.VillageUiTheme;
import de.raldaro.kingdom.NpcSpeechBuffer;
import de.raldaro.network.NpcSpeechPayload;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3x2fStack;

/** Short anchored spoken lines for nearby NPC bodies. */
public final class NpcSpeechHud {
    private NpcSpeechHud() {
    }

    private static final NpcSpeechBuffer BUFFER = new NpcSpeechBuffer();
    /**
     * Client-local counter that stops while paused, so any timing measured against it pauses too.
     */
    private static long tick;
    /**
     * Held only for an identity comparison with client.level, to notice a world change.
     */
    private static Object level;

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (level != client.level) {
                BUFFER.clear();
                level = client.level;
                tick = 0L;
            }
            if (!client.isPaused()) tick++;
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            BUFFER.clear();
            level = null;
            tick = 0L;
        });
        HudElementRegistry.attachElementAfter(VanillaHudElements.BOSS_BAR,
                Identifier.fromNamespaceAndPath("village-quest", "npc_speech"),
                (extractor, delta) -> render(new GuiGraphics(extractor)));
    }

    public static void receive(NpcSpeechPayload speech) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null) {
            return;
        }
        // Repeats the level check because a payload can arrive before the next tick event after a
        // level change, which would stamp it with the old counter.
        if (level != client.level) {
            BUFFER.clear();
            level = client.level;
            tick = 0L;
        }
        BUFFER.offer(speech, client.level.dimension().identifier().toString(), tick);
    }

    /**
     * Rectangle in GUI pixels after scaling; strict comparisons mean boxes that only share an edge
     * do not overlap.
     */
    private record Box(int left, int top, int width, int height) {
        boolean overlaps(Box b) {
            return left < b.left + b.width && left + width > b.left
                    && top < b.top + b.height && top + height > b.top;
        }
    }

    private static void render(GuiGraphics g) {
        Minecraft client = Minecraft.getInstance();
        if (client.level == null || client.player == null || client.gui.hud.isHidden() || client.gui.screen() != null
                || !VillageQuestClientConfig.get().speechBubblesEnabled()) return;
        List<NpcSpeechBuffer.Entry> entries = BUFFER
                .active(client.level.dimension().identifier().toString(), tick).stream()
                .sorted(Comparator.comparingDouble(e -> {
                    Entity target = client.level.getEntity(e.speech().entity());
                    return target == null ? Double.MAX_VALUE : client.player.distanceToSqr(target);
                })).toList();
        ArrayList<Box> boxes = new ArrayList<>();
        // Skip rendering when the GUI is too narrow to fit a bubble.
        int width = Math.min(NpcSpeechLayout.WIDTH, g.guiWidth() - 16);
        // For example, a GUI 90 wide gives a width of 74, and nothing is drawn.
        if (width < 80) return;
        for (NpcSpeechBuffer.Entry entry : entries) {
            // Only placed bubbles count, so skipped entries do not use up one of the three slots.
            if (boxes.size() >= 3) break;
            NpcSpeechPayload speech = entry.speech();
            Entity entity = client.level.getEntity(speech.entity());
            // The body UUID check makes sure the id still refers to the same entity; 256.0 is 16
            // blocks squared.
            if (entity == null || !entity.getUUID().equals(speech.body()) || !entity.isAlive()
                    || entity.isInvisibleTo(client.player) || client.player.distanceToSqr(entity) > 256.0
                    || !client.player.hasLineOfSight(entity)) continue;
            // Anchors 0.55 above the eyes and projects to normalized coordinates, where visible
            // points lie within -1..1.
            Vec3 point = client.gameRenderer.projectPointToScreen(
                    entity.getEyePosition().add(0.0, 0.55, 0.0));
            Camera camera = client.gameRenderer.mainCamera();
            Vec3 forward = Vec3.directionFromRotation(camera.xRot(), camera.yRot());
            // The dot product rejects points behind the camera, whose projection can still land in
            // range. The clip from the camera to the eyes must hit no block.
            if (entity.getEyePosition().subtract(camera.position()).dot(forward) <= 0.0
                    || !Double.isFinite(point.x) || !Double.isFinite(point.y)
                    || Math.abs(point.x) > 1.0 || Math.abs(point.y) > 1.0
                    || client.level.clip(new ClipContext(camera.position(), entity.getEyePosition(),
                            ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, client.player)).getType()
                            != HitResult.Type.MISS) continue;
            float scale = NpcSpeechLayout.scale(entity.getEyePosition().distanceTo(camera.position()));
            if (scale <= 0.0F) continue;
            String body = NpcSpeechLayout.body(speech.name().getString(), speech.line().getString());
            List<FormattedCharSequence> lines = client.font.split(Component.literal(body), width - 24);
            // Rounds up, so 9 wrapped lines make 3 pages.
            int pages = Math.max(1, (lines.size() + NpcSpeechLayout.LINES - 1)
                    / NpcSpeechLayout.LINES);
            // Treats until minus the duration as the tick the line started, giving the elapsed
            // ticks used for paging.
            int page = NpcSpeechLayout.page(lines.size(), tick - (entry.until() - speech.ticks()),
                    speech.ticks());
            int first = page * NpcSpeechLayout.LINES;
            int shown = Math.min(NpcSpeechLayout.LINES, lines.size() - first);
            int height = NpcSpeechLayout.height(shown, pages > 1);
            int screenWidth = (int) Math.ceil(width * scale);
            int screenHeight = (int) Math.ceil(height * scale);
            // Converts normalized coordinates to GUI pixels, so the bubble is centered on the
            // point with its bottom on it; at width 320 and x 0.5 the center is at 240.
            int x = (int) ((point.x + 1.0) * g.guiWidth() / 2.0) - screenWidth / 2;
            int y = (int) ((1.0 - point.y) * g.guiHeight() / 2.0) - screenHeight;
            // Bubbles that would cross the 4-pixel margin are skipped, not clamped.
            if (x < 4 || y < 4 || x + screenWidth > g.guiWidth() - 4 || y + screenHeight > g.guiHeight() - 4) continue;
            Box box = new Box(x, y, screenWidth, screenHeight);
            // Entries are sorted nearest first, so a nearer bubble wins an overlap.
            if (boxes.stream().anyMatch(box::overlaps)) continue;
            boxes.add(box);
            Matrix3x2fStack pose = g.pose();
            pose.pushMatrix();
            // Popping in finally keeps the pose stack balanced even if drawing throws.
            try {
                // Anchor at the top-left so the bubble's bottom edge sits on the projected point.
                pose.translate(x, y);
                pose.scale(scale, scale);
                KingdomUiAssets.speechFrame(g, 0, 0, width, height);
                // Uses the same width - 24 limit as the body wrapping, so the name and the body
                // share one text column.
                g.drawString(client.font, VillageUiTheme.ellipsize(client.font,
                        speech.name().getString(), width - 24), 12, 10, 0xFF365E59, false);
                for (int i = 0; i < shown; i++) {
                    g.drawString(client.font, lines.get(first + i), 12, NpcSpeechLayout.BODY_Y + i * NpcSpeechLayout.LINE_STEP, 0xFF2D1B12, false);
                }
                // Page indicator such as "2 / 3", drawn near the bottom right inside the frame.
                if (pages > 1) g.drawString(client.font, "{0} / {1}".replace("{0}",
                        String.valueOf(page + 1)).replace("{1}", String.valueOf(pages)), width - 42,
                        height - 30, 0xFF70543B, false);
            } finally {
                pose.popMatrix();
            }
        }
    }
}

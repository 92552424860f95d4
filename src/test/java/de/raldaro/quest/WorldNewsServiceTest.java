/*
 * Checks how queued news becomes chat digests. Several items are offered, one is replaced by its
 * identity, and nothing appears until the first digest, which puts the important item first. Only
 * three items are shown; the rest become a "more" count, and only the shown items fire their
 * delivery callback. A later item waits out the 6000-tick interval before the next digest.
 */
package de.raldaro.quest;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Client;
import host.Host;
import net.minecraft.network.chat.Component;

/** Kingdom news reaches a player as one chat digest at a time, at most one per five minutes. */
class WorldNewsServiceTest {
    @Test
    void newsComeAsOneDigestPerIntervalImportantFirst(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client alex = host.join("Alex");
            alex.clearReceived();
            AtomicInteger delivered = new AtomicInteger();
            for (int i = 1; i <= 4; i++) {
                WorldNewsService.offer(alex.player(), "n" + i, Component.literal("news " + i), false, delivered::incrementAndGet);
            }
            WorldNewsService.offer(alex.player(), "war", Component.literal("war"), true, delivered::incrementAndGet);
            // Offering the same identity again replaces its text.
            WorldNewsService.offer(alex.player(), "n1", Component.literal("news 1b"), false, delivered::incrementAndGet);
            // 399 ticks bring no message, and the next 20 ticks bring the digest, so delivery
            // falls in that window.
            host.tick(20 * 20 - 1);
            assertEquals(List.of(), alex.messages());
            host.tick(20);
            String title = Component.translatable("message.village-quest.world_news.title").getString();
            String more = Component.translatable("message.village-quest.world_news.more", 2).getString();
            assertEquals(List.of(title + "\nwar\nnews 1b\nnews 2\n" + more), alex.messages());
            // Only the three notices shown count as delivered.
            assertEquals(3, delivered.get());

            WorldNewsService.offer(alex.player(), "later", Component.literal("later"), false);
            // 6000 ticks is five minutes at 20 ticks a second. Twenty ticks short of that, still
            // only the first digest has arrived.
            host.tick(6000 - 20);
            assertEquals(1, alex.messages().size());
            host.tick(20);
            assertEquals(title + "\nlater", alex.messages().getLast());
        } finally {
            host.stop();
        }
    }
}

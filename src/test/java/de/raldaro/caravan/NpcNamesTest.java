/*
 * Spawns NPCs next to a joined player and checks them from the player's side. The first test
 * right-clicks an adventurer and reads the name carried in the newest speech payload. It then
 * calls NpcNames directly: a generated name becomes a component whose first sibling is a
 * translatable surname, while an unlisted name, a wire form that fails its check and guest keys
 * are handled as the assertions show. The second test checks that a pack mule cannot be ridden or
 * hurt and stays persistent. Each test stops the host in a finally block, so a failed assertion
 * still shuts the world down.
 */
package de.raldaro.caravan;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.raldaro.entity.AmbientAdventurerEntity;
import de.raldaro.entity.CaravanPackMuleEntity;
import de.raldaro.network.NpcSpeechPayload;
import de.raldaro.registry.ModEntities;

import java.nio.file.Path;

import host.Client;
import host.Host;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntitySpawnReason;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NpcNamesTest {
    @Test
    void anAdventurerSpeaksUnderItsProfilesNameWithTheSurnameLocalised(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = host.join("Alex");
            client.player().teleportTo(0.5, 64, 0.5);
            AmbientAdventurerEntity npc = ModEntities.AMBIENT_ADVENTURER.create(host.overworld(), EntitySpawnReason.EVENT);
            // The assertion below relies on these arguments giving the profile named Hanno
            // Mosswood; it checks only the prefix, so whatever follows the name may vary.
            npc.initialize(false, 0);
            npc.setPos(2.5, 64, 0.5);
            host.overworld().addFreshEntity(npc);
            // Right-clicking makes the adventurer speak, and the newest NpcSpeechPayload carries
            // the name it spoke under.
            client.useEntity(npc);
            Component name = client.payloads(NpcSpeechPayload.class).getLast().name();
            assertTrue(name.getString().startsWith("Hanno Mosswood"), name.getString());
            // generated turns the plain name into its wire form, and component turns that back
            // into text whose first sibling is the surname key with "Mosswood" as fallback, so a
            // missing translation still reads correctly.
            assertEquals(Component.translatableWithFallback("entity.village-quest.npc.surname.mosswood", "Mosswood"),
                    NpcNames.component(NpcNames.generated("Hanno Mosswood")).getSiblings().getFirst());
            // Names outside the lists, or a wire form that fails its check, are shown as they are.
            assertEquals("Hanno Smith", NpcNames.generated("Hanno Smith"));
            assertEquals(Component.literal("@vq2:Hanno:Mosswood:"), NpcNames.component("@vq2:Hanno:Mosswood:"));
            // guest maps a known lowercase key to its display name and throws
            // IllegalArgumentException for a key it does not know.
            assertEquals("Ravel", NpcNames.guest("ravel").getString());
            assertThrows(IllegalArgumentException.class, () -> NpcNames.guest("stranger"));
        } finally {
            host.stop();
        }
    }

    @Test
    void aCaravanPackMuleCannotBeRiddenOrHurt(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            Client client = host.join("Alex");
            client.player().teleportTo(0.5, 64, 0.5);
            CaravanPackMuleEntity mule = ModEntities.CARAVAN_PACK_MULE.create(host.overworld(), EntitySpawnReason.EVENT);
            mule.setPos(1.5, 64, 0.5);
            host.overworld().addFreshEntity(mule);
            // CONSUME shows the click was used up on the mule without it being ridden.
            assertEquals(InteractionResult.CONSUME, client.useEntity(mule));
            // attack returns false, and together with the isAlive check this shows the 100 damage
            // had no effect.
            assertFalse(client.attack(mule, 100));
            assertTrue(mule.isAlive());
            assertTrue(mule.isPersistenceRequired());
        } finally {
            host.stop();
        }
    }
}

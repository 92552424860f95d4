/*
 * Builds the kingdom NPC renderer the way the game would, from the renderer provider and model
 * layers read out of the Fabric registries by reflection. It then spawns one previewed NPC per
 * sample skin next to the player. For each NPC, extracting the render state and asking for the
 * texture must give the catalog file for that skin index under the mod's entity texture folder.
 * Each NPC is discarded before the next, so only one is in the world at a time.
 */
package de.raldaro.client.render;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.raldaro.entity.KingdomNpcEntity;
import de.raldaro.kingdom.NpcSkinCatalog;
import de.raldaro.registry.ModEntities;
import host.Client;
import host.Host;
import net.fabricmc.fabric.api.client.rendering.v1.EntityModelLayerRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.EntityRendererRegistry;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.world.entity.EntitySpawnReason;

class KingdomNpcEntityRendererTest {
    /** What a registry of the stand-in holds (the game's own registries keep it private too). */
    @SuppressWarnings("unchecked")
    private static <K, V> Map<K, V> held(Class<?> registry) throws ReflectiveOperationException {
        // Reads the private static PROVIDERS map of the given class; setAccessible lifts the
        // private modifier, get(null) works because the field is static, and the unchecked cast
        // takes on the caller's key and value types.
        var field = registry.getDeclaredField("PROVIDERS");
        field.setAccessible(true);
        return (Map<K, V>) field.get(null);
    }

    @Test
    @SuppressWarnings("unchecked")
    void theClientDrawsEachKingdomNpcWithItsCatalogSkin(@TempDir Path world) throws Exception {
        Host host = Host.start(world);
        try {
            Client alice = host.join("Alice");
            Map<ModelLayerLocation, EntityModelLayerRegistry.TexturedLayerDefinitionProvider> layers =
                    held(EntityModelLayerRegistry.class);
            Map<Object, EntityRendererProvider<KingdomNpcEntity>> renderers = held(EntityRendererRegistry.class);
            // The game bakes the registered layer when it builds the renderer.
            var renderer = (KingdomNpcEntityRenderer) renderers.get(ModEntities.KINGDOM_NPC).create(
                    new EntityRendererProvider.Context(location -> layers.get(location).createModelData().bakeRoot()));

            // A leader (0-3), an innkeeper (4-5) and a guest (14-17), as the previews show them.
            for (int skin : List.of(3, 4, 14)) {
                KingdomNpcEntity npc = ModEntities.KINGDOM_NPC.create(host.overworld(), EntitySpawnReason.COMMAND);
                npc.snapTo(alice.player().getX() + 2, alice.player().getY(), alice.player().getZ(), 0, 0);
                // preview sets the skin index and a display name, so the render state extracted
                // below carries this skin.
                npc.preview(skin, net.minecraft.network.chat.Component.literal("Sample"));
                host.overworld().addFreshEntity(npc);
                AvatarRenderState state = renderer.createRenderState();
                renderer.extractRenderState(npc, state, 0f);
                // For skin 3, the expected path is the mod namespace, then textures/entity/, then
                // the catalog's file name at index 3, then ".png".
                assertEquals("village-quest:textures/entity/" + NpcSkinCatalog.FILES.get(skin) + ".png",
                        renderer.getTextureLocation(state).toString());
                npc.discard();
            }
        } finally {
            host.stop();
        }
    }
}

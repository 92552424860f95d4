// Stand-in for the game's entity renderer base (net.minecraft.client.renderer.entity.EntityRenderer): snapshots an entity each frame; nothing is drawn.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    /** Copies what the frame shows from the entity; position and light only show, so the base copies nothing. */
    public void extractRenderState(T entity, S state, float partialTick) {
    }
}

// Stand-in for the game's entity model (net.minecraft.client.model.EntityModel): posed from a render state each frame.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

public abstract class EntityModel<T extends EntityRenderState> extends Model<T> {
    protected EntityModel(ModelPart root) {
        super(root);
    }

    /** Poses the parts for the state; poses only show, so the base does nothing. */
    public void setupAnim(T state) {
    }
}

package de.raldaro.client.render;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;

/**
 * The player-shaped body of the mod's NPCs, drawn with 64x64 player skins. It is the mod's own
 * class rather than the game's player model, so other mods' changes to player models never reach
 * the NPCs.
 */
public class QuestNpcPlayerModel extends HumanoidModel<AvatarRenderState> {
    /**
     * Slim marks a root baked for three-pixel arms; the registered layer has the wide arms both NPC
     * kinds use.
     */
    public QuestNpcPlayerModel(ModelPart root, boolean slim) {
        // slim is not read here; the parts come from the root exactly as it was baked.
        super(root);
    }

    /** The layer registered for both NPC model layers. */
    public static LayerDefinition createBodyLayer() {
        // The mesh has no cube inflation and no vertical offset, and uses the 64x64 texture size
        // of player skins.
        return LayerDefinition.create(HumanoidModel.createMesh(CubeDeformation.NONE, 0.0F), 64, 64);
    }
}

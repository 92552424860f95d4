/*
 * Draws kingdom NPCs as player models whose skin comes from a table indexed by the entity's skin
 * index, and for two of those indices shows the face of another skin. extractRenderState fills a
 * private state subclass with a promoted flag and a face texture. For promoted entities the main
 * model then skips drawing its head, and an extra layer draws a second, face-only model with that
 * face texture in its place. The held-item layer and the item-state extraction both follow one
 * compatibility flag set at construction.
 */
package de.raldaro.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import de.raldaro.client.compat.ClientModCompat;
import de.raldaro.entity.KingdomNpcEntity;
import de.raldaro.kingdom.NpcSkinCatalog;

import java.util.Arrays;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.Items;

public final class KingdomNpcEntityRenderer extends MobRenderer<KingdomNpcEntity, AvatarRenderState, QuestNpcPlayerModel> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(
            Identifier.fromNamespaceAndPath("village-quest", "kingdom_npc"), "main");
    /**
     * Skins follow the catalog's file order, so skinIndex() values address catalog entries
     * directly and must stay below the catalog size.
     */
    private static final String[] FILES = NpcSkinCatalog.FILES.toArray(String[]::new);
    private static final PlayerSkin[] SKINS = Arrays.stream(FILES).map(KingdomNpcEntityRenderer::skin).toArray(PlayerSkin[]::new);
    private final ItemModelResolver items;
    private final boolean standardHands;

    public KingdomNpcEntityRenderer(EntityRendererProvider.Context context) {
        super(context, new KingdomModel(context.bakeLayer(LAYER), false), 0.5F);
        this.items = context.getItemModelResolver();
        this.standardHands = !ClientModCompat.shouldUseSafeNpcHeldItemFallback();
        if (this.standardHands) {
            this.addLayer((RenderLayer) new ItemInHandLayer(this));
        } else {
            this.addLayer(new QuestNpcHeldItemLayer(this));
        }
        // A second model baked from the same layer but in face-only mode; it draws only the head,
        // and only through this layer.
        this.addLayer(new OriginalFaceLayer(this, new KingdomModel(context.bakeLayer(LAYER), true)));
    }

    @Override
    public AvatarRenderState createRenderState() {
        // Must return the subclass, since extractRenderState casts the state to it to store the
        // face data.
        return new KingdomRenderState();
    }

    @Override
    public void extractRenderState(KingdomNpcEntity entity, AvatarRenderState state, float delta) {
        super.extractRenderState(entity, state, delta);
        if (this.standardHands) {
            ArmedEntityRenderState.extractArmedEntityRenderState(entity, state, this.items, delta);
        } else {
            QuestNpcHeldItemStateHelper.extractSafeHeldItemState(entity, state, this.items);
        }
        if (entity.getMainHandItem().is(Items.TORCH)) state.rightArmPose = HumanoidModel.ArmPose.BLOCK;
        int skin = entity.skinIndex();
        state.skin = SKINS[skin];
        KingdomRenderState kingdom = (KingdomRenderState)state;
        // Trace: index 3 is promoted and takes its face from SKINS[1]; index 2 is promoted and
        // takes its face from SKINS[0]; any other index is not promoted, and its face, though
        // still computed, is ignored by the face layer.
        kingdom.promoted = skin == 2 || skin == 3;
        int face = skin == 3 ? 1 : 0;
        kingdom.face = SKINS[face].body().texturePath();
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        return (state.skin == null ? SKINS[0] : state.skin).body().texturePath();
    }

    private static PlayerSkin skin(String file) {
        Identifier texture = Identifier.fromNamespaceAndPath("village-quest", "textures/entity/" + file + ".png");
        ClientAsset.Texture asset = new ClientAsset.Texture() {
            public Identifier id() { return texture; }
            @Override public Identifier texturePath() { return texture; }
        };
        return PlayerSkin.insecure(asset, null, null, PlayerModelType.WIDE);
    }

    /**
     * Extra data for each frame: whether the head is swapped, and which texture the swapped face
     * uses.
     */
    private static final class KingdomRenderState extends AvatarRenderState { boolean promoted; Identifier face; }

    private static final class KingdomModel extends QuestNpcPlayerModel {
        private final boolean faceOnly;
        KingdomModel(ModelPart root, boolean faceOnly) { super(root, false); this.faceOnly = faceOnly; }
        @Override
        public void setupAnim(AvatarRenderState state) {
            super.setupAnim(state);
            // Assigned on every frame rather than only when promoted, because one model instance
            // serves every entity this renderer draws and a stale flag would hide the next
            // entity's head.
            this.head.skipDraw = !this.faceOnly && state instanceof KingdomRenderState kingdom && kingdom.promoted;
            if (this.faceOnly) {
                // Hides every part, then shows the root again so its children can be drawn at all,
                // along with the head alone; the hat overlay stays off so only the head itself is
                // drawn.
                this.root().getAllParts().forEach(part -> part.visible = false);
                this.root().visible = true; this.head.visible = true; this.hat.visible = false; this.head.skipDraw = false;
            }
        }
    }

    private static final class OriginalFaceLayer extends RenderLayer<AvatarRenderState, QuestNpcPlayerModel> {
        private final KingdomModel face;
        OriginalFaceLayer(RenderLayerParent<AvatarRenderState, QuestNpcPlayerModel> parent, KingdomModel face) { super(parent); this.face = face; }
        @Override
        public void submit(PoseStack poses, SubmitNodeCollector collector, int light, AvatarRenderState state, float y, float x) {
            // Nothing is drawn for entities that are not promoted or are invisible. Otherwise the
            // face model is submitted with a cutout render type over the face texture, the same
            // light, an overlay from the state with zero flash progress, and the entity's outline
            // colour.
            if (!(state instanceof KingdomRenderState kingdom) || !kingdom.promoted || state.isInvisible) return;
            collector.submitModel(this.face, state, poses, RenderTypes.entityCutout(kingdom.face), light,
                    LivingEntityRenderer.getOverlayCoords(state, 0f), state.outlineColor);
        }
    }
}

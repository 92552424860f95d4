/*
 * Draws ambient adventurer mobs as wide-armed player models, each with a skin picked by its
 * profile index from a table built once from the NPC profile list. The constructor uses a
 * compatibility check to choose either the standard held-item layer or a fallback layer.
 * extractRenderState fills held-item state the matching way, so both follow one flag. Each frame,
 * extractRenderState copies entity data into an AvatarRenderState that getTextureLocation then
 * reads.
 */
package de.raldaro.client.render;

import de.raldaro.caravan.NpcNames;
import de.raldaro.client.compat.ClientModCompat;
import de.raldaro.entity.AmbientAdventurerEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.state.ArmedEntityRenderState;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.core.ClientAsset;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.PlayerModelType;
import net.minecraft.world.entity.player.PlayerSkin;
import net.minecraft.world.item.Items;

public final class AmbientAdventurerEntityRenderer extends MobRenderer<AmbientAdventurerEntity, AvatarRenderState, QuestNpcPlayerModel> {
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Identifier.fromNamespaceAndPath("village-quest", "ambient_adventurer"), "main");
    /**
     * One skin per ambient profile, in list order, so profileIndex() must lie from zero up to the
     * profile count minus one or the lookup during extraction throws.
     */
    private static final PlayerSkin[] SKINS = NpcNames.ambientProfiles().stream()
            .map(profile -> skin(profile.texture())).toArray(PlayerSkin[]::new);
    private final ItemModelResolver items;
    private final boolean standardHands;

    public AmbientAdventurerEntityRenderer(EntityRendererProvider.Context context) {
        super(context, new QuestNpcPlayerModel(context.bakeLayer(LAYER), false), 0.5F);
        this.items = context.getItemModelResolver();
        // Fixed for each renderer instance and read again during extraction, so item state is
        // filled in the form the chosen layer expects.
        this.standardHands = !ClientModCompat.shouldUseSafeNpcHeldItemFallback();
        if (this.standardHands) {
            this.addLayer((RenderLayer) new ItemInHandLayer(this));
        } else {
            this.addLayer(new QuestNpcHeldItemLayer(this));
        }
    }

    @Override
    public AvatarRenderState createRenderState() {
        return new AvatarRenderState();
    }

    @Override
    public void extractRenderState(AmbientAdventurerEntity entity, AvatarRenderState state, float delta) {
        super.extractRenderState(entity, state, delta);
        if (this.standardHands) {
            ArmedEntityRenderState.extractArmedEntityRenderState(entity, state, this.items, delta);
        } else {
            QuestNpcHeldItemStateHelper.extractSafeHeldItemState(entity, state, this.items);
        }
        // Set after held-item extraction so that, whenever a torch is in the main hand, it
        // overrides the arm pose that step computed.
        if (entity.getMainHandItem().is(Items.TORCH)) {
            state.rightArmPose = HumanoidModel.ArmPose.BLOCK;
        }
        state.skin = SKINS[entity.profileIndex()];
    }

    @Override
    public Identifier getTextureLocation(AvatarRenderState state) {
        // A state not yet filled by extraction has no skin, so the first table entry serves as the
        // default.
        return (state.skin == null ? SKINS[0] : state.skin).body().texturePath();
    }

    private static PlayerSkin skin(String file) {
        // For a file name such as npc_a this yields village-quest:textures/entity/npc_a.png. The
        // anonymous asset returns that one id both as its id and as its texture path, and the skin
        // has no cape or elytra texture and uses the wide model.
        Identifier texture = Identifier.fromNamespaceAndPath("village-quest", "textures/entity/" + file + ".png");
        ClientAsset.Texture asset = new ClientAsset.Texture() {
            public Identifier id() { return texture; }
            @Override
            public Identifier texturePath() { return texture; }
        };
        return PlayerSkin.insecure(asset, null, null, PlayerModelType.WIDE);
    }
}

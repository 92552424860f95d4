// Stand-in for the game's draw queue (net.minecraft.client.renderer.SubmitNodeCollector): what a frame would draw; nothing is drawn here.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.rendertype.RenderType;

public interface SubmitNodeCollector {
    <S> void submitModel(Model<? super S> model, S state, PoseStack poses, RenderType renderType, int light, int overlay,
            int outlineColor);
}

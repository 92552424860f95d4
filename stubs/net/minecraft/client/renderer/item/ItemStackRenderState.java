// Stand-in for the game's per-frame item model snapshot (net.minecraft.client.renderer.item.ItemStackRenderState): whether an item is to be shown.
package net.minecraft.client.renderer.item;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;

public class ItemStackRenderState {
    boolean empty = true;

    public void clear() {
        empty = true;
    }

    public boolean isEmpty() {
        return empty;
    }

    /** Queues the item for drawing; nothing is drawn. */
    public void submit(PoseStack poses, SubmitNodeCollector collector, int light, int overlay, int outlineColor) {
    }
}

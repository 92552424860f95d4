// Stand-in for the renderer's transform stack (com.mojang.blaze3d.vertex.PoseStack); nothing is drawn, so it keeps no transforms.
package com.mojang.blaze3d.vertex;

import org.joml.Quaternionf;

public class PoseStack {
    public void pushPose() {
    }

    public void popPose() {
    }

    public void translate(float x, float y, float z) {
    }

    public void mulPose(Quaternionf rotation) {
    }
}

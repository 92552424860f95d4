// Stand-in for a model part's definition (net.minecraft.client.model.geom.builders.PartDefinition): its named children; cubes only show.
package net.minecraft.client.model.geom.builders;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.model.geom.ModelPart;

public final class PartDefinition {
    private final Map<String, PartDefinition> children = new LinkedHashMap<>();

    /** Stand-in form of addOrReplaceChild: the cubes and pose are left out. */
    public PartDefinition addOrReplaceChild(String name) {
        PartDefinition child = new PartDefinition();
        children.put(name, child);
        return child;
    }

    ModelPart bake() {
        Map<String, ModelPart> baked = new LinkedHashMap<>();
        children.forEach((name, child) -> baked.put(name, child.bake()));
        return new ModelPart(baked);
    }
}

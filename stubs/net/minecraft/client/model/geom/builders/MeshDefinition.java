// Stand-in for a model mesh (net.minecraft.client.model.geom.builders.MeshDefinition): the root part definition.
package net.minecraft.client.model.geom.builders;

public final class MeshDefinition {
    private final PartDefinition root = new PartDefinition();

    public PartDefinition getRoot() {
        return root;
    }
}

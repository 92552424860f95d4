// Stand-in for the game's entity renderer factory (net.minecraft.client.renderer.entity.EntityRendererProvider) and what it is given.
package net.minecraft.client.renderer.entity;

import java.util.function.Function;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.world.entity.Entity;

@FunctionalInterface
public interface EntityRendererProvider<T extends Entity> {
    EntityRenderer<T, ?> create(Context context);

    /** What a renderer is built with: the baked model layers and the item model lookup. */
    class Context {
        private final Function<ModelLayerLocation, ModelPart> layers;
        private final ItemModelResolver itemModelResolver = new ItemModelResolver();

        public Context(Function<ModelLayerLocation, ModelPart> layers) {
            this.layers = layers;
        }

        public ModelPart bakeLayer(ModelLayerLocation location) {
            return layers.apply(location);
        }

        public ItemModelResolver getItemModelResolver() {
            return itemModelResolver;
        }
    }
}

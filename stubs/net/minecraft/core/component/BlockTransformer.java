// Stand-in for the game's block transformer definition (net.minecraft.core.component.BlockTransformer): what using an item on a block turns it into.
package net.minecraft.core.component;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.levelgen.feature.stateproviders.BlockStateProvider;
import net.minecraft.world.level.storage.loot.LootTable;

/** Host data: definitions are what a test or a run registers. */
public record BlockTransformer(List<Transform> transforms) {
    public BlockTransformer {
        transforms = List.copyOf(transforms);
    }

    /** One change: the new block, how many blocks it touches, and the loot it drops. */
    public record Transform(Holder<BlockStateProvider> blockStateProvider, TransformType transformType,
            Optional<ResourceKey<LootTable>> loot) {
    }

    /** Whether a transform changes the clicked block alone or every block of a multi-block structure. */
    public enum TransformType {
        SINGLE_BLOCK,
        WHOLE_STRUCTURE
    }
}

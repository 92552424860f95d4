// Stand-in for the game's provider that keeps the old block's properties on another provider's block (net.minecraft.world.level.levelgen.feature.stateproviders.CopyPropertiesProvider).
package net.minecraft.world.level.levelgen.feature.stateproviders;

import net.minecraft.core.Holder;

public class CopyPropertiesProvider extends BlockStateProvider {
    private final Holder<BlockStateProvider> source;

    public CopyPropertiesProvider(Holder<BlockStateProvider> source) {
        this.source = source;
    }

    public Holder<BlockStateProvider> source() {
        return source;
    }
}

package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Host;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapelessRecipe;

class KingdomMarketSourceServiceTest {
    private static final Identifier WHEAT = Identifier.withDefaultNamespace("wheat");

    @Test
    void sourcesAreBuiltOnStartAndAfterEachReloadAndHeldWhileDataIsMissing(@TempDir Path world) {
        Host host = Host.start(world);
        try {
            // Taken only once, because the same object reports not ready, then ready, then held
            // again across the reloads below.
            var sources = LivingKingdomsState.get(host.server()).marketSources();
            // Built on server start from the host's (empty) data: incomplete, so no buyback is offered.
            assertFalse(KingdomMarketSourceService.ready(host.server()));
            assertFalse(sources.ready());

            // A reload with a loot table for every sold block and readable recipes makes them ready, with a price
            // ceiling for the grain the recipes close over.
            MarketTown.loadMarketData(host, null);
            assertTrue(KingdomMarketSourceService.ready(host.server()));
            assertTrue(sources.source(WHEAT).price() > 0);

            // One sold block's loot table missing (the barrel's) holds them all again.
            MarketTown.loadMarketData(host, Items.BARREL);
            assertFalse(KingdomMarketSourceService.ready(host.server()));
            // While held, a source reports a price of 0 instead of its ceiling.
            assertEquals(0L, sources.source(WHEAT).price());
            assertEquals(Optional.of(Identifier.withDefaultNamespace("barrel")),
                    NativeMarketSourceBuilder.buildRegional(host.server()).unprovenItem());

            // So does a recipe the rules cannot read (its result strips a payload component), although every loot
            // table is there.
            MarketTown.loadMarketData(host, null);
            // Bread whose result removes USE_REMAINDER is the only difference from the ready data
            // loaded just above.
            var bread = new ItemStackTemplate(BuiltInRegistries.ITEM.wrapAsHolder(Items.BREAD), 1,
                    DataComponentPatch.builder().remove(DataComponents.USE_REMAINDER).build());
            var id = ResourceKey.create(Registries.RECIPE, Identifier.withDefaultNamespace("bread"));
            host.reload(List.of(new RecipeHolder<>(id, new ShapelessRecipe(List.of(Ingredient.of(Items.WHEAT)), bread))),
                    MarketTown.lootTables(null));
            assertFalse(KingdomMarketSourceService.ready(host.server()));
        } finally {
            host.stop();
        }
    }
}

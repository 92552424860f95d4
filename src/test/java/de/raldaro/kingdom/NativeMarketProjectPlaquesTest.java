/*
 * Registers the mod's items, then checks each of six plaque ids. Each id must be known to
 * NativeMarketProjectPlaques, and its registered item with that item's components must pass the
 * consumption check.
 */
package de.raldaro.kingdom;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import de.raldaro.registry.ModItems;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** The market sells the six project plaques only as plain wall plaque block items under their own ids. */
class NativeMarketProjectPlaquesTest {
    @Test
    void everyPlaqueIsRegisteredAsAPlainSingleStackingWallPlaque() {
        // Registration runs before the loop so the registry lookups below find the mod's items.
        // Each assertion gets the plaque path as its message, so a failure names the plaque.
        ModItems.register();
        for (String path : List.of("apiary_charter_plaque", "village_ledger_plaque", "forge_charter_plaque",
                "market_charter_plaque", "pasture_charter_plaque", "watch_bell_reliquary")) {
            Identifier id = Identifier.fromNamespaceAndPath("village-quest", path);
            Item item = BuiltInRegistries.ITEM.getValue(id);
            assertTrue(NativeMarketProjectPlaques.registered(id), path);
            assertTrue(NativeMarketProjectPlaques.consumption(id, item, item.components()).supported(), path);
        }
    }
}

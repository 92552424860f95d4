/*
 * Keeps the server's market sources in step with its recipes and reloadable registries. Lifecycle
 * callbacks run invalidate or rebuild on the server thread; rebuild records a stamp of the recipe
 * manager and registry lookup it began with, and ready answers true only while those objects are
 * still the server's current ones. A failure, read-only state or mismatch drops the stamp and
 * invalidates the sources, so callers see not-ready instead of sources built from older data.
 */
package de.raldaro.kingdom;

import de.raldaro.VillageQuest;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.crafting.RecipeManager;

/** Server-thread-only preparation of market sources, rebuilt on start and data pack reload. */
public final class KingdomMarketSourceService {
    /**
     * Weak keys let a stopped server be collected; the map is synchronized because SERVER_STOPPED
     * removes entries directly, without moving to the server thread.
     */
    private static final Map<MinecraftServer, Stamp> STAMPS = Collections.synchronizedMap(new WeakHashMap<>());

    private KingdomMarketSourceService() {}

    /**
     * Compared by reference, so any replacement of the recipe manager or the registry lookup
     * counts as a change.
     */
    private record Stamp(RecipeManager recipes, HolderLookup.Provider lookup) {
        static Stamp capture(MinecraftServer server) {
            return new Stamp(server.getRecipeManager(), server.reloadableRegistries().lookup());
        }

        boolean current(MinecraftServer server) {
            return recipes == server.getRecipeManager() && lookup == server.reloadableRegistries().lookup();
        }
    }

    public static void register() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> onThread(server, () -> rebuild(server)));
        ServerLifecycleEvents.START_DATA_PACK_RELOAD.register((server, resources) -> onThread(server, () -> invalidate(server)));
        // A failed reload leaves the sources invalid instead of rebuilding them from the previous
        // data.
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.register((server, resources, success) -> onThread(server, () -> {
            if (success) rebuild(server); else invalidate(server);
        }));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> onThread(server, () -> invalidate(server)));
        ServerLifecycleEvents.SERVER_STOPPED.register(STAMPS::remove);
    }

    /**
     * Runs at once on the server thread, otherwise queues the action there, since invalidate and
     * rebuild return false off that thread.
     */
    private static void onThread(MinecraftServer server, Runnable action) {
        if (server.isSameThread()) action.run(); else server.execute(action);
    }

    /** Drops the stamp and invalidates the market sources; does nothing off the server thread. */
    public static boolean invalidate(MinecraftServer server) {
        if (server == null || !server.isSameThread()) return false;
        STAMPS.remove(server);
        // If the state cannot be obtained, the call reports false instead of throwing.
        try { return LivingKingdomsState.get(server).marketSources().invalidate(); }
        catch (RuntimeException unavailable) { return false; }
    }

    /** Rebuilds the market sources and stamps them with the recipes and registries they were built from. */
    public static boolean rebuild(MinecraftServer server) {
        if (server == null || !server.isSameThread()) return false;
        STAMPS.remove(server);
        LivingKingdomsState state = null;
        try {
            state = LivingKingdomsState.get(server);
            if (state.readOnly() || state.markets().readOnly()) {
                state.marketSources().invalidate(); return false;
            }
            // The stamp is taken before building, so a reload that lands during the build is
            // caught by the check after it.
            Stamp before = Stamp.capture(server);
            if (!state.marketSources().rebuild(() -> {
                // The builder's result is logged as READY when complete, otherwise HELD, together
                // with the first item it could not prove and that item's class name, plus its
                // block's class name for block items.
                var proof = NativeMarketSourceBuilder.buildRegional(server);
                var unresolved = proof.unprovenItem();
                String nativeType = "not applicable";
                if (unresolved.isPresent()) {
                    var item = BuiltInRegistries.ITEM.get(unresolved.get());
                    if (item.isPresent()) {
                        nativeType = item.get().value().getClass().getSimpleName();
                        if (item.get().value() instanceof BlockItem block) {
                            nativeType += "/" + block.getBlock().getClass().getSimpleName();
                        }
                    } else nativeType = "unregistered";
                }
                VillageQuest.LOGGER.info("Living Kingdoms market sources: status={}, reachable={}, firstUnprovenItem={}, nativeType={}",
                    proof.complete() ? "READY" : "HELD", proof.reachable().size(),
                    unresolved.map(Object::toString).orElse("preflight/recipe/data/work-bound"), nativeType);
                return proof;
            })) return false;
            // If the recipes or registries changed during the build, the new sources are
            // invalidated and no stamp is stored.
            if (!before.current(server)) { state.marketSources().invalidate(); return false; }
            STAMPS.put(server, before);
            return true;
        } catch (RuntimeException unavailable) {
            if (state != null) state.marketSources().invalidate();
            return false;
        }
    }

    /** Ready only while the sources are built and the stamp still matches the server's recipes and registries. */
    public static boolean ready(MinecraftServer server) {
        if (server == null || !server.isSameThread()) return false;
        LivingKingdomsState state = null;
        try {
            state = LivingKingdomsState.get(server);
            if (!state.marketSources().ready()) return false;
            Stamp stamp = STAMPS.get(server);
            // A stamp that is missing or no longer current also invalidates the sources, so ready
            // stays false until the next successful rebuild.
            if (state.readOnly() || state.markets().readOnly() || stamp == null || !stamp.current(server)) {
                STAMPS.remove(server); state.marketSources().invalidate(); return false;
            }
            return true;
        } catch (RuntimeException unavailable) {
            STAMPS.remove(server);
            if (state != null) state.marketSources().invalidate();
            return false;
        }
    }
}

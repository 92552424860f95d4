// Stand-in for Fabric's common entrypoint (net.fabricmc.api.ModInitializer).
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}

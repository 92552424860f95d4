// Stand-in for the game's data pack resource manager (net.minecraft.server.packs.resources.CloseableResourceManager); the host has no packs.
package net.minecraft.server.packs.resources;

/**
 * Empty in this stub, while the game's interface is also a ResourceManager and AutoCloseable.
 */
public interface CloseableResourceManager {
}

// Stand-in for a mod version (net.fabricmc.loader.api.Version).
package net.fabricmc.loader.api;

public interface Version {
    String getFriendlyString();
}

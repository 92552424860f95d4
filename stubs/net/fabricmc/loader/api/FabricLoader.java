// Stand-in for the Fabric loader's public face (net.fabricmc.loader.api.FabricLoader); the host's loader answers.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Optional;

public interface FabricLoader {
    static FabricLoader getInstance() {
        return host.Loader.INSTANCE;
    }

    Optional<ModContainer> getModContainer(String id);

    Path getConfigDir();
}

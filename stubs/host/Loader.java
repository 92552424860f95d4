// Host stand-in for the Fabric loader (net.fabricmc.loader.impl): the mods whose fabric.mod.json is on the class path and their entrypoints.
package host;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.Version;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.minecraft.resources.Identifier;

public final class Loader implements FabricLoader {
    public static final Loader INSTANCE = new Loader();

    private Map<String, Mod> mods;
    private volatile Path configDir = Path.of("config");

    private Loader() {}

    /** One mod read from its fabric.mod.json. */
    public record Mod(String id, String version, Map<String, List<String>> entrypoints)
            implements ModContainer, ModMetadata, Version {
        @Override
        public ModMetadata getMetadata() {
            return this;
        }

        @Override
        public Version getVersion() {
            return this;
        }

        @Override
        public String getFriendlyString() {
            return version;
        }
    }

    /** The mods on the class path, by id, in class path order. */
    public synchronized Map<String, Mod> mods() {
        if (mods == null) {
            Map<String, Mod> found = new LinkedHashMap<>();
            try {
                for (URL url : Collections.list(Loader.class.getClassLoader().getResources("fabric.mod.json"))) {
                    try (Reader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
                        Mod mod = read(JsonParser.parseReader(reader).getAsJsonObject());
                        found.putIfAbsent(mod.id(), mod);
                    }
                }
            } catch (IOException failed) {
                throw new UncheckedIOException(failed);
            }
            mods = Collections.unmodifiableMap(found);
        }
        return mods;
    }

    private static Mod read(JsonObject json) {
        Map<String, List<String>> entrypoints = new LinkedHashMap<>();
        if (json.has("entrypoints")) {
            for (Map.Entry<String, JsonElement> kind : json.getAsJsonObject("entrypoints").entrySet()) {
                List<String> classes = new ArrayList<>();
                for (JsonElement entry : kind.getValue().getAsJsonArray()) {
                    // An entrypoint is a class name or {"value": class name}.
                    classes.add(entry.isJsonObject() ? entry.getAsJsonObject().get("value").getAsString() : entry.getAsString());
                }
                entrypoints.put(kind.getKey(), List.copyOf(classes));
            }
        }
        return new Mod(json.get("id").getAsString(), json.get("version").getAsString(), entrypoints);
    }

    /** Instances of every mod's entrypoint classes of one kind ("main", "client"), in mod then file order. */
    public <T> List<T> entrypoints(String kind, Class<T> type) {
        List<T> out = new ArrayList<>();
        for (Mod mod : mods().values()) {
            for (String name : mod.entrypoints().getOrDefault(kind, List.of())) {
                try {
                    // Only a class name with a public no-argument constructor works here. Fabric
                    // also accepts Class::member references, which fail here as unknown classes.
                    out.add(type.cast(Class.forName(name).getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException failed) {
                    throw new IllegalStateException("Cannot create entrypoint " + name + " of " + mod.id(), failed);
                }
            }
        }
        return out;
    }

    /**
     * Every mod's own data files of one kind, {@code data/<mod id>/<kind>/<path>.json} in the class path's folders,
     * handed on with their id {@code <mod id>:<path>}, as the game loads a mod's resources as a data pack.
     */
    public void dataFiles(String kind, BiConsumer<Identifier, JsonElement> consumer) {
        for (String mod : mods().keySet()) {
            try {
                for (URL url : Collections.list(Loader.class.getClassLoader().getResources("data/" + mod + "/" + kind))) {
                    Path folder = Path.of(url.toURI());
                    try (Stream<Path> files = Files.walk(folder)) {
                        for (Path file : files.filter(f -> f.toString().endsWith(".json")).sorted().toList()) {
                            String path = folder.relativize(file).toString().replace('\\', '/');
                            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                                consumer.accept(Identifier.fromNamespaceAndPath(mod,
                                        path.substring(0, path.length() - ".json".length())), JsonParser.parseReader(reader));
                            }
                        }
                    }
                }
            } catch (IOException | URISyntaxException failed) {
                throw new IllegalStateException("Cannot read the data files of " + mod, failed);
            }
        }
    }

    @Override
    public Optional<ModContainer> getModContainer(String id) {
        return Optional.ofNullable(mods().get(id));
    }

    @Override
    public Path getConfigDir() {
        return configDir;
    }

    /** Where getConfigDir points; the host sets it beside the world folder. */
    public void setConfigDir(Path dir) {
        configDir = dir;
    }
}

// Stand-in for the game's language table (net.minecraft.locale.Language): en_us.json of the mod (and of minecraft, if present) from the class path.
package net.minecraft.locale;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class Language {
    private static final String[] NAMESPACES = {"minecraft", "village-quest"};
    private static volatile Language instance;

    private final Map<String, String> table;

    private Language(Map<String, String> table) {
        this.table = table;
    }

    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) {
                    instance = load();
                }
                current = instance;
            }
        }
        return current;
    }

    private static Language load() {
        Map<String, String> table = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        for (String namespace : NAMESPACES) {
            String path = "assets/" + namespace + "/lang/en_us.json";
            try (InputStream in = loader.getResourceAsStream(path)) {
                if (in == null) {
                    continue;
                }
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    // Values go in unchanged; the game's loader first rewrites %d and %f style
                    // codes to %s.
                    table.put(entry.getKey(), entry.getValue().getAsString());
                }
            } catch (IOException e) {
                // An unreadable file throws here, where the game logs it and goes on.
                throw new IllegalStateException("Cannot read " + path, e);
            }
        }
        return new Language(Map.copyOf(table));
    }

    /** The translation, or the key itself when unknown. */
    public String getOrDefault(String key) {
        return table.getOrDefault(key, key);
    }

    public String getOrDefault(String key, String fallback) {
        return table.getOrDefault(key, fallback);
    }
}

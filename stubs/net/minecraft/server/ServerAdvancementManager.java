// Stand-in for the game's advancement list (net.minecraft.server.ServerAdvancementManager); host data, empty unless a test adds some.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;

public class ServerAdvancementManager {
    private final Map<Identifier, AdvancementHolder> advancements = new LinkedHashMap<>();

    /** The advancement of an id, or null. */
    public AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }

    /** Host data: makes an advancement known. */
    public AdvancementHolder add(Identifier id) {
        return advancements.computeIfAbsent(id, AdvancementHolder::new);
    }
}

// Stand-in for the game's loot table (net.minecraft.world.level.storage.loot.LootTable): host data, held in its data-pack JSON form.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

/**
 * The stand-in does not roll loot: a table is what a test or a run loads (as the game reads data
 * packs) and encodes back unchanged, in any format.
 */
public class LootTable {
    /** The table with no pools. */
    public static final LootTable EMPTY = new LootTable(emptyData());

    /** A JSON object with at least a string "type", e.g. {"type": "minecraft:block", "pools": [...]}. */
    public static final Codec<LootTable> DIRECT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, LootTable table) {
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, table.data.deepCopy()));
        }

        @Override
        public <T> DataResult<LootTable> parse(DynamicOps<T> ops, T input) {
            JsonElement data = ops.convertTo(JsonOps.INSTANCE, input);
            if (!data.isJsonObject() || !data.getAsJsonObject().has("type")
                    || !data.getAsJsonObject().get("type").isJsonPrimitive()) {
                return DataResult.error(() -> "Not a loot table: " + data);
            }
            return DataResult.success(new LootTable(data.getAsJsonObject().deepCopy()));
        }
    };

    private final JsonObject data;

    private LootTable(JsonObject data) {
        this.data = data;
    }

    private static JsonObject emptyData() {
        JsonObject data = new JsonObject();
        data.addProperty("type", "minecraft:empty");
        return data;
    }
}

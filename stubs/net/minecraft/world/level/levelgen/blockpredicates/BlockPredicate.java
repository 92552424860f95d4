// Stand-in for the game's world-generation block test (net.minecraft.world.level.levelgen.blockpredicates.BlockPredicate): host data, held in its JSON form.
package net.minecraft.world.level.levelgen.blockpredicates;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

/**
 * The stand-in never tests a world position: a predicate is what data loaded it as, e.g.
 * {"type": "minecraft:matching_blocks", "blocks": "minecraft:dirt"}, and encodes back unchanged.
 */
public final class BlockPredicate {
    /** A JSON object with a string "type". */
    public static final Codec<BlockPredicate> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BlockPredicate predicate) {
            return DataResult.success(JsonOps.INSTANCE.convertTo(ops, predicate.data.deepCopy()));
        }

        @Override
        public <T> DataResult<BlockPredicate> parse(DynamicOps<T> ops, T input) {
            JsonElement data = ops.convertTo(JsonOps.INSTANCE, input);
            if (!data.isJsonObject() || !data.getAsJsonObject().has("type")
                    || !data.getAsJsonObject().get("type").isJsonPrimitive()) {
                return DataResult.error(() -> "Not a block predicate: " + data);
            }
            return DataResult.success(new BlockPredicate(data.getAsJsonObject().deepCopy()));
        }
    };

    private final JsonObject data;

    private BlockPredicate(JsonObject data) {
        this.data = data;
    }
}

package de.raldaro.recipe;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.Recipe;

/**
 * Puts the mod's recipes into a player's recipe book once the player holds the milestone flag that
 * earns them: the council desk with the kingdom story's council flag, the other building desks with
 * its buildings flag.
 */
public final class VillageQuestRecipeBookService {
    /**
     * Insertion order is kept, so when both flags are earned at once the council desk's key goes
     * first in the single award call.
     */
    private static final Map<String, List<String>> RECIPES = new LinkedHashMap<>();

    static {
        RECIPES.put("kingdoms.council_recipe", List.of("council_desk"));
        RECIPES.put("kingdoms.buildings_recipes", List.of("inn_desk", "market_desk", "storehouse_desk"));
    }

    /** The flags already handled for each online player, so a recipe is awarded once a session. */
    private static final Map<UUID, Set<String>> AWARDED = new HashMap<>();

    private VillageQuestRecipeBookService() {}

    public static void unlockEligibleRecipes(ServerPlayer player) {
        if (player == null) return;
        PlayerQuestData data = QuestState.get(player.level().getServer()).getPlayerData(player.getUUID());
        // The entry is made even when no flag is held yet. It lives until the player is gone at a
        // five-second sweep, so a player who rejoins is handled afresh.
        Set<String> awarded = AWARDED.computeIfAbsent(player.getUUID(), id -> new HashSet<>());
        List<ResourceKey<Recipe<?>>> keys = new ArrayList<>();
        RECIPES.forEach((flag, recipes) -> {
            // The flag is checked before it is recorded. A flag not yet held is never marked as
            // handled, and it is picked up on a later pass once set.
            if (data.hasMilestoneFlag(flag) && awarded.add(flag)) {
                for (String recipe : recipes) {
                    keys.add(ResourceKey.create(Registries.RECIPE, Identifier.fromNamespaceAndPath("village-quest", recipe)));
                }
            }
        });
        // All newly earned recipes go out in one call, and no call is made when nothing new was
        // earned.
        if (!keys.isEmpty()) player.awardRecipesByKey(keys);
    }

    /** Every five seconds, awards what flags set elsewhere earned and forgets players who left. */
    public static void onServerTick(MinecraftServer server) {
        // Every 100 game ticks of the overworld clock, which is 5 seconds at 20 ticks a second.
        if (server.overworld().getGameTime() % 100L != 0L) return;
        AWARDED.keySet().removeIf(id -> server.getPlayerList().getPlayer(id) == null);
        // The loop walks a copy of the player list, not the live list.
        for (ServerPlayer player : List.copyOf(server.getPlayerList().getPlayers())) unlockEligibleRecipes(player);
    }
}

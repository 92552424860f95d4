/*
 * Answers progression questions from a player's vanilla advancement progress; diamonds and
 * recommendation both go through advancement, which resolves the id in the minecraft namespace and
 * reports false for a null player or unknown advancement.
 */
package de.raldaro.reward;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

public final class PlayerProgressionSignals {
    public static boolean advancement(ServerPlayer player, String id){if(player==null)return false;var holder=player.level().getServer().getAdvancements().get(Identifier.withDefaultNamespace(id));return holder!=null&&player.getAdvancements().getOrStartProgress(holder).isDone();}
    public static boolean diamonds(ServerPlayer player){return advancement(player,"story/mine_diamond");}
    /**
     * A null player or one without the End gateway advancement gets "supplies".
     */
    public static String recommendation(ServerPlayer player){return advancement(player,"end/enter_end_gateway")?"work":"supplies";}
    private PlayerProgressionSignals(){}
}

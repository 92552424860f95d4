/*
 * Sends adventurers' private chat lines to a player. The lines are translatable keys built from
 * the adventurer's kind and a context word, which greet derives from the world around the NPC.
 */
package de.raldaro.ambient;

import de.raldaro.entity.AmbientAdventurerEntity;
import de.raldaro.kingdom.NpcSpeechService;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Picks a translated line for the adventurer based on the current context. */
public final class AmbientAdventurerDialogue {
    private AmbientAdventurerDialogue() {}
    public static void warning(ServerPlayer player, AmbientAdventurerEntity npc) { say(player, npc, "warning"); }
    /**
     * Flags are checked in priority order, and the first match wins. For example, rain together
     * with night gives "rain", and a hostile speaker with night false gives "dawn".
     */
    public static String context(boolean shy, boolean danger, boolean cave, boolean rain, boolean night, boolean hostile) {
        if (shy) return "refusal";
        if (danger) return "danger";
        if (cave) return "cave";
        if (rain) return "rain";
        if (hostile) return night ? "hunt" : "dawn";
        return night ? "night" : "day";
    }
    /**
     * cave means the sky is not visible from the NPC's block, and night uses the overworld clock.
     * Only nightrunners take the hostile hunt/dawn branch.
     */
    public static boolean greet(ServerPlayer player, AmbientAdventurerEntity npc, boolean shy, boolean danger) {
        Level world = npc.level();
        return say(player, npc, context(shy, danger, !world.canSeeSky(npc.blockPosition()),
                world.isRainingAt(npc.blockPosition()), AmbientAdventurerPolicy.night(world.getOverworldClockTime()), npc.isNightrunner()));
    }
    /**
     * Builds keys such as "message.village-quest.ambient.nightrunner.hunt". It returns whatever
     * NpcSpeechService.privateLine reports.
     */
    private static boolean say(ServerPlayer player, AmbientAdventurerEntity npc, String id) {
        return NpcSpeechService.privateLine(player, npc, Component.translatable(
                "message.village-quest.ambient." + (npc.isNightrunner() ? "nightrunner." : "wanderer.") + id));
    }
}

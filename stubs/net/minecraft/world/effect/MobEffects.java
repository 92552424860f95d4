// Stand-in for the game's status effect constants (net.minecraft.world.effect.MobEffects).
package net.minecraft.world.effect;

import net.minecraft.core.Holder;

/**
 * These holders are direct, not registry entries as in the game.
 */
public final class MobEffects {
    private MobEffects() {}

    public static final Holder<MobEffect> GLOWING = create("glowing");
    public static final Holder<MobEffect> NIGHT_VISION = create("night_vision");
    public static final Holder<MobEffect> SPEED = create("speed");

    private static Holder<MobEffect> create(String name) {
        return Holder.direct(new MobEffect("effect.minecraft." + name));
    }
}

package de.raldaro.economy;

import java.util.Locale;

import net.minecraft.network.chat.Component;

/** How experience rewards read; rewards are counted in bars, one bar being one level. */
public final class QuestExperienceService {
    /** The kind of quest an experience reward belongs to. */
    public enum RewardType {
        DAILY;

        String id() {
            // Locale.ROOT keeps the key the same under any default locale, so DAILY always gives
            // "daily".
            return name().toLowerCase(Locale.ROOT);
        }
    }

    private QuestExperienceService() {
    }

    /** An amount of bars, e.g. "3 bars"; negative amounts show as zero. */
    public static Component formatBars(int levels) {
        return Component.translatable("text.village-quest.experience.bars", Math.max(0, levels));
    }

    /**
     * The reward line of a quest: "Experience: 3 bars", or with a bonus the line of the reward
     * type that names both amounts.
     */
    public static Component rewardLine(int levels, int bonusLevels, RewardType type) {
        // With no bonus, or no type to name it by, only the plain line is shown and the bonus is
        // dropped.
        if (bonusLevels <= 0 || type == null)
            return Component.translatable("screen.village-quest.questmaster.reward.experience", formatBars(levels));
        return Component.translatable("screen.village-quest.questmaster.reward.experience_bonus." + type.id(),
                formatBars(levels), formatBars(bonusLevels));
    }
}

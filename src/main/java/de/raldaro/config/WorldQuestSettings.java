/*
 * Immutable per-world quest settings with a recommended default and a versioned NBT form. fromNbt
 * accepts only schema 1 with valid enum names, and returns empty for anything else.
 */
package de.raldaro.config;

import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;

/** Quest settings stored per world. */
public record WorldQuestSettings(boolean minecraftCalendar, VillageQuestServerConfig.AdventureProfile profile,
                                 boolean storyCooldown, VillageQuestServerConfig.CaravanVisualMode caravans) {
    /**
     * The two enum fields must not be null.
     */
    public WorldQuestSettings {
        Objects.requireNonNull(profile);
        Objects.requireNonNull(caravans);
    }

    public static WorldQuestSettings recommended() {
        return new WorldQuestSettings(false, VillageQuestServerConfig.AdventureProfile.STANDARD, true,
            VillageQuestServerConfig.CaravanVisualMode.FULL);
    }

    public CompoundTag toNbt() {
        CompoundTag tag = new CompoundTag();
        tag.putInt("schema", 1);
        tag.putBoolean("minecraftCalendar", minecraftCalendar);
        // Enums are stored by constant name, so renaming a constant makes older saved tags read
        // back as empty.
        tag.putString("profile", profile.name());
        tag.putBoolean("storyCooldown", storyCooldown);
        tag.putString("caravans", caravans.name());
        return tag;
    }

    public static Optional<WorldQuestSettings> fromNbt(CompoundTag tag) {
        // A missing schema reads as 0 and is rejected like any version other than 1.
        if (tag == null || tag.getIntOr("schema", 0) != 1) return Optional.empty();
        try {
            return Optional.of(new WorldQuestSettings(
                tag.getBooleanOr("minecraftCalendar", false),
                VillageQuestServerConfig.AdventureProfile.valueOf(tag.getStringOr("profile", "")),
                tag.getBooleanOr("storyCooldown", true),
                VillageQuestServerConfig.CaravanVisualMode.valueOf(tag.getStringOr("caravans", ""))));
        } catch (IllegalArgumentException invalid) {
            return Optional.empty();
        }
    }
}

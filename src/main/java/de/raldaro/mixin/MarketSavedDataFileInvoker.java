package de.raldaro.mixin;

import java.nio.file.Path;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.storage.SavedDataStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the file path vanilla uses for a saved data id. */
@Mixin(SavedDataStorage.class)
public interface MarketSavedDataFileInvoker {
    /**
     * Resolves the on-disk path for a saved data id the same way vanilla does.
     */
    @Invoker("getDataFile")
    Path villageQuest$marketDataFile(Identifier id);
}

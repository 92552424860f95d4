// Stand-in for the game's villager (net.minecraft.world.entity.npc.villager.Villager): its data (the profession) and its home and job site memories.
package net.minecraft.world.entity.npc.villager;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    private VillagerData villagerData =
            new VillagerData(BuiltInRegistries.VILLAGER_PROFESSION.get(VillagerProfession.NONE).orElseThrow());

    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    /** A villager's brain knows (among others) where its home bed and its job site are. */
    @Override
    protected Brain<? extends LivingEntity> makeBrain(Brain.Packed saved) {
        // Only these two memories and no sensors; the game's villager brain has many more.
        return new Brain<>(List.of(MemoryModuleType.HOME, MemoryModuleType.JOB_SITE), List.of(), List.of(),
                saved.memories(), RandomSource.create(0));
    }

    public VillagerData getVillagerData() {
        return villagerData;
    }

    public void setVillagerData(VillagerData data) {
        villagerData = data;
    }
}

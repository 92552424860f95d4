package de.raldaro.pilgrim;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** The contracts pilgrims hand out: their texts, and the hooks that would advance a taken one. */
public final class PilgrimContractService {
    private PilgrimContractService() {}

    /** A contract as the pilgrim's trade screen shows it. */
    public record ContractView(String contractId, Component title, Component status, List<Component> descriptionLines,
                               List<Component> objectiveLines, List<Component> rewardLines, Component actionLabel,
                               ItemStack previewStack) {
        public ContractView {
            descriptionLines = List.copyOf(descriptionLines);
            objectiveLines = List.copyOf(objectiveLines);
            rewardLines = List.copyOf(rewardLines);
            previewStack = previewStack.copy();
        }
    }

    public static Component title(PilgrimContractType type) {
        return Component.translatable(key(type) + ".title");
    }

    /** The hedgerow contract as a pilgrim offers it, before it is taken. */
    public static ContractView previewHedgerowContract() {
        PilgrimContractType type = PilgrimContractType.FANGS_BY_THE_HEDGEROW;
        return new ContractView(type.name().toLowerCase(Locale.ROOT), title(type),
                Component.translatable("screen.village-quest.pilgrim.status.available"),
                List.of(Component.translatable(key(type) + ".description")),
                List.of(Component.translatable(key(type) + ".progress.1")),
                List.of(Component.translatable(key(type) + ".reward")),
                Component.translatable("screen.village-quest.pilgrim.accept"), new ItemStack(Items.IRON_SWORD));
    }

    /** No pilgrim is met in this version, so no contract is ever taken and nothing advances. */
    public static void onServerTick(MinecraftServer server) {
    }

    /** See {@link #onServerTick}: no contract is running to count this use. */
    public static void onEntityUse(ServerLevel world, ServerPlayer player, Entity entity, ItemStack stack) {
    }

    /** See {@link #onServerTick}: no contract is running to count this kill. */
    public static void onMonsterKill(ServerLevel world, ServerPlayer player, Entity killed) {
    }

    private static String key(PilgrimContractType type) {
        return "quest.village-quest.pilgrim.contract." + type.name().toLowerCase(Locale.ROOT);
    }
}

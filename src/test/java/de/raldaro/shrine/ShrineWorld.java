package de.raldaro.shrine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.kingdom.LivingKingdomsState;
import de.raldaro.registry.ModItems;
import de.raldaro.village.VillageLifeState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import host.Client;
import host.Host;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.LevelResource;

/** A founded village with its first zone around (100, 64, 100), and a player standing in it. */
public final class ShrineWorld {
    /**
     * The centre matches the anchor of the village key that village() registers, (100, 100).
     */
    static final BlockPos CENTRE = new BlockPos(100, 64, 100);
    /**
     * post() uses BOARD.below() with face UP, so the notice post ends up standing at BOARD itself.
     */
    static final BlockPos BOARD = CENTRE.offset(3, 0, 0);

    private ShrineWorld() {}

    /** The village (founded by someone else) with one confirmed zone of 25 x 17 x 25 around the centre. */
    static UUID village(Host host) {
        return village(host, CENTRE, "Brookvale");
    }

    public static UUID village(Host host, BlockPos centre, String name) {
        LivingKingdomsState state = LivingKingdomsState.get(host.server());
        UUID founder = UUID.randomUUID();
        UUID id = UUID.randomUUID();
        state.registerCustom(id, founder, new VillageLifeState.VillageKey("minecraft:overworld", centre.getX(),
                centre.getZ()), centre, name);
        // The zone spans ±12 in x and z and ±8 in y, inclusive: 25 x 17 x 25 blocks.
        assertEquals(LivingKingdomsState.Mutation.APPLIED, state.confirmZone(founder, id, 0, new LivingKingdomsState.Zone(
                centre.getX() - 12, centre.getX() + 12, centre.getY() - 8, centre.getY() + 8,
                centre.getZ() - 12, centre.getZ() + 12)));
        return id;
    }

    /**
     * The server stops; the world folder then holds the village at the centre in that status, abandoned once before
     * (no code of the mod abandons a village); the server starts again.
     */
    public static Host life(Host host, BlockPos centre, VillageLifeState.Status status) throws IOException {
        // The path is resolved while the server still runs. The file is written after stop(), so
        // the stopping server's own save cannot overwrite it.
        Path file = host.server().getWorldPath(LevelResource.DATA).resolve("minecraft/village_quest_village_life.dat");
        host.stop();
        CompoundTag village = new CompoundTag();
        village.putString("dimension", "minecraft:overworld");
        village.putInt("x", centre.getX());
        village.putInt("z", centre.getZ());
        village.putString("status", status.name());
        // 1 records the one earlier abandonment that the method's comment describes.
        village.putInt("abandonmentCycle", 1);
        ListTag villages = new ListTag();
        villages.add(village);
        CompoundTag data = new CompoundTag();
        data.putInt("schemaVersion", 1);
        data.put("villages", villages);
        // The record is wrapped under "data" in the root tag, the layout the state is read back
        // from.
        CompoundTag root = new CompoundTag();
        root.put("data", data);
        Files.createDirectories(file.getParent());
        NbtIo.writeCompressed(root, file);
        // The old Host is stopped, so callers must use the one returned here.
        return Host.start(host.worldFolder());
    }

    static Villager villager(Host host, BlockPos at) {
        Villager villager = new Villager(EntityTypes.VILLAGER, host.overworld());
        // The +0.5 places the villager at the middle of the block rather than on its corner.
        villager.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        host.overworld().addFreshEntity(villager);
        return villager;
    }

    /** The player walks into the village, greets three villagers (the guild's welcome) and puts up a notice post. */
    static List<Villager> welcomed(Host host, Client client) {
        client.player().teleportTo(CENTRE.getX() + 0.5, CENTRE.getY(), CENTRE.getZ() + 0.5);
        List<Villager> villagers = List.of(villager(host, CENTRE.offset(0, 0, -2)), villager(host, CENTRE.offset(0, 0, 2)),
                villager(host, CENTRE.offset(-2, 0, 0)));
        // Exactly three greetings are made, the count the welcome step needs.
        villagers.forEach(client::useEntity);
        post(client);
        return villagers;
    }

    /** The player puts up a notice post at the board's place. */
    static void post(Client client) {
        client.player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(ModItems.GUILD_NOTICE_POST));
        client.useBlock(BOARD.below(), Direction.UP);
    }

    /** Alex joins, the village is founded and he is welcomed in it. */
    static Client welcomedAlex(Host host) {
        Client client = host.join("Alex");
        village(host);
        welcomed(host, client);
        return client;
    }

    static PlayerQuestData data(Host host, Client client) {
        return QuestState.get(host.server()).getPlayerData(client.player().getUUID());
    }
}

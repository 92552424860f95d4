/*
 * Registers an admin "skinpreview" command that builds a smooth-stone floor in front of the
 * calling player and spawns one preview NPC for each catalog skin texture. A "clear" subcommand
 * removes that player's preview NPCs within 128 blocks. spawn checks every floor cell before
 * changing the world and creates all entities before it places any block. If any spawn is refused,
 * it undoes both the blocks and the entities. Each failure sends a translated message whose key
 * ends in the given suffix.
 */
package de.raldaro.commands;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import de.raldaro.caravan.NpcNames;
import de.raldaro.entity.KingdomNpcEntity;
import de.raldaro.kingdom.NpcSkinCatalog;
import de.raldaro.registry.ModEntities;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

/** Spawns a preview row with one NPC for every packaged skin texture. */
final class NpcSkinPreviewService {
    private static final String TAG = "vq_skin_preview";

    private NpcSkinPreviewService() {}

    static LiteralArgumentBuilder<CommandSourceStack> command() {
        return Commands.literal("skinpreview").requires(AdminCommands::canManageRespawn)
            .executes(ctx -> spawn(ctx.getSource()))
            .then(Commands.literal("clear").executes(ctx -> clear(ctx.getSource())));
    }

    private static int spawn(CommandSourceStack source) {
        ServerPlayer actor = source.getPlayer();
        if (actor == null) return 0;
        ServerLevel world = actor.level();
        int count = NpcSkinCatalog.FILES.size();
        // The floor has count*2+1 columns, centred on the player's x, four blocks up and starting
        // one block ahead in z; with 20 skins, x runs from player x-20 to x+20 over six z rows.
        BlockPos origin = actor.blockPosition().offset(-count, 4, 4);
        ArrayList<BlockPos> floor = new ArrayList<>();
        // Every cell must lie inside the border, leave room for five blocks within world height,
        // and sit in a loaded, entity-ticking chunk. Its five-block column must be empty of blocks
        // and living entities. The first failing cell aborts with "space" before anything is
        // placed.
        for (int x = 0; x <= count * 2; x++) for (int z = -3; z <= 2; z++) {
            BlockPos p = origin.offset(x, 0, z);
            if (!world.getWorldBorder().isWithinBounds(p) || p.getY() < world.getMinY()
                || p.getY() + 4 >= world.getMaxY() || !world.hasChunkAt(p) || !world.isPositionEntityTicking(p)) return fail(source, "space");
            for (int y = 0; y <= 4; y++) if (!world.isEmptyBlock(p.above(y))) return fail(source, "space");
            if (!world.getEntitiesOfClass(LivingEntity.class, new AABB(p).expandTowards(0, 4, 0)).isEmpty()) return fail(source, "space");
            floor.add(p);
        }
        ArrayList<KingdomNpcEntity> bodies = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            KingdomNpcEntity npc = ModEntities.KINGDOM_NPC.create(world, EntitySpawnReason.COMMAND);
            if (npc == null) return fail(source, "failed");
            String file = NpcSkinCatalog.FILES.get(i);
            // Skins at indices 14 to 17 take guest names 0 to 3. Others show the path after the
            // last slash, or the whole string when there is no slash, because lastIndexOf returns
            // -1.
            Component name = i >= 14 && i < 18 ? NpcNames.guest(NpcNames.GUESTS.get(i - 14)) : Component.literal(file.substring(file.lastIndexOf('/') + 1));
            // An ambient profile using the same texture overrides either name.
            name = NpcNames.ambientProfiles().stream().filter(profile -> profile.texture().equals(file)).findFirst()
                .map(NpcNames.AmbientProfile::displayName).orElse(name);
            npc.preview(i, name);
            npc.previewOwner(actor.getUUID());
            // NPC i stands on every other column at origin x + 2i + 1.5, one block above the
            // floor, on the row at origin z, with yaw 180 so it faces back toward the player.
            npc.snapTo(origin.getX() + i * 2 + 1.5, origin.getY() + 1, origin.getZ() + 0.5, 180, 0);
            bodies.add(npc);
        }
        // Blocks are placed only after every NPC was created, so a failed create leaves the world
        // untouched.
        for (BlockPos p : floor) world.setBlock(p, Blocks.SMOOTH_STONE.defaultBlockState(), 3);
        // On the first refused spawn, all NPCs are discarded, including those already added. Only
        // cells that are still smooth stone are reset to air.
        for (KingdomNpcEntity npc : bodies) if (!world.addFreshEntity(npc)) {
            bodies.forEach(Entity::discard);
            for (BlockPos p : floor) if (world.getBlockState(p).is(Blocks.SMOOTH_STONE)) world.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
            return fail(source, "failed");
        }
        // Puts the player on the floor two blocks in front of the row, with yaw 0 so they face the
        // NPCs.
        actor.teleportTo(actor.getX(), origin.getY() + 1, origin.getZ() - 1.5);
        actor.setYRot(0);
        actor.setXRot(0);
        MinecraftServer server = source.getServer();
        // Runs "tick freeze" as the server's own source, so the command works whatever the
        // caller's permission level.
        server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), "tick freeze");
        source.sendSuccess(() -> Component.translatable("command.village-quest.skinpreview.ready", count, origin.getX(), origin.getY(), origin.getZ()), false);
        return count;
    }

    private static int clear(CommandSourceStack source) {
        ServerPlayer actor = source.getPlayer();
        if (actor == null) return 0;
        ServerLevel world = actor.level();
        // The owner is stored and compared as the UUID's string form.
        List<KingdomNpcEntity> bodies = world.getEntitiesOfClass(KingdomNpcEntity.class, actor.getBoundingBox().inflate(128), npc -> npc.isPreview() && npc.previewOwner().equals(actor.getUUID().toString()));
        bodies.forEach(Entity::discard);
        source.sendSuccess(() -> Component.translatable("command.village-quest.skinpreview.cleared", bodies.size()), false);
        return bodies.size();
    }

    private static int fail(CommandSourceStack source, String key) {
        source.sendFailure(Component.translatable("command.village-quest.skinpreview." + key));
        return 0;
    }
}

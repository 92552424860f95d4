// Stand-in for the game's entity type constants (net.minecraft.world.entity.EntityTypes), registered under their vanilla ids.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.golem.AbstractGolem;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;

/** Types without a stand-in class of their own use their nearest stand-in superclass as type argument. */
public final class EntityTypes {
    public static final EntityType<PathfinderMob> CHICKEN = register("chicken");
    public static final EntityType<AbstractGolem> COPPER_GOLEM = register("copper_golem");
    public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem");
    public static final EntityType<AbstractGolem> SNOW_GOLEM = register("snow_golem");
    public static final EntityType<Monster> BOGGED = register("bogged");
    public static final EntityType<Monster> CREEPER = register("creeper");
    public static final EntityType<Monster> HUSK = register("husk");
    public static final EntityType<Monster> SKELETON = register("skeleton");
    public static final EntityType<Monster> SPIDER = register("spider");
    public static final EntityType<Monster> STRAY = register("stray");
    public static final EntityType<Monster> WITHER = register("wither");
    public static final EntityType<Monster> ZOMBIE = register("zombie");
    public static final EntityType<net.minecraft.world.entity.raid.Raider> PILLAGER = register("pillager");
    public static final EntityType<Player> PLAYER = register("player");
    public static final EntityType<net.minecraft.world.entity.animal.sheep.Sheep> SHEEP = register("sheep");
    public static final EntityType<net.minecraft.world.entity.npc.villager.Villager> VILLAGER = register("villager");
    public static final EntityType<net.minecraft.world.entity.item.ItemEntity> ITEM = register("item");

    private EntityTypes() {}

    private static <T extends Entity> EntityType<T> register(String name) {
        // Each type registered here has no factory, so its create always gives null, unlike the
        // game, where all of these types except the player make a new entity.
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.withDefaultNamespace(name), new EntityType<>());
    }
}

// Stand-in for the game's named places in a world folder (net.minecraft.world.level.storage.LevelResource).
package net.minecraft.world.level.storage;

public record LevelResource(String id) {
    public static final LevelResource ROOT = new LevelResource(".");
    public static final LevelResource PLAYER_DATA_DIR = new LevelResource("playerdata");
    public static final LevelResource DATA = new LevelResource("data");
    public static final LevelResource LEVEL_DATA_FILE = new LevelResource("level.dat");
}

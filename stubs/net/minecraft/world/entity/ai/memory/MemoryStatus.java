// Stand-in for the game's memory condition (net.minecraft.world.entity.ai.memory.MemoryStatus).
package net.minecraft.world.entity.ai.memory;

public enum MemoryStatus {
    VALUE_PRESENT,
    VALUE_ABSENT,
    REGISTERED
}

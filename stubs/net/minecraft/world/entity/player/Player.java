// Stand-in for the game's player (net.minecraft.world.entity.player.Player): profile, inventories, menus and experience.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.server.players.NameAndId;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public abstract class Player extends LivingEntity {
    /** A container's non-empty stacks as a list of stack records, each with its "Slot" (a byte). */
    private static final Codec<List<Slotted>> SLOTTED_ITEMS = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, List<Slotted> stacks) {
            List<T> out = new ArrayList<>();
            for (Slotted slotted : stacks) {
                DataResult<T> stack = ItemStack.CODEC.encodeStart(ops, slotted.stack());
                if (stack.isError()) {
                    return stack;
                }
                Map<T, T> fields = new LinkedHashMap<>();
                fields.put(ops.createString("Slot"), ops.createByte((byte) slotted.slot()));
                ops.getMapValues(stack.getOrThrow()).getOrThrow()
                        .forEach(field -> fields.put(field.getFirst(), field.getSecond()));
                out.add(ops.createMap(fields));
            }
            return DataResult.success(ops.createList(out.stream()));
        }

        @Override
        public <T> DataResult<List<Slotted>> parse(DynamicOps<T> ops, T input) {
            return ops.getStream(input).flatMap(entries -> {
                List<Slotted> stacks = new ArrayList<>();
                for (T entry : entries.toList()) {
                    DataResult<Number> slot = ops.get(entry, "Slot").flatMap(ops::getNumberValue);
                    DataResult<ItemStack> stack = ItemStack.CODEC.parse(ops, entry);
                    if (slot.isError() || stack.isError()) {
                        return DataResult.error(() -> "Invalid slotted stack " + entry);
                    }
                    stacks.add(new Slotted(slot.getOrThrow().intValue() & 255, stack.getOrThrow()));
                }
                return DataResult.success(stacks);
            });
        }
    };

    private record Slotted(int slot, ItemStack stack) {
    }

    private final NameAndId profile;
    private final Inventory inventory = new Inventory(this);
    private final PlayerEnderChestContainer enderChestInventory = new PlayerEnderChestContainer();
    public final InventoryMenu inventoryMenu;
    /** The open menu; the inventory menu while no other is open. */
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    protected Player(Level level, NameAndId profile) {
        super(EntityTypes.PLAYER, level);
        this.profile = profile;
        setUUID(profile.id());
        this.inventoryMenu = new InventoryMenu(inventory);
        this.containerMenu = inventoryMenu;
    }

    public NameAndId nameAndId() {
        return profile;
    }

    /** The player's name. */
    @Override
    public net.minecraft.network.chat.Component getDisplayName() {
        // The game formats the name for the player's team and adds hover and click events; this
        // gives the bare name.
        return net.minecraft.network.chat.Component.literal(profile.name());
    }

    /**
     * A player's hands are inventory slots: the main hand the first hotbar slot (the stand-in selects
     * no other), the off hand slot 40.
     */
    @Override
    public ItemStack getItemInHand(InteractionHand hand) {
        return inventory.getItem(hand == InteractionHand.MAIN_HAND ? 0 : Inventory.SLOT_OFFHAND);
    }

    @Override
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        inventory.setItem(hand == InteractionHand.MAIN_HAND ? 0 : Inventory.SLOT_OFFHAND, stack);
    }

    /** Throws the stack out from the player's eyes as an item entity (it does not fly here); null for an empty stack. */
    public net.minecraft.world.entity.item.ItemEntity drop(ItemStack stack, boolean throwRandomly,
            net.minecraft.util.Prediction prediction) {
        if (stack.isEmpty()) return null;
        var item = new net.minecraft.world.entity.item.ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        level().addFreshEntity(item);
        return item;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public PlayerEnderChestContainer getEnderChestInventory() {
        return enderChestInventory;
    }

    public abstract boolean isSpectator();

    public abstract boolean isCreative();

    /** Points needed from this level to the next. */
    public int getXpNeededForNextLevel() {
        if (experienceLevel >= 30) {
            return 112 + (experienceLevel - 30) * 9;
        }
        return experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    /** Adds points, carrying whole levels over. */
    public void giveExperiencePoints(int points) {
        // The game also raises the player's score by these points; this does not.
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = (int) Math.max(0, Math.min(Integer.MAX_VALUE, (long) totalExperience + points));
        while (experienceProgress < 0.0F) {
            float below = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1.0F + below / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0.0F;
            }
        }
        while (experienceProgress >= 1.0F) {
            experienceProgress = (experienceProgress - 1.0F) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    /** Adds levels; going below level 0 clears all experience. */
    public void giveExperienceLevels(int levels) {
        // The game may play a level-up sound on reaching a multiple of five levels; this plays
        // none.
        experienceLevel += levels;
        if (experienceLevel < 0) {
            experienceLevel = 0;
            experienceProgress = 0.0F;
            totalExperience = 0;
        }
    }

    /** "Inventory" and "EnderItems" as lists of slotted stacks, and the experience. */
    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // The game also saves the selected hotbar slot, the score and the abilities, which this
        // does not.
        output.store("Inventory", SLOTTED_ITEMS, slotted(inventory));
        output.store("EnderItems", SLOTTED_ITEMS, slotted(enderChestInventory));
        output.putInt("XpLevel", experienceLevel);
        output.putInt("XpTotal", totalExperience);
        output.putFloat("XpP", experienceProgress);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        fill(inventory, input.read("Inventory", SLOTTED_ITEMS).orElse(List.of()));
        fill(enderChestInventory, input.read("EnderItems", SLOTTED_ITEMS).orElse(List.of()));
        experienceLevel = input.getIntOr("XpLevel", 0);
        totalExperience = input.getIntOr("XpTotal", 0);
        experienceProgress = input.getFloatOr("XpP", 0.0F);
    }

    private static List<Slotted> slotted(Container container) {
        List<Slotted> stacks = new ArrayList<>();
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (!container.getItem(i).isEmpty()) {
                stacks.add(new Slotted(i, container.getItem(i).copy()));
            }
        }
        return stacks;
    }

    private static void fill(Container container, List<Slotted> stacks) {
        container.clearContent();
        for (Slotted slotted : stacks) {
            if (slotted.slot() < container.getContainerSize()) {
                container.setItem(slotted.slot(), slotted.stack());
            }
        }
    }
}

/*
 * Holds one personal reset as an immutable NBT image that can be journaled and compared. prepare
 * builds the image from the current QuestState and item plan, then passes it through fromNbt, so a
 * new transaction and one loaded from storage meet the same checks. The constructor and every tag
 * accessor copy, and withStage and acknowledgedImage return changed copies, leaving the original
 * untouched.
 */
package de.raldaro.data;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.Tag;

final class PersonalResetTransaction {
	private final CompoundTag image;

	private PersonalResetTransaction(CompoundTag image) {
		this.image = image.copy();
	}

	static Optional<PersonalResetTransaction> prepare(UUID receipt, UUID actor, QuestState state,
			PersonalResetItems.Plan items, HolderLookup.Provider registries) {
		if (receipt == null || actor == null || state == null || items == null) return Optional.empty();
		try {
			CompoundTag tag = new CompoundTag();
			tag.putInt("schema", 1);
			tag.putString("receipt", receipt.toString());
			tag.putString("actor", actor.toString());
			// generation records the progress generation that the before image must later match.
			tag.putInt("generation", state.getPlayerData(actor).progressGeneration());
			tag.putString("stage", PersonalResetCoordinator.Stage.BEFORE.name());
			tag.put("before", state.personalResetImage(actor));
			// after is the reset image derived from personalRestart on the live player data;
			// fromNbt recomputes it from the before image and rejects any difference.
			tag.put("after", QuestState.personalResetImage(actor,
					state.getPlayerData(actor).personalRestart()));
			tag.put("items", items.toNbt(registries));
			return fromNbt(tag, registries);
		} catch (RuntimeException invalid) {
			return Optional.empty();
		}
	}

	static Optional<PersonalResetTransaction> fromNbt(Tag raw, HolderLookup.Provider registries) {
		// Cheap structural checks come first: a compound no larger than 2,097,152 bytes, a schema
		// int of 1, a generation int of at least 1, and compound before and after images.
		if (!(raw instanceof CompoundTag tag) || registries == null
				|| tag.sizeInBytes() > 2_097_152L
				|| !(tag.get("schema") instanceof IntTag)
				|| tag.getIntOr("schema", 0) != 1
				|| !(tag.get("generation") instanceof IntTag)
				|| tag.getIntOr("generation", 0) < 1
				|| !(tag.get("before") instanceof CompoundTag before)
				|| !(tag.get("after") instanceof CompoundTag after)) return Optional.empty();
		try {
			UUID actor = UUID.fromString(tag.getStringOr("actor", ""));
			UUID receipt = UUID.fromString(tag.getStringOr("receipt", ""));
			if (actor.equals(new UUID(0L, 0L)) || receipt.equals(new UUID(0L, 0L))) {
				return Optional.empty();
			}
			// valueOf throws on an unknown stage name, which the catch turns into empty.
			PersonalResetCoordinator.Stage stage = PersonalResetCoordinator.Stage
					.valueOf(tag.getStringOr("stage", ""));
			// The acknowledged flag is optional, but when present it must be a byte of 1 on a
			// COMMITTED or CANCELLED stage.
			if (tag.contains("acknowledged")
					&& (!(tag.get("acknowledged") instanceof ByteTag ack)
					|| ack.byteValue() != 1
					|| (stage != PersonalResetCoordinator.Stage.COMMITTED
					&& stage != PersonalResetCoordinator.Stage.CANCELLED))) {
				return Optional.empty();
			}
			Optional<PersonalResetItems.Plan> inventory = PersonalResetItems
					.fromNbt(tag.get("items"), registries);
			// The item plan must parse and name the actor as its owner.
			if (inventory.isEmpty() || !actor.toString().equals(
					inventory.get().toNbt(registries).getStringOr("owner", ""))) return Optional.empty();
			QuestState isolated = QuestState.fromNbt(before);
			// before must decode to a QuestState holding only the actor and encode back to exactly
			// the same tag, so nothing is lost in the round trip.
			if (!isolated.getPlayersView().keySet().equals(Set.of(actor))
					|| !before.equals(QuestState.toNbt(isolated))) return Optional.empty();
			PlayerQuestData old = isolated.getPlayerData(actor);
			// The stored generation must be valid and equal the one inside before, and after must
			// equal the reset image recomputed from before.
			if (!old.validProgressGeneration()
					|| old.progressGeneration() != tag.getIntOr("generation", 0)
					|| !after.equals(QuestState.personalResetImage(actor, old.personalRestart()))) {
				return Optional.empty();
			}
			return Optional.of(new PersonalResetTransaction(tag));
		} catch (RuntimeException invalid) {
			return Optional.empty();
		}
	}

	UUID actor() {
		return UUID.fromString(image.getStringOr("actor", ""));
	}

	UUID receipt() {
		return UUID.fromString(image.getStringOr("receipt", ""));
	}

	int generation() {
		return image.getIntOr("generation", 0);
	}

	PersonalResetCoordinator.Stage stage() {
		return PersonalResetCoordinator.Stage.valueOf(image.getStringOr("stage", ""));
	}

	CompoundTag before() {
		return image.getCompoundOrEmpty("before").copy();
	}

	CompoundTag after() {
		return image.getCompoundOrEmpty("after").copy();
	}

	PersonalResetItems.Plan items(HolderLookup.Provider registries) {
		// Throws if the stored items no longer parse with the given registries.
		return PersonalResetItems.fromNbt(image.get("items"), registries).orElseThrow();
	}

	CompoundTag toNbt() {
		return image.copy();
	}

	boolean acknowledged() {
		return image.getBooleanOr("acknowledged", false);
	}

	/**
	 * Only terminal stages may be acknowledged, the same rule fromNbt enforces.
	 */
	CompoundTag acknowledgedImage() {
		if (stage() != PersonalResetCoordinator.Stage.COMMITTED
				&& stage() != PersonalResetCoordinator.Stage.CANCELLED) {
			throw new IllegalStateException("Nonterminal reset intent");
		}
		CompoundTag tag = image.copy();
		tag.putBoolean("acknowledged", true);
		return tag;
	}

	PersonalResetTransaction withStage(PersonalResetCoordinator.Stage stage) {
		CompoundTag tag = image.copy();
		// Dropping acknowledged keeps the image valid, since fromNbt rejects the flag on
		// non-terminal stages.
		tag.remove("acknowledged");
		tag.putString("stage", stage.name());
		return new PersonalResetTransaction(tag);
	}

	/**
	 * Identity ignores stage and acknowledged: the same image at BEFORE and at COMMITTED compares
	 * equal, while any change to receipt, images, items or generation does not.
	 */
	boolean sameTransaction(PersonalResetTransaction other) {
		if (other == null) return false;
		CompoundTag a = image.copy();
		CompoundTag b = other.image.copy();
		for (String key : List.of("stage", "acknowledged")) {
			a.remove(key);
			b.remove(key);
		}
		return a.equals(b);
	}
}

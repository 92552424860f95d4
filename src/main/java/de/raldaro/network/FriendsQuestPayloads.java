/*
 * Defines the packets of a friends-quest screen. View carries a whole screen state, and Action
 * carries one chosen action tagged with the session and revision it answers. The nested records
 * Option, Progress and Rewards describe buttons, item delivery counters and payouts, and their
 * compact constructors enforce ranges and copy stacks and lists. The View decoder checks every
 * count before allocating, then builds each value through the same constructors, so decoded data
 * must meet the same rules as locally built data.
 */
package de.raldaro.network;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class FriendsQuestPayloads {
	private FriendsQuestPayloads() {}

	private static <T extends CustomPacketPayload> CustomPacketPayload.Type<T> id(String name) {
		return new CustomPacketPayload.Type<>(Identifier.fromNamespaceAndPath("village-quest", name));
	}

	/**
	 * These are all the action names an Action may carry. Option accepts every one except "close",
	 * so close can be sent without appearing as a screen option.
	 */
	public static final Set<String> ACTIONS = Set.of("accept", "claim", "replace", "survey", "ready", "prepare", "herbs", "close");

	public record Option(String action, Component label, boolean enabled) {
		public Option {
			if (!ACTIONS.contains(action) || action.equals("close")) throw new IllegalArgumentException("Invalid friend action");
			Objects.requireNonNull(label);
		}
	}
	public record Progress(ItemStack stack, int carried, int required) {
		public Progress {
			// Requires a non-empty stack and between 1 and 64 required items. Carried has no upper
			// bound, so carried 70 with required 64 is accepted. The stack is copied so that later
			// changes to the caller's stack do not reach the record.
			if (stack.isEmpty() || carried < 0 || required < 1 || required > 64)
				throw new IllegalArgumentException("Invalid friend progress");
			stack = stack.copy();
		}

		/**
		 * Turns an item id string such as "minecraft:wheat" into a one-item stack. If the id
		 * yields an empty stack, the canonical constructor rejects it.
		 */
		public Progress(String id, int carried, int required) { this(FriendsQuestPayloads.stack(id), carried, required); }

		/**
		 * Stacks are compared with ItemStack.matches. hashCode leaves the stack out, so records
		 * that are equal still get equal hashes.
		 */
		@Override public boolean equals(Object value) { return value instanceof Progress p && carried == p.carried
				&& required == p.required && ItemStack.matches(stack, p.stack); }
		@Override public int hashCode() { return Objects.hash(carried, required); }
	}
	public record Rewards(long currency, double experience, List<ItemStack> items, boolean choice) {
		public Rewards {
			// NaN would pass both comparisons, which is why isFinite is checked first.
			if (currency < 0 || currency > 1_000 || !Double.isFinite(experience) || experience < 0
					|| experience > 100)
				throw new IllegalArgumentException("Invalid friend rewards");
			count(items.size(), 8);
			if (items.stream().anyMatch(ItemStack::isEmpty)) throw new IllegalArgumentException("Empty reward");
			items = items.stream().map(ItemStack::copy).toList();
		}

		/**
		 * Items are compared pairwise in list order, so the same items in a different order are
		 * unequal.
		 */
		@Override public boolean equals(Object value) { return value instanceof Rewards r && currency == r.currency
				&& experience == r.experience && choice == r.choice && items.size() == r.items.size()
				&& java.util.stream.IntStream.range(0, items.size()).allMatch(i -> ItemStack.matches(items.get(i), r.items.get(i))); }
		@Override public int hashCode() { return Objects.hash(currency, experience, choice, items.size()); }

		public static final Rewards EMPTY = new Rewards(0, 0, List.of(), false);
	}

	/**
	 * tryParse returns null for an unparseable id, and that null becomes an
	 * IllegalArgumentException here.
	 */
	private static ItemStack stack(String id) {
		Identifier key = Identifier.tryParse(id);
		if (key == null) throw new IllegalArgumentException("Invalid item id");
		return new ItemStack(BuiltInRegistries.ITEM.getValue(key));
	}

	public record View(UUID session, long revision, boolean initial, boolean valid, String who, int chapter,
			boolean active, Component name, Component title, Component dialogue, List<Component> objectives,
			Component reward, List<Component> notices, List<Progress> progress, List<Option> options,
			Rewards rewards) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<View> ID = id("friends_quest_view");
		/**
		 * The write order differs from the record order: progress and rewards are written before
		 * options. The decoder must mirror this exact sequence.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = StreamCodec.of((b, v) -> {
			b.writeUUID(v.session); b.writeVarLong(v.revision); b.writeBoolean(v.initial); b.writeBoolean(v.valid);
			b.writeUtf(v.who, 16); b.writeVarInt(v.chapter); b.writeBoolean(v.active); component(b, v.name); component(b, v.title);
			component(b, v.dialogue); components(b, v.objectives); component(b, v.reward); components(b, v.notices);
			b.writeVarInt(v.progress.size());
			for (Progress e : v.progress) { ItemStack.STREAM_CODEC.encode(b, e.stack); b.writeVarInt(e.carried); b.writeVarInt(e.required); }
			b.writeVarLong(v.rewards.currency); b.writeDouble(v.rewards.experience); b.writeBoolean(v.rewards.choice); b.writeVarInt(v.rewards.items.size());
			for (ItemStack item : v.rewards.items) ItemStack.STREAM_CODEC.encode(b, item);
			b.writeVarInt(v.options.size());
			for (Option o : v.options) { b.writeUtf(o.action, 16); component(b, o.label); b.writeBoolean(o.enabled); }
		}, b -> {
			UUID session = b.readUUID(); long revision = b.readVarLong(); boolean initial = b.readBoolean(); boolean valid = b.readBoolean();
			String who = b.readUtf(16); int chapter = b.readVarInt(); boolean active = b.readBoolean(); Component name = component(b);
			Component title = component(b); Component dialogue = component(b); List<Component> objectives = components(b);
			Component reward = component(b); List<Component> notices = components(b);
			// Each count is validated before the list is allocated, so a stream that claims 1000
			// progress entries fails at once. The limits are 3 progress entries, 8 reward items
			// and 3 options.
			int n = count(b.readVarInt(), 3); List<Progress> progress = new ArrayList<>(n);
			for (int i = 0; i < n; i++) progress.add(new Progress(ItemStack.STREAM_CODEC.decode(b), b.readVarInt(), b.readVarInt()));
			long currency = b.readVarLong(); double xp = b.readDouble(); boolean choice = b.readBoolean();
			n = count(b.readVarInt(), 8); List<ItemStack> items = new ArrayList<>(n);
			for (int i = 0; i < n; i++) items.add(ItemStack.STREAM_CODEC.decode(b));
			// Building Rewards, Progress and Option here reapplies their constructor checks to the
			// decoded values.
			Rewards rewards = new Rewards(currency, xp, items, choice);
			n = count(b.readVarInt(), 3); List<Option> options = new ArrayList<>(n);
			for (int i = 0; i < n; i++) options.add(new Option(b.readUtf(16), component(b), b.readBoolean()));
			return new View(session, revision, initial, valid, who, chapter, active, name, title, dialogue, objectives,
					reward, notices, progress, options, rewards);
		});

		public View(UUID session, long revision, boolean initial, boolean valid, String who, int chapter, boolean active,
				Component name, Component title, Component dialogue, List<Component> objectives, Component reward,
				List<Component> notices, List<Progress> progress, List<Option> options) {
			this(session, revision, initial, valid, who, chapter, active, name, title, dialogue, objectives,
					reward, notices, progress, options, Rewards.EMPTY);
		}

		public View {
			Objects.requireNonNull(rewards);
			Objects.requireNonNull(session); Objects.requireNonNull(name); Objects.requireNonNull(title);
			Objects.requireNonNull(dialogue); Objects.requireNonNull(reward);
			// who must be one of four fixed names, chapter must be 0 to 3 and revision must not be
			// negative. The lists are then replaced by unmodifiable copies and capped at 12
			// objectives, 12 notices, 3 progress entries and 3 options.
			if (!Set.of("simon", "lutte", "marius", "ravel").contains(who) || chapter < 0 || chapter > 3
					|| revision < 0) throw new IllegalArgumentException("Invalid friend view");
			objectives = List.copyOf(objectives); notices = List.copyOf(notices); progress = List.copyOf(progress);
			options = List.copyOf(options); count(objectives.size(), 12); count(notices.size(), 12);
			count(progress.size(), 3); count(options.size(), 3);
			// An Action identifies an option only by its action string, so two options with the
			// same action, such as two "claim" buttons, could not be told apart.
			if (options.stream().map(Option::action).distinct().count() != options.size())
				throw new IllegalArgumentException("Duplicate friend action");
		}
		@Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
	}

	public record Action(UUID session, long revision, String action) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Action> ID = id("friends_quest_action");
		public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of((b, v) -> {
			b.writeUUID(v.session); b.writeVarLong(v.revision); b.writeUtf(v.action, 16);
		}, b -> new Action(b.readUUID(), b.readVarLong(), b.readUtf(16)));
		/**
		 * Unlike Option, this accepts "close". An unknown action string or a negative revision
		 * throws, including when decoded.
		 */
		public Action { Objects.requireNonNull(session); if (revision < 0 || !ACTIONS.contains(action)) throw new IllegalArgumentException("Invalid friend action"); }
		@Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
	}

	/**
	 * Returns n unchanged so that a read can be wrapped inline. Negative counts from a corrupt
	 * var-int are rejected as well.
	 */
	private static int count(int n, int max) { if (n < 0 || n > max) throw new IllegalArgumentException("Friend collection limit"); return n; }
	private static void component(RegistryFriendlyByteBuf b, Component c) { ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, c); }
	private static Component component(RegistryFriendlyByteBuf b) { return ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b); }
	/**
	 * Writes the size before the elements. The matching reader caps the size at 12, a limit every
	 * constructed View already meets.
	 */
	private static void components(RegistryFriendlyByteBuf b, List<Component> cs) { b.writeVarInt(cs.size()); for (Component c : cs) component(b, c); }
	private static List<Component> components(RegistryFriendlyByteBuf b) { int n = count(b.readVarInt(), 12); ArrayList<Component> cs = new ArrayList<>(n); for (int i = 0; i < n; i++) cs.add(component(b)); return cs; }
}

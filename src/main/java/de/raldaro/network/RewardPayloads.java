/*
 * Defines two custom payloads under the "village-quest" namespace. View carries a session UUID, a
 * key, a list of reward choices and a preferred choice id. Action carries a session UUID and a
 * chosen option id. Each has a codec, and its decoder checks counts with the shared bounded helper
 * and rejects negative currency, so malformed input fails fast.
 */
package de.raldaro.network;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class RewardPayloads {
	public record Choice(String id, List<Component> lines, long currency, List<ItemStack> items) {
		/**
		 * Copies the lines and each item stack, so later changes to the caller's lists or stacks
		 * cannot alter a constructed Choice.
		 */
		public Choice {
			lines = List.copyOf(lines);
			items = items.stream().map(ItemStack::copy).toList();
		}

		/**
		 * Builds a text-only choice with zero currency and no items.
		 */
		public Choice(String id, List<Component> lines) {
			this(id, lines, 0L, List.of());
		}
	}

	public record View(
		UUID session,
		String key,
		List<Choice> choices,
		String preferred
	) implements CustomPacketPayload {
		public static final Type<View> ID = new Type<>(
			Identifier.fromNamespaceAndPath("village-quest", "reward_choices")
		);

		/**
		 * Writes the session, key, choice count, then for each choice its id, lines, currency and
		 * items, each list preceded by its size, and finally the preferred id; the decoder reads
		 * the same order.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = StreamCodec.of(
			(buf, value) -> {
				buf.writeUUID(value.session);
				buf.writeUtf(value.key, 128);
				buf.writeVarInt(value.choices.size());
				for (Choice choice : value.choices) {
					buf.writeUtf(choice.id, 32);
					buf.writeVarInt(choice.lines.size());
					for (Component line : choice.lines) {
						ComponentSerialization.STREAM_CODEC.encode(buf, line);
					}
					buf.writeVarLong(choice.currency);
					buf.writeVarInt(choice.items.size());
					for (ItemStack item : choice.items) {
						ItemStack.STREAM_CODEC.encode(buf, item);
					}
				}
				buf.writeUtf(value.preferred, 32);
			},
			buf -> {
				UUID session = buf.readUUID();
				String key = buf.readUtf(128);
				// Counts are capped at 3 choices, 16 lines and 256 items; a count of 4 choices,
				// for example, throws before any choice is read.
				int count = bounded(buf.readVarInt(), 3);
				List<Choice> choices = new ArrayList<>();
				for (int choiceIndex = 0; choiceIndex < count; choiceIndex++) {
					String id = buf.readUtf(32);
					int length = bounded(buf.readVarInt(), 16);
					List<Component> components = new ArrayList<>();
					for (int index = 0; index < length; index++) {
						components.add(ComponentSerialization.STREAM_CODEC.decode(buf));
					}
					long currency = buf.readVarLong();
					// A var-long can decode to a negative value, which is rejected here.
					if (currency < 0) {
						throw new IllegalArgumentException("Negative reward currency");
					}
					int itemCount = bounded(buf.readVarInt(), 256);
					List<ItemStack> items = new ArrayList<>();
					for (int index = 0; index < itemCount; index++) {
						items.add(ItemStack.STREAM_CODEC.decode(buf));
					}
					choices.add(new Choice(id, List.copyOf(components), currency, List.copyOf(items)));
				}
				// The preferred id is read last because the encoder writes it after all choices.
				return new View(session, key, List.copyOf(choices), buf.readUtf(32));
			}
		);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return ID;
		}
	}

	public record Action(
		UUID session,
		String option
	) implements CustomPacketPayload {
		public static final Type<Action> ID = new Type<>(
			Identifier.fromNamespaceAndPath("village-quest", "reward_choice")
		);

		public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of(
			(buf, value) -> {
				buf.writeUUID(value.session);
				// The option is limited to 32 characters, the same limit used for choice ids in
				// View.
				buf.writeUtf(value.option, 32);
			},
			buf -> new Action(buf.readUUID(), buf.readUtf(32))
		);

		@Override
		public Type<? extends CustomPacketPayload> type() {
			return ID;
		}
	}

	/**
	 * Passes through counts from 0 to maximum inclusive; with maximum 3, a count of 3 is returned,
	 * while -1 or 4 throws.
	 */
	private static int bounded(int count, int maximum) {
		if (count < 0 || count > maximum) {
			throw new IllegalArgumentException("Reward packet length");
		}
		return count;
	}

	private RewardPayloads() {
	}
}

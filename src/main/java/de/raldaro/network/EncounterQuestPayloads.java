/*
 * Defines two packets for an encounter dialog. View carries a session id, a validity flag, six
 * text components and three small counts, and Action carries a session id and an action number.
 * Each compact constructor range-checks its values, so the same limits apply to packets built
 * locally and to packets decoded from a stream.
 */
package de.raldaro.network;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class EncounterQuestPayloads {
	private EncounterQuestPayloads() {}

	public record View(UUID session, boolean valid, Component name, Component title, Component dialogue,
			Component objective, Component rules, Component reward, int choices, int emeralds, int levels)
			implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<View> ID = new CustomPacketPayload.Type<>(
				Identifier.parse("village-quest:encounter_view"));
		/**
		 * The six components are written in a fixed order, and the decoder reads them back through
		 * six read(b) arguments, which Java evaluates left to right. Nothing in the stream marks
		 * field boundaries, so the two orders must stay identical.
		 */
		public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = StreamCodec.of((b, v) -> {
			b.writeUUID(v.session);
			b.writeBoolean(v.valid);
			for (Component c : List.of(v.name, v.title, v.dialogue, v.objective, v.rules, v.reward))
				ComponentSerialization.TRUSTED_STREAM_CODEC.encode(b, c);
			b.writeVarInt(v.choices);
			b.writeVarInt(v.emeralds);
			b.writeVarInt(v.levels);
		}, b -> new View(b.readUUID(), b.readBoolean(), read(b), read(b), read(b), read(b), read(b), read(b),
				b.readVarInt(), b.readVarInt(), b.readVarInt()));

		/**
		 * This check also runs on decoded data. For example, choices 8 or emeralds 65 from the
		 * stream throws IllegalArgumentException instead of producing a View.
		 */
		public View {
			if (session == null || choices < 0 || choices > 7 || emeralds < 0 || emeralds > 64
					|| levels < 0 || levels > 10)
				throw new IllegalArgumentException("Encounter view");
		}

		@Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
	}

	public record Action(UUID session, int action) implements CustomPacketPayload {
		public static final CustomPacketPayload.Type<Action> ID = new CustomPacketPayload.Type<>(
				Identifier.parse("village-quest:encounter_action"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC =
				StreamCodec.of((b, v) -> { b.writeUUID(v.session); b.writeVarInt(v.action); },
						b -> new Action(b.readUUID(), b.readVarInt()));

		/**
		 * Only action numbers 0 through 4 pass; a negative or larger decoded var-int throws.
		 */
		public Action {
			if (session == null || action < 0 || action > 4) throw new IllegalArgumentException("Encounter action");
		}

		@Override public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
	}

	private static Component read(RegistryFriendlyByteBuf b) {
		return ComponentSerialization.TRUSTED_STREAM_CODEC.decode(b);
	}
}

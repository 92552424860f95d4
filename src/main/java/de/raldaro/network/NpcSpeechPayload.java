/*
 * Carries one NPC line to clients: the dimension id, body UUID and entity id it belongs to, a
 * sequence number, a display time in ticks, a scope, and name and line components. The compact
 * constructor checks every field and stores copies of both components, and the accessors return
 * further copies, so callers never hold the stored objects. The codec writes the plain fields
 * first, then both components through ComponentSerialization.TRUSTED_STREAM_CODEC, and readPayload
 * reads them back in the same order into the validating constructor.
 */
package de.raldaro.network;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** One line spoken by an NPC, shown to players within its scope. */
public record NpcSpeechPayload(String dimension, UUID body, int entity, long sequence, int ticks,
		Scope scope, Component name, Component line) implements CustomPacketPayload {
	public static final Type<NpcSpeechPayload> ID = new Type<>(
			Identifier.fromNamespaceAndPath("village-quest", "npc_speech"));
	public static final StreamCodec<RegistryFriendlyByteBuf, NpcSpeechPayload> CODEC = StreamCodec.of(
			NpcSpeechPayload::writePayload, NpcSpeechPayload::readPayload);

	public NpcSpeechPayload {
		Objects.requireNonNull(body);
		Objects.requireNonNull(scope);
		Objects.requireNonNull(name);
		Objects.requireNonNull(line);
		// The dimension must parse as an Identifier within 128 chars, which matches readUtf(128).
		// Ticks must be 40 to 240. The text limits apply to getString(), the flattened text: a
		// name of at most 96 chars and a non-blank line of at most 1024.
		if (dimension == null || dimension.length() > 128 || Identifier.tryParse(dimension) == null
				|| entity < 0 || sequence < 0L || ticks < 40 || ticks > 240
				|| name.getString().length() > 96 || line.getString().isBlank()
				|| line.getString().length() > 1024)
			throw new IllegalArgumentException("Invalid NPC speech");
		// Reassigning the parameters stores copies made by copy(), not the caller's component
		// objects.
		name = name.copy();
		line = line.copy();
	}

	@Override
	public Component name() {
		return name.copy();
	}

	@Override
	public Component line() {
		return line.copy();
	}

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return ID;
	}

	/**
	 * Name is decoded before line, mirroring writePayload, and the constructor then rejects any
	 * out-of-range value.
	 */
	private static NpcSpeechPayload readPayload(RegistryFriendlyByteBuf buffer) {
		return new NpcSpeechPayload(buffer.readUtf(128), buffer.readUUID(), buffer.readVarInt(),
				buffer.readVarLong(), buffer.readVarInt(), buffer.readEnum(Scope.class),
				ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buffer),
				ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buffer));
	}

	private static void writePayload(RegistryFriendlyByteBuf buffer, NpcSpeechPayload payload) {
		buffer.writeUtf(payload.dimension, 128);
		buffer.writeUUID(payload.body);
		buffer.writeVarInt(payload.entity);
		buffer.writeVarLong(payload.sequence);
		buffer.writeVarInt(payload.ticks);
		buffer.writeEnum(payload.scope);
		ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buffer, payload.name);
		ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buffer, payload.line);
	}

	/**
	 * Written by ordinal through writeEnum, so the constant order is part of the wire format.
	 */
	public enum Scope { PRIVATE, NEARBY }
}

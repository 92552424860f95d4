/*
 * Carries no data. The packet's only content is its channel id, which embeds this installation's
 * exact mod version, so a peer using the same id must run the same version. The codec writes
 * nothing and decodes to the single instance passed to unit, and mismatch builds a translatable
 * message that names the local version.
 */
package de.raldaro.network;

import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record ExactVersionPayload() implements CustomPacketPayload {
	/**
	 * Falls back to "development" when no mod container with this id is loaded.
	 */
	public static String version() { return FabricLoader.getInstance().getModContainer("village-quest")
		.map(m -> m.getMetadata().getVersion().getFriendlyString()).orElse("development"); }

	// The version is hex-encoded into the channel id, so only identical versions share the channel.
	public static Identifier capability(String version) { return Identifier.fromNamespaceAndPath("village-quest",
			"exact_version/" + HexFormat.of().formatHex(version.getBytes(StandardCharsets.UTF_8))); }
	/**
	 * Computed once, when the class initialises. For example, version "1.0" gives the path
	 * exact_version/312e30, with one hex pair per UTF-8 byte.
	 */
	public static final CustomPacketPayload.Type<ExactVersionPayload> ID = new CustomPacketPayload.Type<>(capability(version()));
	public static final StreamCodec<RegistryFriendlyByteBuf, ExactVersionPayload> CODEC = StreamCodec.unit(new ExactVersionPayload());

	public static Component mismatch() {
		return Component.translatableWithFallback("message.village-quest.exact_version",
				"Village Quest: this installation uses %s. Client and server must use exactly the same Village Quest version, including the Unreleased number.",
				version());
	}

	@Override
	public CustomPacketPayload.Type<? extends CustomPacketPayload> type() { return ID; }
}

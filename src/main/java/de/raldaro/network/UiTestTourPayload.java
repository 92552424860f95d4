/*
 * Declares a payload with no fields, recognised only by its "ui_test_tour" type id; its codec
 * writes nothing and decodes into a fresh empty instance.
 */
package de.raldaro.network;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record UiTestTourPayload() implements CustomPacketPayload {
	public static final Type<UiTestTourPayload> ID = new Type<>(
		Identifier.fromNamespaceAndPath("village-quest", "ui_test_tour")
	);

	public static final StreamCodec<RegistryFriendlyByteBuf, UiTestTourPayload> CODEC =
		StreamCodec.of((buf, value) -> {
		}, buf -> new UiTestTourPayload());

	@Override
	public Type<? extends CustomPacketPayload> type() {
		return ID;
	}
}

/*
 * Decides whether a saved market, wallet and player state has the same economic result as the
 * state captured before saving, for one acting player. matches runs a fixed chain of equality
 * checks over the markets, the actor's transfer receipt, the trade routes, the player's transfer
 * proof, the inventory and the coin balance, and returns false at the first mismatch. balance
 * reduces a currency list to the actor's amount for that last check.
 */
package de.raldaro.kingdom;

import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;

/**
 * Compares the economic effect of one player/trader save boundary.
 */
public final class MarketSavedCheckpoint {
	public static final String PLAYER_PROOF = "village-quest:market_transfer";

	private MarketSavedCheckpoint() {}

	/**
	 * Markets, trade routes, inventory and coins must match what the actor held before saving. The
	 * actor's persisted receipt and player attachment must also prove the same transfer.
	 */
	public static boolean matches(UUID actor, CompoundTag expectedMarkets,
			CompoundTag expectedWallet, CompoundTag expectedPlayer, CompoundTag savedMarkets,
			CompoundTag savedWallet, CompoundTag savedPlayer) {
		// Any missing input fails the comparison rather than throwing.
		if (actor == null || expectedMarkets == null || expectedWallet == null
				|| expectedPlayer == null || savedMarkets == null || savedWallet == null
				|| savedPlayer == null) {
			return false;
		}
		// Only the markets subtree is compared, and it must exist as a compound in the expected
		// state; other keys in the market tags are ignored.
		if (!(expectedMarkets.get("markets") instanceof CompoundTag expectedMarketsTag)
				|| !expectedMarketsTag.equals(savedMarkets.get("markets"))) {
			return false;
		}
		Tag expectedReceipt = expectedWallet.getCompoundOrEmpty("marketTransfers")
				.get(actor.toString());
		Tag savedReceipt = savedWallet.getCompoundOrEmpty("marketTransfers")
				.get(actor.toString());
		if (!(expectedReceipt instanceof CompoundTag receipt) || !receipt.equals(savedReceipt)) {
			return false;
		}
		// Objects.equals lets both sides lack trade routes and still match, while one side lacking
		// them fails.
		if (!Objects.equals(expectedWallet.getCompoundOrEmpty("questManager")
				.get("tradeRouteStrings"), savedWallet.getCompoundOrEmpty("questManager")
				.get("tradeRouteStrings"))) {
			return false;
		}
		// The receipt must decode to a marker owned by this actor. The player's attachment must
		// decode to the same transfer and also be stored identically after saving.
		Optional<MarketTransferMarker> marker = MarketTransferMarker.fromNbt(receipt.get("marker"));
		if (marker.isEmpty() || !marker.get().actor().equals(actor)) {
			return false;
		}
		CompoundTag attachments = expectedPlayer.getCompoundOrEmpty("fabric:attachments");
		Tag proof = attachments.get(PLAYER_PROOF);
		Optional<MarketTransferMarker> playerMarker = MarketTransferMarker.fromNbt(proof);
		if (playerMarker.isEmpty() || !marker.get().sameTransfer(playerMarker.get())
				|| !proof.equals(savedPlayer.getCompoundOrEmpty("fabric:attachments")
				.get(PLAYER_PROOF))) {
			return false;
		}
		if (!(expectedPlayer.get("Inventory") instanceof ListTag inventory)
				|| !inventory.equals(savedPlayer.get("Inventory"))) {
			return false;
		}
		OptionalLong expectedBalance = balance(expectedWallet, actor);
		OptionalLong savedBalance = balance(savedWallet, actor);
		return expectedBalance.isPresent() && savedBalance.isPresent()
				&& expectedBalance.getAsLong() == savedBalance.getAsLong();
	}

	/**
	 * Yields the actor's amount, or zero when the actor has no row; rows for A with 5 and B with 7
	 * give 7 for B and 0 for a third player. A non-list field, a non-compound row, a non-long or
	 * negative v, a repeated owner, or an id that UUID.fromString rejects makes the whole balance
	 * unknown, so matches fails.
	 */
	private static OptionalLong balance(CompoundTag wallet, UUID actor) {
		Tag value = wallet.getCompoundOrEmpty("questManager").get("currencyBalance");
		if (!(value instanceof ListTag entries)) {
			return OptionalLong.empty();
		}
		Set<UUID> seen = new HashSet<>();
		long result = 0;
		for (Tag item : entries) {
			if (!(item instanceof CompoundTag row)
					|| !(row.get("v") instanceof LongTag amount) || amount.longValue() < 0) {
				return OptionalLong.empty();
			}
			try {
				UUID owner = UUID.fromString(row.getStringOr("id", ""));
				if (!seen.add(owner)) {
					return OptionalLong.empty();
				}
				if (owner.equals(actor)) {
					result = amount.longValue();
				}
			} catch (IllegalArgumentException malformed) {
				return OptionalLong.empty();
			}
		}
		return OptionalLong.of(result);
	}
}

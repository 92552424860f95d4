/*
 * Defines the market screen's two wire payloads: View, a snapshot the server sends to the client
 * with up to eight goods rows, and Action, a request the client sends back. Each record checks
 * itself in its compact constructor, so a decoded packet that breaks a limit throws
 * IllegalArgumentException inside readView or readAction instead of reaching game code. The shared
 * helpers bounded, price and text hold the numeric, quote and display-text rules used by both
 * constructors and the decoder. Each codec writes fields in one fixed order that its reader must
 * mirror exactly.
 */
package de.raldaro.network;

import de.raldaro.kingdom.MarketPricePolicy;
import de.raldaro.util.QuestCalendar;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Market screen payloads exchanged between server and client. */
public final class MarketPayloads {
	/**
	 * Marker for "no quote". A session may never equal it, and a row price must be zero exactly
	 * when its quote equals it.
	 */
	public static final UUID NONE = new UUID(0L, 0L);

	private MarketPayloads() {}

	public enum Kind { TRADE, LOTS, REFRESH, CLOSE }
	/**
	 * Sent with writeEnum, which encodes the ordinal, so reordering or inserting constants changes
	 * what the client decodes.
	 */
	public enum Feedback {
		UPDATED, COMMITTED, CANCELLED, HELD, REJECTED, EXPIRED, INVENTORY, CLOSED,
		BUYBACKS_UNAVAILABLE, NEED_EXHAUSTED, BUDGET_EXHAUSTED, CHECKING
	}

	/** One goods line with its displayed buy and sell quotes. */
	public record Row(String sku, Identifier item, int lot, int stock, int demand,
			MarketPricePolicy.Adjustment adjustment, UUID buyQuote, long buyPrice, UUID sellQuote,
			long sellPrice) {
		public Row {
			Objects.requireNonNull(adjustment);
			// The sku must be 1 to 32 lowercase letters, digits or underscores, which matches
			// readUtf(32). The item must be a non-air minecraft id, and lot must be 1 to 64.
			if (sku == null || !sku.matches("[a-z0-9_]{1,32}") || item == null
					|| !item.getNamespace().equals("minecraft") || item.getPath().equals("air")
					|| lot < 1 || lot > 64)
				throw new IllegalArgumentException("Invalid market goods row");
			// Caps use integer division. Lot 1 allows 0 to 128, lot 3 allows 0 to 42, and lot 64
			// allows 0 to 2.
			bounded(stock, 128 / lot);
			bounded(demand, 128 / lot);
			price(buyQuote, buyPrice);
			price(sellQuote, sellPrice);
		}
	}

	/** Validated market screen snapshot sent to the client. */
	public record View(UUID session, long revision, boolean initial, boolean active,
			String trader, String home, String market, int lots, long balance, int budget,
			int factor, int discount, List<Row> rows, Feedback feedback, long departureTicks)
			implements CustomPacketPayload {
		public static final Type<View> ID = new Type<>(
			Identifier.fromNamespaceAndPath("village-quest", "market_view"));
		public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = StreamCodec.of(
			View::writeView, View::readView);

		/**
		 * Same as the canonical constructor with departureTicks set to 0, which passes the 0 to
		 * DAY_TICKS check.
		 */
		public View(UUID session, long revision, boolean initial, boolean active, String trader,
				String home, String market, int lots, long balance, int budget, int factor,
				int discount, List<Row> rows, Feedback feedback) {
			this(session, revision, initial, active, trader, home, market, lots, balance, budget,
					factor, discount, rows, feedback, 0L);
		}

		public View {
			Objects.requireNonNull(session);
			Objects.requireNonNull(feedback);
			text(trader);
			text(home);
			text(market);
			// An initial view must also be active, and an inactive view must carry no rows. Lots
			// is 1 or 2, factor is -15 to 15, discount is 0 to 15, and balance and revision must
			// not be negative.
			if (departureTicks < 0L || departureTicks > QuestCalendar.DAY_TICKS
					|| session.equals(NONE) || revision < 0L || balance < 0L
					|| lots < 1 || lots > 2
					|| factor < -15 || factor > 15
					|| discount < 0 || discount > 15
					|| (initial && !active) || rows == null || (!active && !rows.isEmpty()))
				throw new IllegalArgumentException("Invalid market view");
			bounded(budget, 16);
			bounded(rows.size(), 8);
			// The stored list is an unmodifiable copy, so changing the caller's list later does
			// not change the view. List.copyOf also rejects null elements.
			rows = List.copyOf(rows);
			// Two rows with the same sku are rejected even if every other field differs.
			if (rows.stream().map(Row::sku).distinct().count() != rows.size())
				throw new IllegalArgumentException("Duplicate market goods");
		}

		@Override public Type<? extends CustomPacketPayload> type() { return ID; }

		/**
		 * Reads fields in exactly the order writeView writes them, and every value then passes
		 * through the Row and View constructors. The 96-character string caps match text().
		 */
		private static View readView(RegistryFriendlyByteBuf buffer) {
			var session = buffer.readUUID();
			var revision = buffer.readVarLong();
			var initial = buffer.readBoolean();
			var active = buffer.readBoolean();
			var trader = buffer.readUtf(96);
			var home = buffer.readUtf(96);
			var market = buffer.readUtf(96);
			var lots = buffer.readVarInt();
			var balance = buffer.readVarLong();
			var budget = buffer.readVarInt();
			var factor = buffer.readVarInt();
			var discount = buffer.readVarInt();
			// The count is checked before it sizes the ArrayList, so a huge count fails at once
			// instead of allocating.
			var count = bounded(buffer.readVarInt(), 8);
			var rows = new ArrayList<Row>(count);
			// Java evaluates arguments left to right, so the nested reads consume the buffer in
			// written order. The six adjustment ints are passed in the order writeView emits them,
			// from availability to reputation.
			for (var index = 0; index < count; index++) rows.add(new Row(buffer.readUtf(32),
					buffer.readIdentifier(), buffer.readVarInt(), buffer.readVarInt(),
					buffer.readVarInt(), new MarketPricePolicy.Adjustment(buffer.readVarInt(),
					buffer.readVarInt(), buffer.readVarInt(), buffer.readVarInt(),
					buffer.readVarInt(), buffer.readVarInt()), buffer.readUUID(), buffer.readVarLong(),
					buffer.readUUID(), buffer.readVarLong()));
			return new View(session, revision, initial, active, trader, home, market, lots,
					balance, budget, factor, discount, rows, buffer.readEnum(Feedback.class),
					buffer.readVarLong());
		}
		/**
		 * The view was already checked by its constructor, so values are written without
		 * rechecking.
		 */
		private static void writeView(RegistryFriendlyByteBuf buffer, View view) {
			buffer.writeUUID(view.session);
			buffer.writeVarLong(view.revision);
			buffer.writeBoolean(view.initial);
			buffer.writeBoolean(view.active);
			buffer.writeUtf(view.trader, 96);
			buffer.writeUtf(view.home, 96);
			buffer.writeUtf(view.market, 96);
			buffer.writeVarInt(view.lots);
			buffer.writeVarLong(view.balance);
			buffer.writeVarInt(view.budget);
			buffer.writeVarInt(view.factor);
			buffer.writeVarInt(view.discount);
			buffer.writeVarInt(view.rows.size());
			for (var row : view.rows) {
				buffer.writeUtf(row.sku, 32);
				buffer.writeIdentifier(row.item);
				buffer.writeVarInt(row.lot);
				buffer.writeVarInt(row.stock);
				buffer.writeVarInt(row.demand);
				buffer.writeVarInt(row.adjustment.availability());
				buffer.writeVarInt(row.adjustment.need());
				buffer.writeVarInt(row.adjustment.trust());
				buffer.writeVarInt(row.adjustment.buying());
				buffer.writeVarInt(row.adjustment.selling());
				buffer.writeVarInt(row.adjustment.reputation());
				buffer.writeUUID(row.buyQuote);
				buffer.writeVarLong(row.buyPrice);
				buffer.writeUUID(row.sellQuote);
				buffer.writeVarLong(row.sellPrice);
			}
			// Feedback and departureTicks come after the rows, and readView reads them last.
			buffer.writeEnum(view.feedback);
			buffer.writeVarLong(view.departureTicks);
		}
	}

	/** Client request for a market action; only trades carry a quote. */
	public record Action(UUID session, long revision, Kind kind, UUID quote, int lots)
			implements CustomPacketPayload {
		public static final Type<Action> ID = new Type<>(Identifier.fromNamespaceAndPath(
			"village-quest", "market_action"));
		public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of(
			Action::writeAction, Action::readAction);

		public Action {
			Objects.requireNonNull(session);
			Objects.requireNonNull(kind);
			Objects.requireNonNull(quote);
			// This parses as (kind == TRADE) == quote.equals(NONE) and throws when both sides
			// agree. For example, TRADE with NONE is rejected, REFRESH with a real quote is
			// rejected, and REFRESH with NONE passes.
			if (session.equals(NONE) || revision < 0L || lots < 1 || lots > 2
					|| kind == Kind.TRADE == quote.equals(NONE))
				throw new IllegalArgumentException("Invalid market action");
		}
		@Override public Type<? extends CustomPacketPayload> type() { return ID; }

		/**
		 * The arguments are read left to right, matching writeAction's order.
		 */
		private static Action readAction(RegistryFriendlyByteBuf buffer) {
			return new Action(buffer.readUUID(), buffer.readVarLong(), buffer.readEnum(Kind.class),
					buffer.readUUID(), buffer.readVarInt());
		}
		private static void writeAction(RegistryFriendlyByteBuf buffer, Action action) {
			buffer.writeUUID(action.session);
			buffer.writeVarLong(action.revision);
			buffer.writeEnum(action.kind);
			buffer.writeUUID(action.quote);
			buffer.writeVarInt(action.lots);
		}
	}

	/**
	 * Returns the value so it can wrap a read inline, as readView does with the row count.
	 */
	private static int bounded(int value, int maximum) {
		if (value < 0 || value > maximum) throw new IllegalArgumentException("Unbounded market packet");
		return value;
	}

	private static void price(UUID quote, long value) {
		// The upper limit of 3,000,000,000 is above Integer.MAX_VALUE, which is why prices are
		// longs. A real quote with price 0, or NONE with price 5, is rejected.
		if (quote == null || value < 0L || value > 3000000000L || quote.equals(NONE) != (value == 0L))
			throw new IllegalArgumentException("Invalid displayed market quote");
	}

	private static void text(String value) {
		// Length is counted in UTF-16 chars. Any ISO control code point, such as a newline, is
		// rejected.
		if (value == null || value.length() > 96 || value.codePoints().anyMatch(Character::isISOControl))
			throw new IllegalArgumentException("Invalid market display text");
	}
}

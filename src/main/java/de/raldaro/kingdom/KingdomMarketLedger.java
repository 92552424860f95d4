package de.raldaro.kingdom;

import de.raldaro.village.LivingVillageNetworkState;
import de.raldaro.village.VillageNeed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;

/**
 * Owned by a LivingKingdomsState, whose read-only flags, villages, people, anchors, market sources
 * and travel rules it consults before changing anything. Changes to saved fields are followed by
 * state.setDirty so the owner persists them.
 */
public final class KingdomMarketLedger {
    /**
     * MAX_HOSTS caps both markets and needs: start and observeNeedChecked refuse new entries at
     * it, and load rejects longer lists. MAX_RECEIPTS caps receipts in memory and on load.
     * MAX_QUOTES caps live quotes, which are never saved.
     */
    private static final int MAX_HOSTS = 16_384, MAX_RECEIPTS = 8_192, MAX_QUOTES = 512;
    /**
     * BUY means the actor pays and gains items (afterBalance = balance - price, afterItems = owned
     * + quantity); SELL means the actor hands items to the trader and is paid out of the trader's
     * budget.
     */
    public enum Side {BUY, SELL}
    /**
     * RESERVED follows prepare. COMMITTED and CANCELLED are final. CONFLICT marks observed values
     * that matched neither the before nor the after state; it still counts as unresolved, so the
     * receipt can later commit or cancel.
     */
    public enum Phase {RESERVED, COMMITTED, CANCELLED, CONFLICT}

    private final LivingKingdomsState state;
    /**
     * Keyed by market village id. Each host has a visit, because start always sets one and load
     * rejects a host row without one.
     */
    private final Map<UUID, Host> hosts = new HashMap<>();
    /**
     * Keyed by visit id and holding the same Visit objects as host.visit; start removes the old
     * visit when it replaces it.
     */
    private final Map<UUID, Visit> visits = new HashMap<>();
    /**
     * Keyed by home village id, which is a trader's home, not the market where it trades.
     */
    private final Map<UUID, Need> needs = new HashMap<>();
    /**
     * Keyed by quote id; insertion order is kept so toNbt writes receipts in the order they were
     * made.
     */
    private final Map<UUID, Receipt> receipts = new LinkedHashMap<>();
    /**
     * Maps an actor to the id of its one receipt that still blocks reuse. While an entry exists,
     * prepare refuses that actor. It is cleared on a non-native commit or cancel, or on native
     * acknowledgement, and load rebuilds it from the saved receipts.
     */
    private final Map<UUID, UUID> pendingActors = new HashMap<>();
    /**
     * Live quotes, in memory only; prepare and sourceAllows accept a quote only when it equals the
     * stored record for its id, field by field.
     */
    private final Map<UUID, Quote> quotes = new LinkedHashMap<>();
    /**
     * Lowest per-unit sale price recorded for each item across all visits, filled by rememberFloor
     * and added as an extra bound when pricing a SELL; entries are only ever added or lowered.
     */
    private final Map<Identifier, MarketPricePolicy.Source> priceFloors = new HashMap<>();
    /**
     * The saved floor rows, kept so keys this class does not know survive when toNbt rewrites
     * them.
     */
    private final Map<Identifier, CompoundTag> floorPayloads = new HashMap<>();
    /**
     * The last payload given to load; it is written back unchanged while read-only and otherwise
     * serves as the root that toNbt overwrites.
     */
    private Tag retained = new CompoundTag();
    /**
     * Set by load when the schema is unknown or any row is invalid; nothing shown clears it, so
     * the ledger stays read-only for the life of this instance.
     */
    private boolean opaque;

    /**
     * Package-private, so ledgers are created by their owning state.
     */
    KingdomMarketLedger(LivingKingdomsState state) {this.state = state;}
    /**
     * True when this ledger is opaque or when the kingdom, people or market-travel state is
     * read-only; every mutating method returns early on it.
     */
    public boolean readOnly() {
        return opaque || state.readOnly() || state.people().readOnly() || state.marketTravel().readOnly();
    }
    /**
     * Drops every live quote; prepare then refuses them all because it requires a matching stored
     * entry.
     */
    public void invalidateQuotes() {quotes.clear();}
    /**
     * Removes only this actor's quotes; a null actor leaves the map as it is.
     */
    public void discardQuotes(UUID actor) {
        if (actor != null) quotes.values().removeIf(quote -> actor.equals(quote.actor));
    }
    /**
     * Returns how many more lots of this SKU the trader could buy from an actor, limited both by
     * its demand and by the 128 items its home's need may accept per item; 0 when read-only,
     * unknown or not matching.
     */
    public int remainingDemand(UUID visitId, UUID person, String sku) {
        if (readOnly()) return 0;
        Visit visit = visits.get(visitId);
        Trader trader = visit == null ? null : visit.traders.get(person);
        Stock stock = trader == null ? null : trader.goods.get(sku);
        // The need comes from the trader's home village, so traders from one home share its
        // accepted totals.
        Need need = trader == null ? null : needs.get(trader.home);
        // A need bound to a home source is usable only while that source is verified.
        if (stock == null || need == null || need.sourceOwner != null && !need.sourceVerified
                || !matches(need, stock.offer.item)) return 0;
        // Example with lot 16, demand 4, bought 1 and accepted 96: min(4 - 1, (128 - 96) / 16) =
        // min(3, 2) = 2 lots.
        return Math.max(0, Math.min(stock.offer.demand - stock.bought,
                (128 - need.accepted.getOrDefault(stock.offer.item, 0)) / stock.offer.lot));
    }
    /**
     * HELD means nothing changed and the caller should try again with fresh proofs.
     */
    public enum Resolution {HELD, COMMITTED, CANCELLED}

    /**
     * One trader offer: stock and demand are counted in lots, sell is the per-lot base price when
     * an actor buys, and buy is the base for pricing when an actor sells.
     */
    public record Goods(String sku, Identifier item, int lot, int stock, int demand, long sell, long buy) {
        public Goods {
            // Stock and demand caps shrink with the lot size: lot 16 allows at most 8 lots of
            // each. Goods with no stock must have both a demand and a nonzero buy base, or they
            // could never trade.
            if (sku == null || !sku.matches("[a-z0-9_]{1,32}") || item == null
                    || !item.getNamespace().equals("minecraft") || lot < 1 || lot > 64
                    || stock < 0 || stock > 128 / lot
                    || stock == 0 && (demand == 0 || buy == 0) || demand < 0
                    || demand > 128 / lot
                    || sell < 1 || sell > 1_000_000_000L || buy < 0 || buy > 1_000_000_000L) {
                throw new IllegalArgumentException("Invalid market goods");
            }
        }
    }
    /**
     * Copies the goods list, so later changes to the caller's list do not reach the plan;
     * List.copyOf also throws on null elements. Each plan needs one to eight goods.
     */
    public record TraderPlan(UUID person, UUID home, List<Goods> goods) {
        public TraderPlan {
            goods = List.copyOf(goods);
            if (person == null || home == null || goods.isEmpty() || goods.size() > 8)
                throw new IllegalArgumentException("Invalid trader plan");
        }
    }
    /**
     * Seed 0 always picks the first matching candidate.
     */
    Optional<Goods> buybackOffer(UUID home) {return buybackOffer(home, 0L);}
    /**
     * Offers buyback goods only for needs bound to a verified home source: each candidate item the
     * need accepts becomes zero-stock goods with up to four lots of demand, and the seed chooses
     * one of them.
     */
    Optional<Goods> buybackOffer(UUID home, long seed) {
        Need need = needs.get(home);
        if (readOnly() || need == null || need.sourceOwner == null || !need.sourceVerified) return Optional.empty();
        java.util.ArrayList<Goods> candidates = new java.util.ArrayList<>();
        for (RegionalBuybackPolicy.Candidate candidate : RegionalBuybackPolicy.CANDIDATES) {
            Identifier item = Identifier.withDefaultNamespace(candidate.item());
            if (!matches(need, item)) continue;
            // Example with lot 32 and 64 already accepted: (128 - 64) / 32 = 2, and min(4, 2)
            // gives 2 lots.
            int lots = Math.min(4,
                    (128 - need.accepted.getOrDefault(item, 0)) / candidate.lot());
            // A candidate is kept only when pricing one lot against the item's market source, with
            // these fixed arguments, comes to at least 1.
            if (lots >= 1 && MarketPricePolicy.buy(1, candidate.lot(), -15, candidate.sale(),
                    List.of(state.marketSources().source(item))) >= 1) {
                // Stock 0 with a positive demand and a buy base of 1 satisfies the Goods rule for
                // stockless offers.
                candidates.add(new Goods("need_" + candidate.item(), item, candidate.lot(),
                        0, lots, candidate.sale(), 1));
            }
        }
        // floorMod keeps negative seeds in range: with 3 candidates, seed -1 picks index 2.
        return candidates.isEmpty() ? Optional.empty()
                : Optional.of(candidates.get(Math.floorMod(seed, candidates.size())));
    }
    /**
     * stock is the remaining lot count, not the offer's initial stock.
     */
    public record GoodsView(Goods offer, int stock, int bought) {}
    public record TraderView(UUID person, UUID home, int budget, List<GoodsView> goods) {}
    /**
     * revision is the host revision when the view was built; a quote needs the same value to be
     * prepared.
     */
    public record VisitView(UUID id, UUID market, long revision, boolean open, List<TraderView> traders) {}
    /**
     * revision is the host revision at issue, needRevision is the need's revision for SELL and 0
     * for BUY, and expires is the last tick on which prepare accepts the quote.
     */
    public record Quote(UUID id, UUID actor, UUID visit, UUID trader, String sku, Side side, int lots,
                        int quantity, long price, long revision, long needRevision, long expires) {}
    public record ReceiptView(UUID id, Quote quote, long beforeBalance, long afterBalance,
                              int beforeItems, int afterItems, Phase phase) {}

    /**
     * Returns the market's current visit whether open or closed; empty when the market has never
     * hosted one.
     */
    public Optional<VisitView> visit(UUID market) {
        Host host = hosts.get(market);
        return host == null || host.visit == null ? Optional.empty() : Optional.of(host.visit.view(host));
    }
    /**
     * Finds a visit by its own id; only current visits are in the map, since start removes
     * replaced ones.
     */
    public Optional<VisitView> visitById(UUID id) {
        return Optional.ofNullable(visits.get(id)).map(v -> v.view(hosts.get(v.market)));
    }
    public Optional<ReceiptView> receipt(UUID id) {return Optional.ofNullable(receipts.get(id)).map(Receipt::view);}
    /**
     * True only for native receipts that are settled and have been acknowledged.
     */
    public boolean nativeAcknowledged(UUID id) {
        Receipt receipt = receipts.get(id);
        return receipt != null && receipt.nativePlan != null && receipt.nativeAck
                && (receipt.phase == Phase.COMMITTED || receipt.phase == Phase.CANCELLED);
    }
    /**
     * pendingActors holds at most one receipt per actor, so the list has zero or one entry.
     */
    public List<ReceiptView> pending(UUID actor) {
        UUID id = pendingActors.get(actor);
        return id == null ? List.of() : List.of(receipts.get(id).view());
    }
    /**
     * Reserves a trade whose item movement is described by a MarketInventoryPlan. The plan must
     * agree with the quote's side, quantity and item and match the bag as it is now; its NBT
     * snapshot is stored on the receipt so resolveNative and the markers can check it later.
     */
    public Optional<ReceiptView> prepareNative(Quote quote, UUID actor, long balance, Container bag,
                                               MarketInventoryPlan plan, HolderLookup.Provider registries, long now) {
        if (readOnly() || quote == null || plan == null || registries == null || actor == null
                || !actor.equals(quote.actor) || plan.side() != quote.side || plan.quantity() != quote.quantity) {
            return Optional.empty();
        }
        Trader trader = trader(quote).orElse(null);
        Stock stock = trader == null ? null : trader.goods.get(quote.sku);
        // The plan's commodity must be the same registry item as the trader's offer.
        if (stock == null || !BuiltInRegistries.ITEM.getKey(plan.commodity().getItem()).equals(stock.offer.item)) {
            return Optional.empty();
        }
        CompoundTag snapshot;
        // A plan that fails to encode is treated as invalid rather than passed on.
        try {snapshot = plan.toNbt(registries);}
        catch (RuntimeException invalid) {return Optional.empty();}
        // A repeat call with the same quote, the same encoded plan and the same balance returns
        // the existing receipt; any difference returns empty.
        Receipt existing = receipts.get(quote.id);
        if (existing != null) {
            return existing.quote.equals(quote) && snapshot.equals(existing.nativePlan)
                    && balance == existing.beforeBalance ? Optional.of(existing.view()) : Optional.empty();
        }
        // Only a first call checks the bag against the before layout, and owned is taken from the
        // plan's count.
        if (!plan.matchesBefore(bag)) return Optional.empty();
        // room is passed as true, so prepare's BUY room check always passes on this path.
        Optional<ReceiptView> prepared = prepare(quote, actor, balance, plan.beforeCount(), true, now);
        if (prepared.isPresent()) {
            // The plan is attached only after prepare succeeds; from then on commit and cancel
            // refuse the receipt and only resolveNative can settle it.
            receipts.get(quote.id).nativePlan = snapshot;
            state.setDirty();
        }
        return prepared;
    }
    /**
     * Decodes the stored plan and returns it only while its side, quantity, before and after
     * counts and commodity item still agree with the receipt and the trader's offer.
     */
    public Optional<MarketInventoryPlan> nativePlan(UUID id, HolderLookup.Provider registries) {
        Receipt receipt = receipts.get(id);
        if (receipt == null || receipt.nativePlan == null) return Optional.empty();
        return MarketInventoryPlan.fromNbt(receipt.nativePlan, registries).filter(plan -> plan.side() == receipt.quote.side
                && plan.quantity() == receipt.quote.quantity
                && plan.beforeCount() == receipt.beforeItems && plan.afterCount() == receipt.afterItems
                && trader(receipt.quote).map(t -> t.goods.get(receipt.quote.sku)).map(s -> s.offer.item)
                .filter(item -> item.equals(BuiltInRegistries.ITEM.getKey(plan.commodity().getItem())))
                .isPresent());
    }
    /**
     * Empty for unknown or non-native receipts or a null stage; otherwise the marker carries this
     * receipt's transfer description.
     */
    public Optional<MarketTransferMarker> marker(UUID id, MarketTransferMarker.Stage stage) {
        Receipt receipt = receipts.get(id);
        return receipt == null || receipt.nativePlan == null || stage == null ? Optional.empty()
                : Optional.of(new MarketTransferMarker(transfer(receipt), stage));
    }
    /**
     * Settles a native receipt from two proofs, one for the wallet and one for the inventory. Both
     * must describe this exact transfer and agree with each other about whether the transfer
     * happened, and the balance and bag must agree too; anything else is HELD.
     */
    public Resolution resolveNative(UUID id, UUID actor, long balance, Container bag, Tag walletProof,
                                    Tag inventoryProof, HolderLookup.Provider registries) {
        Receipt receipt = receipts.get(id);
        if (readOnly() || receipt == null || !receipt.quote.actor.equals(actor) || receipt.nativePlan == null) {
            return Resolution.HELD;
        }
        Optional<MarketTransferMarker> wallet = MarketTransferMarker.fromNbt(walletProof);
        Optional<MarketTransferMarker> inventory = MarketTransferMarker.fromNbt(inventoryProof);
        CompoundTag expected = transfer(receipt);
        Optional<MarketInventoryPlan> plan = nativePlan(id, registries);
        // Each proof must decode and match the expected transfer tag built from the receipt and
        // its plan.
        if (wallet.isEmpty() || inventory.isEmpty() || plan.isEmpty() || !wallet.get().matches(expected)
                || !inventory.get().matches(expected)) return Resolution.HELD;
        // AFTER and COMMITTED both count as the transfer having happened.
        boolean walletAfter = wallet.get().stage() == MarketTransferMarker.Stage.AFTER
                || wallet.get().stage() == MarketTransferMarker.Stage.COMMITTED;
        boolean inventoryAfter = inventory.get().stage() == MarketTransferMarker.Stage.AFTER
                || inventory.get().stage() == MarketTransferMarker.Stage.COMMITTED;
        // Commit path: both proofs are past the transfer and the balance and bag show the after
        // state. commitChecked also returns true for an already committed receipt, so repeated
        // calls answer COMMITTED again.
        if (walletAfter && inventoryAfter && balance == receipt.afterBalance
                && plan.get().matchesAfter(bag) && receipt.phase != Phase.CANCELLED
                && commitChecked(receipt, balance, plan.get().afterCount())) return Resolution.COMMITTED;
        // Cancel path: neither proof is past the transfer and the balance and bag show the before
        // state. A receipt that is already CANCELLED answers CANCELLED without restoring the
        // reservation a second time.
        if (!walletAfter && !inventoryAfter && balance == receipt.beforeBalance
                && plan.get().matchesBefore(bag) && receipt.phase != Phase.COMMITTED
                && (receipt.phase == Phase.CANCELLED
                || cancelChecked(receipt, balance, plan.get().beforeCount()))) return Resolution.CANCELLED;
        // Mixed proof stages or mismatched balance and bag leave the receipt as it is.
        return Resolution.HELD;
    }
    /**
     * Records that both wallet and inventory confirm the final outcome; only then does the actor's
     * native receipt stop blocking a new prepare.
     */
    public boolean acknowledgeNative(UUID id, UUID actor, Tag walletProof, Tag inventoryProof) {
        Receipt receipt = receipts.get(id);
        if (readOnly() || receipt == null || receipt.nativePlan == null || !receipt.quote.actor.equals(actor)
                || receipt.phase != Phase.COMMITTED && receipt.phase != Phase.CANCELLED) {
            return false;
        }
        // The expected stage follows the settled phase: COMMITTED proofs for a committed receipt,
        // CANCELLED proofs for a cancelled one.
        MarketTransferMarker.Stage stage = receipt.phase == Phase.COMMITTED
                ? MarketTransferMarker.Stage.COMMITTED : MarketTransferMarker.Stage.CANCELLED;
        CompoundTag expected = transfer(receipt);
        Optional<MarketTransferMarker> wallet = MarketTransferMarker.fromNbt(walletProof);
        Optional<MarketTransferMarker> inventory = MarketTransferMarker.fromNbt(inventoryProof);
        if (wallet.isEmpty() || inventory.isEmpty() || wallet.get().stage() != stage
                || inventory.get().stage() != stage || !wallet.get().matches(expected)
                || !inventory.get().matches(expected)) return false;
        // Only the first acknowledgement changes state, so repeated calls return true without
        // marking the state dirty again.
        if (!receipt.nativeAck) {
            receipt.nativeAck = true;
            // The two-argument remove clears the entry only while the actor is still mapped to
            // this receipt.
            pendingActors.remove(actor, id);
            state.setDirty();
        }
        return true;
    }
    /**
     * Builds the canonical description of a native transfer that markers are matched against; the
     * plan is copied so a marker cannot change the stored snapshot.
     */
    private static CompoundTag transfer(Receipt receipt) {
        CompoundTag root = new CompoundTag();
        Quote q = receipt.quote;
        root.putString("id", q.id.toString());
        root.putString("actor", q.actor.toString());
        root.putString("visit", q.visit.toString());
        root.putString("trader", q.trader.toString());
        root.putString("sku", q.sku);
        root.putLong("price", q.price);
        root.putLong("beforeBalance", receipt.beforeBalance);
        root.putLong("afterBalance", receipt.afterBalance);
        root.put("plan", receipt.nativePlan.copy());
        return root;
    }

    /**
     * Accepts a plain need update only for homes whose need is not bound to a home source; bound
     * needs must go through observeHomeNeed.
     */
    public boolean observeNeed(UUID home, VillageNeed actual, long cycle) {
        Need need = needs.get(home);
        return (need == null || need.sourceOwner == null) && observeNeedChecked(home, actual, cycle);
    }
    /**
     * owner and index identify where a home's need was observed: the owner passed to
     * observeHomeNeed and the snapshot's index.
     */
    public record HomeNeedSource(UUID owner, int index) {}
    public Optional<HomeNeedSource> homeNeedSource(UUID home) {
        Need need = needs.get(home);
        return need == null || need.sourceOwner == null ? Optional.empty()
                : Optional.of(new HomeNeedSource(need.sourceOwner, need.sourceIndex));
    }
    /**
     * sourceVerified is not saved, so after a load or this call a bound need blocks quotes and
     * sells until observeHomeNeed succeeds again.
     */
    public void invalidateHomeNeed(UUID home) {
        Need need = needs.get(home);
        if (need != null) need.sourceVerified = false;
    }
    /**
     * Binds a home's need to a village snapshot, or refreshes the binding, after checking that the
     * snapshot belongs to this village and follows on from the last one. On success the need is
     * verified; on most rejections it stays unverified.
     */
    public boolean observeHomeNeed(UUID home, UUID owner, LivingVillageNetworkState.VillageSnapshot actual) {
        if (readOnly() || owner == null || owner.equals(BuildingSessionPolicy.NONE)) return false;
        Need previous = needs.get(home);
        // Once bound, a need keeps its owner and index; a different owner or index is refused
        // before anything changes.
        if (previous != null && previous.sourceOwner != null && (!previous.sourceOwner.equals(owner)
                || actual != null && previous.sourceIndex != actual.index())) return false;
        // Invalidation comes before the remaining checks, so a rejection from here on leaves the
        // need unverified.
        invalidateHomeNeed(home);
        LivingKingdomsState.VillageView village = state.village(home).orElse(null);
        // The snapshot must be well formed, its need must belong to its village type, and it must
        // sit at the village's overworld anchor.
        if (village == null || actual == null || actual.index() < 0 || actual.index() >= 1024
                || actual.revision() < 0 || actual.type() == null || actual.need() == null
                || actual.need().villageType() != actual.type()
                || !village.legacyKey().dimension().equals("minecraft:overworld")
                || actual.x() != village.legacyKey().anchorX() || actual.z() != village.legacyKey().anchorZ()) return false;
        // Continuity with the previous binding: same type, no falling revision, no cycle going
        // back, and a strictly higher revision once cycles advance. The need alternates each
        // cycle: from cycle 4 with need A, cycle 6 must still show A, while cycle 5 must show
        // VillageNeed.next(type, A).
        if (previous != null && previous.sourceOwner != null) {
            long difference = actual.cyclesCompleted() - previous.cycle;
            if (actual.type() != previous.sourceType || actual.revision() < previous.sourceRevision
                    || difference < 0 || difference > 0 && actual.revision() <= previous.sourceRevision
                    || actual.need() != (difference % 2 == 0 ? previous.type
                    : VillageNeed.next(previous.sourceType, previous.type))) return false;
        }
        // For the same cycle this returns true only when the need is unchanged and keeps the
        // existing Need object with its source fields.
        if (!observeNeedChecked(home, actual.need(), actual.cyclesCompleted())) return false;
        Need need = needs.get(home);
        // The state is marked dirty only for a new binding or a changed revision, since
        // sourceVerified itself is not saved.
        boolean changed = need.sourceOwner == null || need.sourceRevision != actual.revision();
        need.sourceOwner = owner;
        need.sourceIndex = actual.index();
        need.sourceType = actual.type();
        need.sourceRevision = actual.revision();
        need.sourceVerified = true;
        if (changed) state.setDirty();
        return true;
    }
    /**
     * Records the need for a home's current cycle. A new cycle replaces the record with one whose
     * accepted totals start empty and whose revision continues.
     */
    private boolean observeNeedChecked(UUID home, VillageNeed actual, long cycle) {
        if (readOnly() || actual == null || cycle < 0 || cycle > 1_000_000L
                || state.village(home).isEmpty()) return false;
        Need need = needs.get(home);
        // The same cycle creates nothing and only reports whether the observed need matches.
        if (need != null && cycle == need.cycle) return need.type == actual;
        // Older cycles and a saturated revision are refused, and so is any home with a blocking
        // receipt from one of its traders, because replacing the record would lose the accepted
        // amounts that a cancel later restores.
        if (need != null && (cycle < need.cycle || need.revision == Long.MAX_VALUE)
                || receipts.values().stream().anyMatch(r -> blocksReuse(r)
                && trader(r.quote).map(t -> t.home.equals(home)).orElse(false))) return false;
        if (need == null && needs.size() >= MAX_HOSTS) return false;
        // The new record has no source binding and no accepted amounts; the raised revision makes
        // SELL quotes priced against the old need fail in prepare.
        Need next = new Need(home, actual, cycle);
        if (need != null) {
            next.revision = need.revision + 1;
            // Unknown saved keys carry over, but saved rows for accepted items do not.
            next.retained = need.retained.copy();
        }
        needs.put(home, next);
        state.setDirty();
        return true;
    }

    /**
     * Counts the ticks a market spends loaded since its visit started, up to 6000. Only gaps of at
     * most 100 ticks count, and an unloaded call clears the baseline so the next call only records
     * the time.
     */
    public void observe(UUID market, long now, boolean loaded) {
        Host host = hosts.get(market);
        if (readOnly() || host == null || now < 0) return;
        if (!loaded) {host.last = -1; return;}
        // Example: last 1000 and now 1020 adds 20; a next call at 1300 adds nothing because the
        // gap is 280, but it still moves last to 1300.
        long delta = host.last >= 0 && now >= host.last && now - host.last <= 100L
                ? now - host.last : 0;
        host.last = now;
        // The state is marked dirty only when elapsed actually grows.
        if (delta > 0 && host.elapsed < 6000L) {
            host.elapsed = Math.min(6000L, host.elapsed + delta);
            state.setDirty();
        }
    }

    /**
     * Opens a new visit with one to five trader plans at a market that has an official market
     * anchor allowed to spawn. An open visit is returned as it is and the plans are ignored.
     */
    public Optional<VisitView> start(UUID market, List<TraderPlan> plans, long now) {
        if (readOnly() || now < 0 || plans == null || plans.isEmpty() || plans.size() > 5
                || state.village(market).isEmpty()) {
            return Optional.empty();
        }
        Optional<KingdomAnchorRegistry.AnchorView> anchor = state.anchors().official(market, BuildingScanner.Role.MARKET);
        if (anchor.isEmpty() || !state.anchors().maySpawn(anchor.get().id(), now)) return Optional.empty();
        Host host = hosts.get(market);
        if (host != null && host.visit != null && host.visit.open) return Optional.of(host.visit.view(host));
        UUID currentVisit = host == null || host.visit == null ? null : host.visit.id;
        // A closed visit can be replaced only after 6000 loaded ticks and once none of its
        // receipts still block reuse; a saturated revision blocks the market for good.
        if (host != null && (host.revision == Long.MAX_VALUE || host.visit != null && (host.elapsed < 6000L
                || receipts.values().stream().anyMatch(r -> r.quote.visit.equals(currentVisit) && blocksReuse(r))))) return Optional.empty();
        if (host == null && hosts.size() >= MAX_HOSTS) return Optional.empty();
        Visit next = new Visit(UUID.randomUUID(), market);
        // Existing floor items are counted too, so the cap of 256 distinct items keeps the floors
        // within the 256 rows that load accepts.
        java.util.HashSet<Identifier> plannedItems = new java.util.HashSet<>(priceFloors.keySet());
        for (TraderPlan plan : plans) {
            // Each trader must be a market trader of its stated home village, and must appear only
            // once.
            if (state.village(plan.home).isEmpty() || state.people().person(plan.person)
                    .filter(p -> p.role() == KingdomPersonRegistry.Role.MARKET_TRADER && p.village().equals(plan.home)).isEmpty()
                    || next.traders.containsKey(plan.person)) return Optional.empty();
            Trader trader = new Trader(plan.person, plan.home);
            for (Goods goods : plan.goods) {
                // A repeated SKU within one trader rejects the whole start.
                if (trader.goods.putIfAbsent(goods.sku, new Stock(goods)) != null) return Optional.empty();
                plannedItems.add(goods.item);
            }
            next.traders.put(plan.person, trader);
        }
        if (plannedItems.size() > 256) return Optional.empty();
        // The host is created only after every plan has passed, so a rejected start leaves no new
        // host behind.
        if (host == null) hosts.put(market, host = new Host(market));
        // Replacing a visit drops it and all its receipts, which by now are settled and
        // acknowledged.
        if (host.visit != null) {
            UUID old = host.visit.id;
            visits.remove(old);
            receipts.entrySet().removeIf(entry -> entry.getValue().quote.visit.equals(old));
        }
        host.visit = next;
        // The new visit starts its loaded time from zero with no baseline tick.
        host.elapsed = 0L;
        host.last = -1L;
        // The revision bump makes every outstanding quote for this market fail in prepare.
        host.revision++;
        visits.put(next.id, next);
        // Only goods with stock add floors; see rememberFloor.
        for (Trader trader : next.traders.values()) for (Stock stock : trader.goods.values()) rememberFloor(stock.offer);
        state.setDirty();
        return Optional.of(next.view(host));
    }

    /**
     * Closing stops new quotes and reservations, which both need an open visit, and the revision
     * bump outdates quotes already issued.
     */
    public boolean close(UUID market) {
        Host host = hosts.get(market);
        if (readOnly() || host == null || host.revision == Long.MAX_VALUE || host.visit == null || !host.visit.open) return false;
        host.visit.open = false;
        host.revision++;
        state.setDirty();
        return true;
    }

    /**
     * Reopens a closed visit; the revision bump still outdates quotes made before it was closed.
     */
    public boolean resume(UUID market) {
        Host host = hosts.get(market);
        if (readOnly() || host == null || host.revision == Long.MAX_VALUE || host.visit == null || host.visit.open) return false;
        host.visit.open = true;
        host.revision++;
        state.setDirty();
        return true;
    }

    /**
     * Convenience form: for SELL it looks up the market source of the offer's item as the only
     * extra price bound, and it refuses SELL until the market sources are ready.
     */
    public Optional<Quote> quote(UUID actor, UUID visitId, UUID person, String sku, Side side, int lots, int factor,
                                 int discount, long now) {
        if (side == Side.SELL && !state.marketSources().ready()) return Optional.empty();
        Visit visit = visits.get(visitId);
        if (visit == null) return Optional.empty();
        Trader trader = visit.traders.get(person);
        if (trader == null) return Optional.empty();
        Stock stock = trader.goods.get(sku);
        if (stock == null) return Optional.empty();
        return quote(actor, visitId, person, sku, side, lots, factor, discount,
                side == Side.SELL ? List.of(state.marketSources().source(stock.offer.item)) : List.of(), now);
    }
    /**
     * True when the live SELL quote pays less per item than the item's market source.
     * Cross-multiplying in BigInteger avoids both division and overflow: a quote of 30 for 16
     * against a source of 2 for 1 gives 30 * 1 = 30 < 2 * 16 = 32, so true.
     */
    public boolean sourceAllows(Quote quote) {
        if (readOnly() || quote == null || quote.side != Side.SELL || !quote.equals(quotes.get(quote.id))
                || !state.marketSources().ready()) return false;
        Visit visit = visits.get(quote.visit);
        if (visit == null) return false;
        Trader trader = visit.traders.get(quote.trader);
        if (trader == null) return false;
        Stock stock = trader.goods.get(quote.sku);
        if (stock == null) return false;
        MarketPricePolicy.Source source = state.marketSources().source(stock.offer.item);
        return source.price() > 0 && java.math.BigInteger.valueOf(quote.price)
                .multiply(java.math.BigInteger.valueOf(source.quantity()))
                .compareTo(java.math.BigInteger.valueOf(source.price())
                        .multiply(java.math.BigInteger.valueOf(quote.quantity))) < 0;
    }
    /**
     * Issues a quote that lives for 200 ticks. BUY needs enough remaining lots. SELL needs a
     * usable need that accepts the item, demand left for the lots and room under the 128-item
     * accepted limit, and a price within the trader's budget.
     */
    public Optional<Quote> quote(UUID actor, UUID visitId, UUID person, String sku, Side side, int lots, int factor,
                                 int discount, List<MarketPricePolicy.Source> otherSources, long now) {
        // At most 63 extra sources, so with the global floor added the bounds list holds at most
        // 64.
        if (readOnly() || actor == null || actor.equals(BuildingSessionPolicy.NONE) || side == null || now < 0
                || lots < 1 || lots > 128 || otherSources == null
                || otherSources.size() > 63
                || otherSources.stream().anyMatch(Objects::isNull)) return Optional.empty();
        Visit visit = visits.get(visitId);
        if (visit == null || !visit.open) return Optional.empty();
        Host host = hosts.get(visit.market);
        Trader trader = visit.traders.get(person);
        // The trader must exist and the travel rules must allow it to trade at this market now.
        if (host.revision == Long.MAX_VALUE || trader == null
                || !state.marketTravel().mayTrade(visit.market, person, now)) return Optional.empty();
        Stock stock = trader.goods.get(sku);
        // The lot size is at most 64 and lots at most 128, so this product cannot overflow.
        if (stock == null || stock.offer.lot * lots > 128) return Optional.empty();
        Goods goods = stock.offer;
        Need need = needs.get(trader.home);
        int quantity = goods.lot * lots;
        if (side == Side.BUY && stock.remaining < lots || side == Side.SELL && (need == null
                || need.sourceOwner != null && !need.sourceVerified || need.revision == Long.MAX_VALUE
                || !matches(need, goods.item) || stock.bought + lots > goods.demand
                || need.accepted.getOrDefault(goods.item, 0) + quantity > 128)) return Optional.empty();
        ArrayList<MarketPricePolicy.Source> bounds = new ArrayList<>(otherSources);
        MarketPricePolicy.Source global = priceFloors.get(goods.item);
        if (global != null) bounds.add(global);
        // BUY is priced from the offer's sell base; SELL from its buy base, bounded by the extra
        // sources and the item's floor.
        long perLot = side == Side.BUY ? MarketPricePolicy.sell(goods.sell, factor, discount)
                : MarketPricePolicy.buy(goods.buy, goods.lot, factor, goods.sell, bounds);
        long price = perLot * lots;
        // Example: 3 per lot times 4 lots is 12, which fits a trader budget of 16.
        if (price <= 0 || side == Side.SELL && price > trader.budget) return Optional.empty();
        // Expired quotes are only purged here, when a new quote is requested.
        quotes.entrySet().removeIf(entry -> now > entry.getValue().expires);
        // quotes expire 200 ticks after issue; the bound keeps the expiry from overflowing
        if (quotes.size() >= MAX_QUOTES || now > Long.MAX_VALUE - 200L) return Optional.empty();
        // The captured host revision and need revision tie the quote to the state it was priced
        // against.
        Quote result = new Quote(UUID.randomUUID(), actor, visit.id, person, sku, side, lots, quantity, price,
                host.revision, side == Side.SELL ? need.revision : 0L, now + 200L);
        quotes.put(result.id, result);
        return Optional.of(result);
    }

    /**
     * Turns a live quote into a RESERVED receipt and holds back its effects at once: stock for
     * BUY; budget, demand and accepted amount for SELL. balance and owned are the actor's values
     * before the trade.
     */
    public Optional<ReceiptView> prepare(Quote quote, UUID actor, long balance, int owned, boolean room, long now) {
        if (readOnly() || quote == null || actor == null || !actor.equals(quote.actor)) return Optional.empty();
        Receipt existing = receipts.get(quote.id);
        // The same quote prepared twice returns the existing receipt, in any phase.
        if (existing != null) return existing.quote.equals(quote) ? Optional.of(existing.view()) : Optional.empty();
        // The quote must still be the live stored record and not expired, and the actor must have
        // no other blocking receipt.
        if (!quote.equals(quotes.get(quote.id)) || now < 0 || now > quote.expires || balance < 0 || owned < 0
                || owned > 4096 || pendingActors.containsKey(actor)
                || receipts.size() >= MAX_RECEIPTS) return Optional.empty();
        Visit visit = visits.get(quote.visit);
        if (visit == null || !visit.open) return Optional.empty();
        Host host = hosts.get(visit.market);
        Trader trader = visit.traders.get(quote.trader);
        // Any reservation, cancellation, close, resume or new visit since the quote was issued
        // changes the host revision and refuses the quote.
        if (host.revision != quote.revision || host.revision == Long.MAX_VALUE || trader == null
                || !state.marketTravel().mayTrade(visit.market, quote.trader, now)) return Optional.empty();
        Stock stock = trader.goods.get(quote.sku);
        Need need = needs.get(trader.home);
        if (stock == null) return Optional.empty();
        long afterBalance;
        int afterItems;
        // BUY needs room, funds, remaining lots and an item count that stays at or below 4096.
        if (quote.side == Side.BUY) {
            if (!room || balance < quote.price || stock.remaining < quote.lots || owned + quote.quantity
                    > 4096) return Optional.empty();
            afterBalance = balance - quote.price;
            afterItems = owned + quote.quantity;
            // Stock is reserved now and only returned by a cancel.
            stock.remaining -= quote.lots;
        } else {
            // SELL repeats the quote checks against current values and also requires the need
            // revision the quote was priced against, so any change to the need in between refuses
            // it.
            if (owned < quote.quantity || balance > Long.MAX_VALUE - quote.price
                    || trader.budget < quote.price || need == null || need.sourceOwner != null && !need.sourceVerified
                    || need.revision != quote.needRevision || need.revision == Long.MAX_VALUE
                    || !matches(need, stock.offer.item) || need.accepted.getOrDefault(stock.offer.item, 0)
                    + quote.quantity > 128
                    || stock.bought + quote.lots > stock.offer.demand) return Optional.empty();
            afterBalance = balance + quote.price;
            afterItems = owned - quote.quantity;
            // toIntExact cannot throw here, since the price has just been checked against the int
            // budget.
            trader.budget -= Math.toIntExact(quote.price);
            stock.bought += quote.lots;
            need.accepted.merge(stock.offer.item, quote.quantity, Integer::sum);
            // The need revision bump outdates other SELL quotes for traders from the same home.
            need.revision++;
        }
        Receipt receipt = new Receipt(quote, balance, afterBalance, owned, afterItems);
        receipts.put(quote.id, receipt);
        // The actor is blocked from preparing another trade until this receipt stops blocking.
        pendingActors.put(actor, quote.id);
        // Bumping the host revision outdates all other quotes for this market, so they must be
        // issued again.
        host.revision++;
        state.setDirty();
        return Optional.of(receipt.view());
    }

    /**
     * Settles only receipts without a native plan; native ones go through resolveNative.
     */
    public boolean commit(UUID id, long balance, int owned) {
        Receipt receipt = receipts.get(id);
        return !readOnly() && receipt != null && receipt.nativePlan == null && commitChecked(receipt, balance, owned);
    }
    /**
     * Commits when the observed balance and item count equal the receipt's after values. A receipt
     * already committed returns true again, and a cancelled one never commits.
     */
    private boolean commitChecked(Receipt receipt, long balance, int owned) {
        UUID id = receipt.quote.id;
        if (receipt.phase == Phase.CANCELLED) return false;
        if (receipt.phase == Phase.COMMITTED) return true;
        if (balance != receipt.afterBalance || owned != receipt.afterItems) {
            // Values matching neither side mark CONFLICT; values still equal to the before state
            // leave the phase unchanged, since the transfer has not happened yet.
            if (balance != receipt.beforeBalance || owned != receipt.beforeItems) {
                receipt.phase = Phase.CONFLICT;
                state.setDirty();
            }
            return false;
        }
        receipt.phase = Phase.COMMITTED;
        // Native receipts keep blocking the actor until acknowledgeNative confirms the outcome.
        if (receipt.nativePlan == null) pendingActors.remove(receipt.quote.actor, id);
        state.setDirty();
        return true;
    }

    /**
     * Cancels only receipts without a native plan; native ones go through resolveNative.
     */
    public boolean cancel(UUID id, long balance, int owned) {
        Receipt receipt = receipts.get(id);
        return !readOnly() && receipt != null && receipt.nativePlan == null && cancelChecked(receipt, balance, owned);
    }
    /**
     * Returns the reservation made by prepare, only for unresolved receipts whose observed values
     * are still the before state.
     */
    private boolean cancelChecked(Receipt receipt, long balance, int owned) {
        UUID id = receipt.quote.id;
        if (!unresolved(receipt) || balance != receipt.beforeBalance || owned != receipt.beforeItems) return false;
        Visit visit = visits.get(receipt.quote.visit);
        if (visit == null) return false;
        Host host = hosts.get(visit.market);
        if (host.revision == Long.MAX_VALUE) return false;
        Trader trader = visit.traders.get(receipt.quote.trader);
        Stock stock = trader.goods.get(receipt.quote.sku);
        // BUY gives back the reserved lots to the trader's stock.
        if (receipt.quote.side == Side.BUY) stock.remaining += receipt.quote.lots;
        else {
            Need need = needs.get(trader.home);
            if (need == null || need.revision == Long.MAX_VALUE) return false;
            // Because observeNeedChecked refuses to replace a need while such a receipt blocks
            // reuse, this reverses the amounts on the same Need record that prepare added them to.
            trader.budget += Math.toIntExact(receipt.quote.price);
            stock.bought -= receipt.quote.lots;
            need.accepted.merge(stock.offer.item, -receipt.quote.quantity, Integer::sum);
            // As in prepare, the need revision bump outdates SELL quotes priced before the cancel.
            need.revision++;
        }
        receipt.phase = Phase.CANCELLED;
        if (receipt.nativePlan == null) pendingActors.remove(receipt.quote.actor, id);
        // The host revision bump outdates quotes priced before the stock or budget changed back.
        host.revision++;
        state.setDirty();
        return true;
    }

    /**
     * Empty when the quote's visit is no longer present.
     */
    private Optional<Trader> trader(Quote quote) {
        return Optional.ofNullable(visits.get(quote.visit)).map(v -> v.traders.get(quote.trader));
    }
    /**
     * RESERVED and CONFLICT receipts still hold their reservation and may settle either way.
     */
    private static boolean unresolved(Receipt r) {return r.phase == Phase.RESERVED || r.phase == Phase.CONFLICT;}
    /**
     * A receipt blocks reuse while unresolved, and a native one also until it is acknowledged.
     */
    private static boolean blocksReuse(Receipt r) {return unresolved(r) || r.nativePlan != null && !r.nativeAck;}
    /**
     * Resolves the item through the registry and lets the need's type decide whether it is
     * accepted.
     */
    private static boolean matches(Need need, Identifier item) {
        return need.type.matches(BuiltInRegistries.ITEM.getValue(item));
    }
    /**
     * Records a per-unit price for stocked goods, priced from their sell base with fixed
     * arguments, and keeps the lower per-unit price per item. Goods with no stock add nothing.
     */
    private void rememberFloor(Goods goods) {
        if (goods.stock == 0) return;
        MarketPricePolicy.Source source = new MarketPricePolicy.Source(
                MarketPricePolicy.sell(goods.sell, -15, 15), goods.lot);
        MarketPricePolicy.Source previous = priceFloors.get(goods.item);
        // Cross-multiplication compares per-unit prices: new 10 per 4 against previous 30 per 16
        // gives 10 * 16 = 160, not below 30 * 4 = 120, so the previous floor stays.
        if (previous == null || source.price() * previous.quantity() < previous.price() * source.quantity()) {
            priceFloors.put(goods.item, source);
        }
    }

    /**
     * Rebuilds the ledger from a saved compound, rejecting everything unless schema 1 is stored as
     * an int. Any invalid row sets opaque, after which toNbt returns the saved payload unchanged.
     */
    void load(Tag payload) {
        if (payload == null) return;
        retained = payload.copy();
        if (!(payload instanceof CompoundTag root) || !(root.get("schema") instanceof IntTag)
                || root.getIntOr("schema", -1) != 1) {opaque = true; return;}
        // UUID.fromString, Enum.valueOf and the Goods constructor all throw
        // IllegalArgumentException, so malformed ids, names and offers end in the same opaque path
        // as the explicit checks.
        try {
            // Each host row needs a known village not seen before, a visit with one to five
            // traders, and one to eight goods per trader.
            for (CompoundTag tag : rows(root, "hosts", MAX_HOSTS)) {
                Host host = new Host(uuid(tag, "market"));
                if (state.village(host.market).isEmpty() || hosts.containsKey(host.market)) throw bad();
                host.retained = tag.copy();
                host.revision = number(tag, "revision", 0, Long.MAX_VALUE);
                host.elapsed = number(tag, "elapsed", 0, 6000L);
                // A host row without a visit is rejected, so every loaded host has one.
                CompoundTag v = tag.getCompound("visit").orElseThrow(KingdomMarketLedger::bad);
                Visit visit = new Visit(uuid(v, "id"), host.market);
                visit.retained = v.copy();
                visit.open = bool(v, "open");
                for (CompoundTag t : rows(v, "traders", 5)) {
                    Trader trader = new Trader(uuid(t, "person"), uuid(t, "home"));
                    trader.retained = t.copy();
                    // Budgets are saved between 0 and 16, the starting budget of a trader.
                    trader.budget = integer(t, "budget", 0, 16);
                    // The same trader checks as start: a known home, a market trader of that home,
                    // and no duplicates within the visit.
                    if (state.village(trader.home).isEmpty() || state.people().person(trader.person)
                            .filter(p -> p.role() == KingdomPersonRegistry.Role.MARKET_TRADER && p.village().equals(trader.home))
                            .isEmpty() || visit.traders.containsKey(trader.person)) throw bad();
                    for (CompoundTag g : rows(t, "goods", 8)) {
                        Goods goods = new Goods(g.getStringOr("sku", ""), item(g, "item"), integer(g, "lot", 1, 64),
                                integer(g, "initialStock", 0, 128),
                                integer(g, "demand", 0, 128),
                                number(g, "sell", 1, 1_000_000_000L), number(g, "buy", 0, 1_000_000_000L));
                        Stock stock = new Stock(goods);
                        stock.retained = g.copy();
                        // Remaining lots cannot exceed the initial stock, and bought lots cannot
                        // exceed the demand.
                        stock.remaining = integer(g, "remaining", 0, goods.stock);
                        stock.bought = integer(g, "bought", 0, goods.demand);
                        if (trader.goods.putIfAbsent(goods.sku, stock) != null) throw bad();
                    }
                    if (trader.goods.isEmpty()) throw bad();
                    visit.traders.put(trader.person, trader);
                }
                // Visit ids must be unique across all markets.
                if (visit.traders.isEmpty() || visits.putIfAbsent(visit.id, visit) != null) throw bad();
                host.visit = visit;
                hosts.put(host.market, host);
            }
            // Need rows need a known home village not seen before; the optional source binding
            // must match the need's village type.
            for (CompoundTag tag : rows(root, "needs", MAX_HOSTS)) {
                Need need = new Need(uuid(tag, "home"), VillageNeed.valueOf(tag.getStringOr("type", "")),
                        number(tag, "cycle", 0, 1_000_000L));
                need.retained = tag.copy();
                need.revision = number(tag, "revision", 0, Long.MAX_VALUE);
                if (state.village(need.home).isEmpty() || needs.containsKey(need.home)) throw bad();
                if (tag.contains("source")) {
                    if (!(tag.get("source") instanceof CompoundTag source)
                            || integer(source, "schema", 1, 1) != 1) throw bad();
                    need.sourceOwner = uuid(source, "owner");
                    need.sourceIndex = integer(source, "index", 0, 1023);
                    need.sourceRevision = integer(source, "revision", 0, Integer.MAX_VALUE);
                    need.sourceType = de.raldaro.shrine.VillageBondType.valueOf(source.getStringOr("type", ""));
                    if (need.sourceType != need.type.villageType()) throw bad();
                }
                // Up to 32 accepted items per need, each between 0 and 128 and listed once; their
                // rows are kept for rewriting.
                for (CompoundTag amount : rows(tag, "accepted", 32)) {
                    Identifier item = item(amount, "item");
                    if (need.accepted.putIfAbsent(item, integer(amount, "amount", 0,
                            128)) != null) throw bad();
                    need.acceptedPayloads.put(item, amount.copy());
                }
                needs.put(need.home, need);
            }
            // Up to 256 floors, each item once.
            for (CompoundTag tag : rows(root, "floors", 256)) {
                Identifier item = item(tag, "item");
                MarketPricePolicy.Source source = new MarketPricePolicy.Source(number(tag, "price", 0, 1_000_000_000L),
                        integer(tag, "quantity", 1, 4096));
                if (priceFloors.putIfAbsent(item, source) != null) throw bad();
                floorPayloads.put(item, tag.copy());
            }
            // Each receipt is checked on its own before the totals are compared: the field ranges,
            // the quantity against lots times lot size, and the balance and item arithmetic for
            // its side.
            for (CompoundTag tag : rows(root, "receipts", MAX_RECEIPTS)) {
                Quote q = new Quote(uuid(tag, "id"), uuid(tag, "actor"), uuid(tag, "visit"), uuid(tag, "trader"),
                        tag.getStringOr("sku", ""), Side.valueOf(tag.getStringOr("side", "")),
                        integer(tag, "lots", 1, 128),
                        integer(tag, "quantity", 1, 128),
                        number(tag, "price", 1, 128_000_000_000L),
                        number(tag, "revision", 0, Long.MAX_VALUE), number(tag, "needRevision", 0, Long.MAX_VALUE),
                        number(tag, "expires", 0, Long.MAX_VALUE));
                Receipt receipt = new Receipt(q, number(tag, "beforeBalance", 0, Long.MAX_VALUE),
                        number(tag, "afterBalance", 0, Long.MAX_VALUE), integer(tag, "beforeItems", 0,
                        4096),
                        integer(tag, "afterItems", 0, 4096));
                receipt.retained = tag.copy();
                // An unknown phase name throws IllegalArgumentException and makes the ledger
                // opaque like any other invalid row.
                receipt.phase = Phase.valueOf(tag.getStringOr("phase", ""));
                // A saved native plan must have schema 1, the receipt's quantity and side, 36
                // compound slots before and after, a commodity compound, and 36 limits between 0
                // and 64.
                if (tag.contains("nativePlan")) {
                    if (!(tag.get("nativePlan") instanceof CompoundTag plan) || !(plan.get("schema") instanceof IntTag)
                            || plan.getIntOr("schema", -1) != 1 || !(plan.get("quantity") instanceof IntTag)
                            || plan.getIntOr("quantity", -1) != q.quantity
                            || !plan.getStringOr("side", "").equals(q.side.name())) throw bad();
                    for (String key : List.of("before", "after")) {
                        if (!(plan.get(key) instanceof ListTag slots) || slots.size() != 36) throw bad();
                        for (Tag slot : slots) if (!(slot instanceof CompoundTag)) throw bad();
                    }
                    if (!(plan.get("commodity") instanceof CompoundTag)
                            || !(plan.get("limits") instanceof ListTag limits) || limits.size() != 36) throw bad();
                    for (Tag limit : limits) if (!(limit instanceof IntTag value) || value.intValue() < 0 || value.intValue() > 64) throw bad();
                    receipt.nativePlan = plan.copy();
                    receipt.nativeAck = bool(tag, "nativeAck");
                    // Only a settled receipt can be acknowledged; a nativeAck flag without a plan
                    // is invalid too.
                    if (receipt.nativeAck && unresolved(receipt)) throw bad();
                } else if (tag.contains("nativeAck")) throw bad();
                // Every receipt must point at a trader in a loaded visit.
                Trader trader = trader(q).orElseThrow(KingdomMarketLedger::bad);
                Stock stock = trader.goods.get(q.sku);
                // Receipt ids must be unique, and each actor may own at most one blocking receipt,
                // which rebuilds pendingActors.
                if (stock == null || q.lots * stock.offer.lot != q.quantity
                        || q.side == Side.BUY && (receipt.beforeBalance < q.price
                        || receipt.afterBalance != receipt.beforeBalance - q.price
                        || receipt.afterItems != receipt.beforeItems + q.quantity)
                        || q.side == Side.SELL && (receipt.beforeBalance > Long.MAX_VALUE - q.price
                        || receipt.afterBalance != receipt.beforeBalance + q.price
                        || receipt.afterItems != receipt.beforeItems - q.quantity)
                        || receipts.putIfAbsent(q.id, receipt) != null
                        || blocksReuse(receipt) && pendingActors.putIfAbsent(q.actor, q.id) != null) throw bad();
                // An unresolved BUY must still have its lots held out of stock; an unresolved SELL
                // must still be counted in bought lots, spent budget (budget + price at most 16)
                // and the need's accepted amount.
                if (unresolved(receipt)) {
                    if (q.side == Side.BUY && stock.remaining + q.lots > stock.offer.stock) throw bad();
                    Need need = needs.get(trader.home);
                    if (q.side == Side.SELL && (stock.bought < q.lots
                            || trader.budget > 16L - q.price || need == null
                            || need.accepted.getOrDefault(stock.offer.item, 0) < q.quantity)) throw bad();
                }
            }
            // the non-cancelled receipts must account exactly for each stock's sales, purchases and spent budget
            IdentityHashMap<Stock, long[]> totals = new IdentityHashMap<>();
            // Totals are keyed by object identity, so each Stock and each Trader is counted on its
            // own.
            IdentityHashMap<Trader, Long> spent = new IdentityHashMap<>();
            // COMMITTED and CONFLICT receipts count, since both still hold their effect on the
            // counters.
            for (Receipt receipt : receipts.values()) {
                if (receipt.phase == Phase.CANCELLED) continue;
                Trader t = trader(receipt.quote).orElseThrow(KingdomMarketLedger::bad);
                Stock stock = t.goods.get(receipt.quote.sku);
                long[] amounts = totals.computeIfAbsent(stock, ignored -> new long[2]);
                if (receipt.quote.side == Side.BUY) amounts[0] += receipt.quote.lots;
                else {
                    amounts[1] += receipt.quote.lots;
                    spent.merge(t, receipt.quote.price, Long::sum);
                }
            }
            // Example: a stock with initial 8 and remaining 5 needs exactly 3 lots of live BUY
            // receipts, and a trader with budget 10 needs live SELL receipts priced 6 in total.
            for (Host host : hosts.values()) for (Trader t : host.visit.traders.values()) {
                for (Stock stock : t.goods.values()) {
                    long[] amounts = totals.getOrDefault(stock, new long[2]);
                    if (amounts[0] != stock.offer.stock - stock.remaining || amounts[1] != stock.bought) throw bad();
                }
                if (spent.getOrDefault(t, 0L) != 16 - t.budget) throw bad();
            }
            // Floors are recomputed from the loaded offers on top of the saved ones, since start
            // also records them.
            for (Host host : hosts.values()) {
                for (Trader trader : host.visit.traders.values()) for (Stock stock : trader.goods.values()) rememberFloor(stock.offer);
            }
        } catch (IllegalArgumentException bad) {opaque = true;}
    }

    /**
     * Writes the ledger as a schema 1 compound. Every row starts from its retained copy, so
     * unknown keys survive, and maps are sorted by key so the same state yields the same output.
     */
    Tag toNbt() {
        if (readOnly()) return retained.copy();
        // Top-level keys this class does not write are kept from the last loaded payload.
        CompoundTag root = retained instanceof CompoundTag tag ? tag.copy() : new CompoundTag();
        root.putInt("schema", 1);
        ListTag hostRows = new ListTag();
        // Hosts are sorted by market id; traders and goods keep their insertion order.
        hosts.values().stream().sorted(Comparator.comparing(h -> h.market)).forEach(host -> {
            CompoundTag h = host.retained.copy();
            h.putString("market", host.market.toString());
            h.putLong("revision", host.revision);
            h.putLong("elapsed", host.elapsed);
            CompoundTag v = host.visit.retained.copy();
            v.putString("id", host.visit.id.toString());
            v.putBoolean("open", host.visit.open);
            ListTag traders = new ListTag();
            for (Trader trader : host.visit.traders.values()) {
                CompoundTag t = trader.retained.copy();
                t.putString("person", trader.person.toString());
                t.putString("home", trader.home.toString());
                t.putInt("budget", trader.budget);
                ListTag goods = new ListTag();
                for (Stock stock : trader.goods.values()) {
                    CompoundTag g = stock.retained.copy();
                    Goods offer = stock.offer;
                    g.putString("sku", offer.sku);
                    g.putString("item", offer.item.toString());
                    g.putInt("lot", offer.lot);
                    g.putInt("initialStock", offer.stock);
                    g.putInt("demand", offer.demand);
                    g.putLong("sell", offer.sell);
                    g.putLong("buy", offer.buy);
                    g.putInt("remaining", stock.remaining);
                    g.putInt("bought", stock.bought);
                    goods.add(g);
                }
                t.put("goods", goods);
                traders.add(t);
            }
            v.put("traders", traders);
            h.put("visit", v);
            hostRows.add(h);
        });
        root.put("hosts", hostRows);
        ListTag needRows = new ListTag();
        needs.values().stream().sorted(Comparator.comparing(n -> n.home)).forEach(need -> {
            CompoundTag n = need.retained.copy();
            n.putString("home", need.home.toString());
            n.putString("type", need.type.name());
            n.putLong("cycle", need.cycle);
            n.putLong("revision", need.revision);
            ListTag amounts = new ListTag();
            // Accepted items are sorted by identifier, and their saved rows are used as bases
            // where present.
            need.accepted.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
                CompoundTag a = need.acceptedPayloads.getOrDefault(entry.getKey(), new CompoundTag()).copy();
                a.putString("item", entry.getKey().toString());
                a.putInt("amount", entry.getValue());
                amounts.add(a);
            });
            // A retained source row is reused as base; sourceVerified is not written, so loaded
            // bindings start unverified.
            if (need.sourceOwner != null) {
                CompoundTag source = n.getCompound("source").map(CompoundTag::copy).orElseGet(CompoundTag::new);
                source.putInt("schema", 1);
                source.putString("owner", need.sourceOwner.toString());
                source.putInt("index", need.sourceIndex);
                source.putInt("revision", need.sourceRevision);
                source.putString("type", need.sourceType.name());
                n.put("source", source);
            }
            n.put("accepted", amounts);
            needRows.add(n);
        });
        root.put("needs", needRows);
        ListTag floors = new ListTag();
        // Floors are sorted by item and reuse saved rows where present.
        priceFloors.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry -> {
            CompoundTag f = floorPayloads.getOrDefault(entry.getKey(), new CompoundTag()).copy();
            f.putString("item", entry.getKey().toString());
            f.putLong("price", entry.getValue().price());
            f.putInt("quantity", entry.getValue().quantity());
            floors.add(f);
        });
        root.put("floors", floors);
        ListTag receiptRows = new ListTag();
        // Receipts keep their insertion order.
        for (Receipt receipt : receipts.values()) {
            CompoundTag r = receipt.retained.copy();
            Quote q = receipt.quote;
            r.putString("id", q.id.toString());
            r.putString("actor", q.actor.toString());
            r.putString("visit", q.visit.toString());
            r.putString("trader", q.trader.toString());
            r.putString("sku", q.sku);
            r.putString("side", q.side.name());
            r.putInt("lots", q.lots);
            r.putInt("quantity", q.quantity);
            r.putLong("price", q.price);
            r.putLong("revision", q.revision);
            r.putLong("needRevision", q.needRevision);
            r.putLong("expires", q.expires);
            r.putLong("beforeBalance", receipt.beforeBalance);
            r.putLong("afterBalance", receipt.afterBalance);
            r.putInt("beforeItems", receipt.beforeItems);
            r.putInt("afterItems", receipt.afterItems);
            r.putString("phase", receipt.phase.name());
            if (receipt.nativePlan != null) {
                r.put("nativePlan", receipt.nativePlan.copy());
                r.putBoolean("nativeAck", receipt.nativeAck);
            }
            receiptRows.add(r);
        }
        root.put("receipts", receiptRows);
        return root;
    }

    /**
     * Requires the key to hold a list of compounds no longer than the cap; a missing key is
     * rejected, so every section must be present even when empty.
     */
    private static List<CompoundTag> rows(CompoundTag parent, String key, int cap) {
        if (!(parent.get(key) instanceof ListTag list) || list.size() > cap) throw bad();
        java.util.ArrayList<CompoundTag> result = new java.util.ArrayList<>();
        for (Tag value : list) if (value instanceof CompoundTag row) result.add(row); else throw bad();
        return result;
    }
    /**
     * Every load rejection uses this exception type so the single catch in load handles it.
     */
    private static IllegalArgumentException bad() {return new IllegalArgumentException("Invalid saved market");}
    /**
     * An empty or malformed string makes UUID.fromString throw, and the NONE id is refused as
     * well.
     */
    private static UUID uuid(CompoundTag tag, String key) {
        UUID value = UUID.fromString(tag.getStringOr(key, ""));
        if (value.equals(BuildingSessionPolicy.NONE)) throw bad();
        return value;
    }
    /**
     * Only identifiers in the minecraft namespace are accepted.
     */
    private static Identifier item(CompoundTag tag, String key) {
        Identifier value = Identifier.tryParse(tag.getStringOr(key, ""));
        if (value == null || !value.getNamespace().equals("minecraft")) throw bad();
        return value;
    }
    /**
     * The tag must be a LongTag, so an int stored under a long key is rejected; the bounds are
     * inclusive.
     */
    private static long number(CompoundTag tag, String key, long min, long max) {
        if (!(tag.get(key) instanceof LongTag)) throw bad();
        long value = tag.getLongOr(key, min - 1);
        if (value < min || value > max) throw bad();
        return value;
    }
    /**
     * The tag must be an IntTag; the bounds are inclusive.
     */
    private static int integer(CompoundTag tag, String key, int min, int max) {
        if (!(tag.get(key) instanceof IntTag)) throw bad();
        int value = tag.getIntOr(key, min - 1);
        if (value < min || value > max) throw bad();
        return value;
    }
    /**
     * Only byte values 0 and 1 are accepted.
     */
    private static boolean bool(CompoundTag tag, String key) {
        if (!(tag.get(key) instanceof ByteTag b) || b.byteValue() != 0 && b.byteValue() != 1) throw bad();
        return b.byteValue() == 1;
    }
    /**
     * revision rises on each change that outdates quotes; elapsed is capped loaded time since the
     * visit began; last is the previous observed tick, with -1 meaning no baseline.
     */
    private static final class Host {
        final UUID market; long revision; long elapsed; long last = -1L; Visit visit; CompoundTag retained = new CompoundTag();
        Host(UUID market) {this.market = market;}
    }
    /**
     * open starts true, and its view reports the host's current revision.
     */
    private static final class Visit {
        final UUID id, market; boolean open = true; final Map<UUID, Trader> traders = new LinkedHashMap<>(); CompoundTag retained = new CompoundTag();
        Visit(UUID id, UUID market) {this.id = id; this.market = market;}
        VisitView view(Host host) {
            return new VisitView(id, market, host.revision, open, traders.values().stream()
                    .map(t -> new TraderView(t.person, t.home, t.budget,
                            t.goods.values().stream().map(s -> new GoodsView(s.offer, s.remaining, s.bought)).toList()))
                    .toList());
        }
    }
    /**
     * Each trader starts with a budget of 16 that SELL reservations draw down; goods keep
     * insertion order by SKU.
     */
    private static final class Trader {
        final UUID person, home; int budget = 16; final Map<String, Stock> goods = new LinkedHashMap<>(); CompoundTag retained = new CompoundTag();
        Trader(UUID person, UUID home) {this.person = person; this.home = home;}
    }
    /**
     * remaining starts at the offer's initial stock and falls with BUY reservations; bought rises
     * with SELL reservations.
     */
    private static final class Stock {
        final Goods offer; int remaining; int bought; CompoundTag retained = new CompoundTag();
        Stock(Goods offer) {this.offer = offer; this.remaining = offer.stock;}
    }
    /**
     * type and cycle are fixed per record, and a new cycle creates a new record. revision rises
     * with each SELL reservation, cancellation and replacement. The source fields record the home
     * binding, and sourceVerified is kept in memory only.
     */
    private static final class Need {
        final UUID home; final VillageNeed type; final long cycle; long revision;
        UUID sourceOwner; int sourceIndex; int sourceRevision; de.raldaro.shrine.VillageBondType sourceType;
        boolean sourceVerified;
        final Map<Identifier, Integer> accepted = new HashMap<>(); final Map<Identifier, CompoundTag> acceptedPayloads = new HashMap<>(); CompoundTag retained = new CompoundTag();
        Need(UUID home, VillageNeed type, long cycle) {this.home = home; this.type = type; this.cycle = cycle;}
    }
    /**
     * Before and after values are fixed at prepare and compared with observed values at
     * settlement; nativePlan and nativeAck are set only for native trades.
     */
    private static final class Receipt {
        final Quote quote; final long beforeBalance, afterBalance; final int beforeItems, afterItems; Phase phase = Phase.RESERVED;
        CompoundTag retained = new CompoundTag(); CompoundTag nativePlan; boolean nativeAck;
        Receipt(Quote q, long before, long after, int beforeItems, int afterItems) {quote = q; beforeBalance = before; afterBalance = after; this.beforeItems = beforeItems; this.afterItems = afterItems;}
        ReceiptView view() {return new ReceiptView(quote.id, quote, beforeBalance, afterBalance, beforeItems, afterItems, phase);}
    }
}

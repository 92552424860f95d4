/*
 * Keeps, per home village, the planned market day: its day number, official market anchor, ledger
 * visit id and a villager-to-slot map. observe runs the daily cycle: it feeds the market ledger
 * and travel planner, then resumes today's plan, closes the market, or picks traders, starts a
 * visit, books their travel and records a new day. place, hasCurrentSlot and mayDismiss check that
 * record against the live visit, anchor and usable places, so a stale day yields nothing. load and
 * toNbt round-trip the plan while keeping unknown NBT keys.
 */
package de.raldaro.kingdom;

import de.raldaro.caravan.KingdomRouteConnections;
import de.raldaro.util.QuestCalendar;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;

public final class KingdomMarketDayPlan {
	private final LivingKingdomsState state;
	private final Map<UUID, Day> days = new HashMap<>();
	/**
	 * Raw tag from the last load; toNbt returns it verbatim while opaque, and otherwise builds on
	 * it so unrecognised top-level keys survive a save.
	 */
	private Tag retained = new CompoundTag();
	/**
	 * Set when the saved payload fails validation; it makes readOnly true, so the plan is neither
	 * read nor changed afterwards.
	 */
	private boolean opaque;

	KingdomMarketDayPlan(LivingKingdomsState state) { this.state = state; }
	public boolean readOnly() { return opaque || state.readOnly() || state.markets().readOnly() || state.marketPlaces().readOnly() || state.marketHomes().readOnly() || state.marketTravel().readOnly(); }

	/**
	 * Compares day numbers, so any clock inside the planned day matches; the clock>=0 test runs
	 * before the division.
	 */
	boolean plannedToday(UUID home, long clock) { Day day=days.get(home); return clock>=0&&day!=null&&day.date==clock/QuestCalendar.DAY_TICKS; }
	/**
	 * Scans every home, so a slot at any market on this date or a later one counts.
	 */
	boolean booked(UUID villager, long date) { return days.values().stream().anyMatch(day->day.date>=date&&day.slots.containsKey(villager)); }
	/**
	 * A slot counts only while the ledger visit, the official market anchor and a usable place
	 * with that slot index all still match the stored day.
	 */
	boolean hasCurrentSlot(UUID home, UUID villager, long now) { Day day=days.get(home); if(readOnly()||day==null||state.markets().visit(home).filter(v->v.id().equals(day.visit)).isEmpty()) return false; return state.anchors().official(home, BuildingScanner.Role.MARKET).filter(a->a.id().equals(day.anchor)).isPresent()&&state.marketPlaces().usable(day.anchor, now).stream().anyMatch(p->Objects.equals(day.slots.get(villager), p.slot())); }
	public Optional<KingdomMarketPlaces.Place> place(UUID home, UUID villager, long now) { return place(home, villager, now, false); }
	Optional<KingdomMarketPlaces.Place> appearancePlace(UUID origin, UUID traveler, long now) { return place(origin, traveler, now, true); }

	/**
	 * With travelEvening, a closed visit still yields a place for a villager allowed an evening
	 * stay, and mayTrade is skipped. The villager must currently belong to home: their visit
	 * target when set, else their village.
	 */
	private Optional<KingdomMarketPlaces.Place> place(UUID home, UUID villager, long now, boolean travelEvening) { Day day=days.get(home); KingdomMarketLedger.VisitView visit=state.markets().visit(home).orElse(null); boolean eveningAllowed=travelEvening&&state.marketTravel().evening(home,villager); if(readOnly()||day==null||visit==null||(!visit.open()&&!eveningAllowed)||!visit.id().equals(day.visit)) return Optional.empty(); KingdomPersonRegistry.View person=state.people().person(villager).orElse(null); if(person==null||!(person.visit()==null?person.village():person.visit()).equals(home)||!hasCurrentSlot(home,villager,now)||!(eveningAllowed||state.marketTravel().mayTrade(home,villager,now))) return Optional.empty(); Integer slot=day.slots.get(villager); if(slot==null) return Optional.empty(); return state.marketPlaces().usable(day.anchor, now).stream().filter(place->place.slot()==slot).findFirst(); }
	/**
	 * Dismissal is allowed when the market anchor is known detached, or from tick 12,000 of the
	 * day unless an evening stay applies; floorMod keeps that tick non-negative. Otherwise the
	 * anchor must be usable or paused and the villager must have no appearance place.
	 */
	boolean mayDismiss(UUID home, UUID villager, long clocked, long now) { if(state.anchors().knownDetached(home,BuildingScanner.Role.MARKET)) return true; if(Math.floorMod(clocked,QuestCalendar.DAY_TICKS)>=12_000&&!state.marketTravel().evening(home,villager)) return true; Optional<KingdomAnchorRegistry.AnchorView> anchor=state.anchors().official(home,BuildingScanner.Role.MARKET); return anchor.isPresent()&&(state.anchors().mayContinue(anchor.get().id(),now)||anchor.get().phase()==BuildingOperation.Phase.PAUSED)&&appearancePlace(home,villager,now).isEmpty(); }

	public Optional<KingdomMarketLedger.VisitView> observe(UUID home, long clocked, long now, int capacity, List<KingdomMarketLedger.TraderPlan> candidates, boolean loaded) { return observe(home, clocked, now, capacity, candidates, loaded, List.of()); }
	Optional<KingdomMarketLedger.VisitView> observe(UUID home, long clocked, long now, int capacity, List<KingdomMarketLedger.TraderPlan> candidates, boolean loaded, List<KingdomRouteConnections.Connection> routes) {
		// Capacity and candidates are capped at five, the same bound load places on slots per day.
		if(readOnly()||clocked<0||now<0||capacity<1||capacity>5||candidates==null||candidates.size()>5||candidates.stream().anyMatch(java.util.Objects::isNull)||state.village(home).isEmpty()) return Optional.empty();
		KingdomMarketLedger markets=state.markets(); markets.observe(home, now, loaded); state.marketTravel().observe(home, clocked, now, loaded, routes); long date=clocked/QuestCalendar.DAY_TICKS; long tick=Math.floorMod(clocked,QuestCalendar.DAY_TICKS); KingdomAnchorRegistry.AnchorView anchor=state.anchors().official(home,BuildingScanner.Role.MARKET).orElse(null); Day planned=days.get(home);
		// Markets only run while loaded, during the day window, at a usable official market anchor.
		if(!loaded||tick<1_000||tick>=12_000||anchor==null||!state.anchors().mayContinue(anchor.id(), now)||(planned!=null&&date<planned.date)) { markets.close(home); return Optional.empty(); }
		List<KingdomMarketPlaces.Place> spaces=state.marketPlaces().usable(anchor.id(), now); KingdomMarketLedger.VisitView current=markets.visit(home).orElse(null);
		if(spaces.isEmpty()) { markets.close(home); return Optional.empty(); }
		// Today's plan is never replaced: a mismatched ledger visit opens nothing, no usable
		// planned slot closes the market, and a closed matching visit is resumed.
		if(planned!=null&&date==planned.date) { if(current==null||!current.id().equals(planned.visit)) return Optional.empty(); boolean valid=spaces.stream().anyMatch(place->planned.slots.containsValue(place.slot())); if(!valid) { markets.close(home); return Optional.empty(); } if(!current.open()) markets.resume(home); return markets.visit(home).filter(KingdomMarketLedger.VisitView::open); }
		// Only reached with no plan or one from an earlier day, so a leftover visit is closed
		// first.
		if(current!=null) markets.close(home);
		// No new day is planned while any journey for this home is away from the HOME phase.
		if(state.marketTravel().at(home).stream().anyMatch(journey->journey.phase()!=KingdomMarketTravel.Phase.HOME)) return Optional.empty();
		// Keeps candidates in list order that the travel planner accepts, up to the smaller of
		// capacity and usable places; capacity 3, 2 places and 4 accepted candidates select the
		// first 2.
		List<KingdomMarketLedger.TraderPlan> selected=candidates.stream().filter(candidate->state.marketTravel().mayPlan(home,candidate,date,routes)).limit(Math.min(capacity,spaces.size())).toList();
		// The 16,384 cap only blocks homes without an entry; a home with an older day is replanned
		// because put replaces it.
		if(selected.isEmpty()||(days.size()>=16_384&&planned==null)) return Optional.empty();
		Optional<KingdomMarketLedger.VisitView> accepted=markets.start(home, selected, now); if(accepted.isEmpty()) return Optional.empty();
		state.marketTravel().book(home, accepted.get().id(), date, selected, routes);
		// The i-th selected trader gets the i-th usable place's slot, which exists because
		// selection was limited to spaces.size().
		Day day=new Day(date,anchor.id(),accepted.get().id()); for(int i=0;i<selected.size();i++) day.slots.put(selected.get(i).person(),spaces.get(i).slot()); days.put(home,day); state.setDirty(); return accepted;
	}
	/**
	 * A row is kept only if its visit, official anchor and trader list still match; each slot must
	 * be in 0..4, unique, for a distinct person among the visit's traders, and the slot count must
	 * equal the trader count. UUID.fromString on a missing id and orElseThrow on a missing visit
	 * both throw into the catch.
	 */
	void load(Tag tag) {
		if(tag==null) return; retained=tag.copy(); if(!(tag instanceof CompoundTag root)||!(root.get("schema") instanceof IntTag)||root.getIntOr("schema",0)!=1||!(root.get("days") instanceof ListTag list)||list.size()>16_384) { opaque=true; return; }
		// Any malformed row leaves the whole payload opaque so it is written back unchanged.
		try { for(Tag raw:list) { if(!(raw instanceof CompoundTag item)||!(item.get("date") instanceof LongTag)||!(item.get("slots") instanceof ListTag slots)||slots.isEmpty()||slots.size()>5) throw new IllegalArgumentException(); UUID home=UUID.fromString(item.getStringOr("host","")); UUID anchor=UUID.fromString(item.getStringOr("anchor","")); UUID visitId=UUID.fromString(item.getStringOr("visit","")); long date=item.getLongOr("date",-1); KingdomMarketLedger.VisitView visit=state.markets().visit(home).orElseThrow(); if(date<0||!visit.id().equals(visitId)||state.anchors().official(home,BuildingScanner.Role.MARKET).filter(value->value.id().equals(anchor)).isEmpty()||days.containsKey(home)) throw new IllegalArgumentException(); Day day=new Day(date,anchor,visitId); day.retained=item.copy(); HashSet<Integer> indices=new HashSet<>(); for(Tag slotValue:slots) { if(!(slotValue instanceof CompoundTag slotTag)||!(slotTag.get("slot") instanceof IntTag)) throw new IllegalArgumentException(); int slot=slotTag.getIntOr("slot",-1); UUID person=UUID.fromString(slotTag.getStringOr("person","")); if(slot<0||slot>=5||!indices.add(slot)||day.slots.putIfAbsent(person,slot)!=null||visit.traders().stream().noneMatch(trader->trader.person().equals(person))) throw new IllegalArgumentException(); day.payloads.put(person,slotTag.copy()); } if(day.slots.size()!=visit.traders().size()) throw new IllegalArgumentException(); days.put(home,day); } } catch(RuntimeException ignored) { days.clear(); opaque=true; }
	}
	/**
	 * Rows are sorted by home and slots by person so output order is stable; each starts from its
	 * loaded tag before the known fields are overwritten.
	 */
	Tag toNbt() { if(opaque) return retained.copy(); CompoundTag root=retained instanceof CompoundTag tag?tag.copy():new CompoundTag(); root.putInt("schema",1); ListTag list=new ListTag(); days.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(entry->{ Day day=entry.getValue(); CompoundTag output=day.retained.copy(); output.putString("host",entry.getKey().toString()); output.putLong("date",day.date); output.putString("anchor",day.anchor.toString()); output.putString("visit",day.visit.toString()); ListTag slots=new ListTag(); day.slots.entrySet().stream().sorted(Map.Entry.comparingByKey()).forEach(slot->{ CompoundTag tag=day.payloads.getOrDefault(slot.getKey(),new CompoundTag()).copy(); tag.putString("person",slot.getKey().toString()); tag.putInt("slot",slot.getValue()); slots.add(tag); }); output.put("slots",slots); list.add(output); }); root.put("days",list); return root; }
	/**
	 * slots keeps insertion order, which is the selection order from observe or the saved order
	 * from load.
	 */
	private static final class Day { final long date; final UUID anchor; final UUID visit; CompoundTag retained=new CompoundTag(); final Map<UUID,Integer> slots=new LinkedHashMap<>(); final Map<UUID,CompoundTag> payloads=new HashMap<>(); Day(long date, UUID anchor, UUID visit) { this.date=date; this.anchor=anchor; this.visit=visit; } }
}

/*
 * Stores a fixed binding from a home village to the owner, village index and bond type used to
 * locate its market demand, and saves it to NBT. bind accepts one profile per home; later calls
 * succeed only for an identical profile. Loading validates every row and, on any failure, freezes
 * the store and writes the original tag back unchanged.
 */
package de.raldaro.kingdom;

import de.raldaro.shrine.VillageBondType;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

public final class KingdomMarketHomes {
	public record Profile(UUID home, UUID owner, int index, VillageBondType type) {}
	private final LivingKingdomsState state; private final Map<UUID,Profile> profiles=new HashMap<>(); private final Map<UUID,CompoundTag> payloads=new HashMap<>(); private Tag retained=new CompoundTag(); private boolean opaque;
	KingdomMarketHomes(LivingKingdomsState state) { this.state=state; }
	public boolean readOnly() { return opaque||state.readOnly(); }
	public Optional<Profile> profile(UUID home) { return readOnly() ? Optional.empty() : Optional.ofNullable(profiles.get(home)); }
	/**
	 * A repeat of the same binding returns true without marking dirty; a different profile for a
	 * bound home, or a new home once 16,384 are stored, is refused.
	 */
	boolean bind(Profile profile) { if(readOnly()||!valid(profile)||state.village(profile.home).isEmpty()) return false; Profile old=profiles.get(profile.home); if(old!=null) return old.equals(profile); if(profiles.size()>=16_384) return false; profiles.put(profile.home,profile); state.setDirty(); return true; }
	/**
	 * Indices run 0..1023, and neither id may be BuildingSessionPolicy.NONE.
	 */
	private static boolean valid(Profile p) { return p!=null&&p.home!=null&&p.owner!=null&&!p.home.equals(BuildingSessionPolicy.NONE)&&!p.owner.equals(BuildingSessionPolicy.NONE)&&p.index>=0&&p.index<1024&&p.type!=null; }
	/**
	 * The stored type string must resolve to a type whose key equals it exactly, and each home may
	 * appear once; any exception, including UUID.fromString on a missing id, clears both maps and
	 * sets opaque.
	 */
	void load(Tag tag) { if(tag==null) return; retained=tag.copy(); if(!(tag instanceof CompoundTag root)||!(root.get("schema") instanceof IntTag)||root.getIntOr("schema",0)!=1||!(root.get("profiles") instanceof ListTag list)||list.size()>16_384) { opaque=true; return; } try { for(Tag raw:list) { if(!(raw instanceof CompoundTag item)||!(item.get("index") instanceof IntTag)||!(item.get("type") instanceof StringTag)) throw new IllegalArgumentException(); Profile profile=new Profile(UUID.fromString(item.getStringOr("home","")),UUID.fromString(item.getStringOr("owner","")),item.getIntOr("index",-1),VillageBondType.byName(item.getStringOr("type",""))); if(!valid(profile)||!profile.type.key().equals(item.getStringOr("type",""))||state.village(profile.home).isEmpty()||profiles.putIfAbsent(profile.home,profile)!=null) throw new IllegalArgumentException(); payloads.put(profile.home,item.copy()); } } catch(RuntimeException ignored) { profiles.clear(); payloads.clear(); opaque=true; } }
	/**
	 * Profiles are written sorted by home, each over its loaded tag so extra keys survive.
	 */
	Tag toNbt() { if(opaque) return retained.copy(); CompoundTag root=retained instanceof CompoundTag tag?tag.copy():new CompoundTag(); root.putInt("schema",1); ListTag list=new ListTag(); profiles.values().stream().sorted(Comparator.comparing(Profile::home)).forEach(profile->{ CompoundTag out=payloads.getOrDefault(profile.home,new CompoundTag()).copy(); out.putString("home",profile.home.toString()); out.putString("owner",profile.owner.toString()); out.putInt("index",profile.index); out.putString("type",profile.type.key()); list.add(out); }); root.put("profiles",list); return root; }
}

/*
 * Holds a weather tonic countdown and the weather it targets, serialised to NBT under schema 1.
 * fromNbt keeps a copy of any payload it is given. A payload that fails validation makes the state
 * read-only: start and tick then refuse, and toNbt returns the kept copy unchanged.
 */
package de.raldaro.quest.special;

import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.Tag;

public final class WeatherTonicState {
	public static final int DURATION = 24000;
	private Tag retained;
	private int remaining; private boolean rain; private boolean writable = true;
	public int remaining(){return remaining;}
	public boolean rain(){return rain;}
	public boolean writable(){return writable;}
	/**
	 * Starts only when writable and idle. It targets the opposite of the current weather for
	 * DURATION ticks, so calling it while raining sets rain to false.
	 */
	public boolean start(boolean currentlyRaining) { if(!writable||remaining>0) return false; rain=!currentlyRaining; remaining=DURATION; return true; }
	public boolean tick(){ if(!writable||remaining<=0) return false; remaining--; return true; }
	public Tag toNbt(){ if(!writable)return retained.copy(); CompoundTag t=new CompoundTag(); t.putInt("schema",1); t.putInt("remaining",remaining); t.putBoolean("rain",rain); return t; }
	/**
	 * A payload is accepted only with schema 1, an int remaining within 0..DURATION and a byte
	 * rain. A null payload yields a fresh writable state.
	 */
	public static WeatherTonicState fromNbt(Tag payload){ WeatherTonicState s=new WeatherTonicState(); if(payload==null)return s; s.retained=payload.copy(); if(payload instanceof CompoundTag t&&t.getIntOr("schema",0)==1&&t.get("remaining") instanceof IntTag&&t.getIntOr("remaining",-1)>=0&&t.getIntOr("remaining",0)<=DURATION&&t.get("rain") instanceof ByteTag) { s.remaining=t.getIntOr("remaining",0); s.rain=t.getBooleanOr("rain",false); return s; } s.writable=false; return s; }
}

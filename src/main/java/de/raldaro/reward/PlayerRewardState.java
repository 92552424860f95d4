/*
 * Keeps one player's reward data in a single NBT compound: reward snapshots per slot, one-time
 * flags, a pending queue and earned choice offers. A snapshot is accepted into a slot, then either
 * redeemed or, if it has choices, earned into the offer list and settled later by takeChoice. Data
 * from an unknown layout is kept as loaded but marked read-only, so mutators refuse and toNbt
 * returns it unchanged.
 */
package de.raldaro.reward;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class PlayerRewardState {
    public static final int MAX_PENDING=256,MAX_OPEN_CHOICES=8;
    private static final int MAX_GOODS_STACKS=240,MAX_EARNED=32;
    private CompoundTag root=fresh(); private boolean writable=true;
    private static CompoundTag fresh(){var r=new CompoundTag();r.putInt("schema",1);r.put("slots",new CompoundTag());r.put("first",new CompoundTag());r.put("pending",new ListTag());r.put("earned",new ListTag());return r;}
    public boolean writable(){return writable;}
    /**
     * Each pending entry counts as one stack, slots count only while unredeemed (a missing flag
     * reads as redeemed), and earned offers always count; 3 pending, an unredeemed slot needing 2
     * stacks and one offer needing 4 give 9.
     */
    public int reservedStacks(){int n=pending().size();var slots=root.getCompoundOrEmpty("slots");for(String key:slots.keySet()){var s=slots.getCompoundOrEmpty(key);if(!s.getBooleanOr("redeemed",true))n+=stacks(s);}for(var offer:earned())n+=stacks((CompoundTag)offer);return n;}
    public boolean canAccept(){return writable&&reservedStacks()<MAX_GOODS_STACKS&&choiceCount()<MAX_OPEN_CHOICES;}
    public boolean canEnqueue(int stacks){return writable&&stacks>=0&&reservedStacks()+stacks<=MAX_GOODS_STACKS;}

    public boolean accept(String id,String identity,CompoundTag snapshot) {
        if(!canAccept()||id==null||identity==null||snapshot==null||snapshot.isEmpty())return false; var slots=root.getCompoundOrEmpty("slots");
        if(reservedStacks()+stacks(snapshot)>MAX_PENDING)return false;
        // The same identity twice is refused, so a reward is stored once per identity; a new
        // identity replaces the slot, bumps generation and draws a fresh random instance that
        // takeChoice later matches on.
        if(slots.getCompoundOrEmpty(id).getStringOr("identity","").equals(identity))return false;var s=snapshot.copy();s.putString("identity",identity);s.putInt("generation",slots.getCompoundOrEmpty(id).getIntOr("generation",0)+1);s.putString("instance",UUID.randomUUID().toString());s.putBoolean("redeemed",false);slots.put(id,s);return true;
    }
    public CompoundTag snapshot(String id,String identity){var s=root.getCompoundOrEmpty("slots").getCompoundOrEmpty(id);return s.getStringOr("identity","").equals(identity)?s.copy():new CompoundTag();}
    /**
     * Only the first call with the matching identity marks the slot redeemed and gets its copy;
     * later calls get an empty tag, so a slot pays out once.
     */
    public CompoundTag redeem(String id,String identity){if(!writable)return new CompoundTag();var s=root.getCompoundOrEmpty("slots").getCompoundOrEmpty(id);if(!s.getStringOr("identity","").equals(identity)||s.getBooleanOr("redeemed",true))return new CompoundTag();s.putBoolean("redeemed",true);return s.copy();}
    /**
     * Only one choice is paid, so the need is the larger of the plain items list and the biggest
     * choice's items; items of 2 and choices of 1 and 3 give 3.
     */
    private static int stacks(CompoundTag snapshot){int n=snapshot.getListOrEmpty("items").size();for(var choice:snapshot.getListOrEmpty("choices"))n=Math.max(n,((CompoundTag)choice).getListOrEmpty("items").size());return n;}
    public int choiceCount(){int n=earned().size();var slots=root.getCompoundOrEmpty("slots");for(String key:slots.keySet()){var s=slots.getCompoundOrEmpty(key);if(!s.getBooleanOr("redeemed",true)&&s.contains("choices"))n++;}return n;}
    public ListTag earned(){return root.getListOrEmpty("earned").copy();}
    public boolean earn(String id,String identity){if(!writable||earned().size()>=MAX_EARNED)return false;var s=snapshot(id,identity);if(s.isEmpty()||s.getBooleanOr("redeemed",true)||s.getListOrEmpty("choices").isEmpty())return false;var list=earned();s=redeem(id,identity);s.putString("slot",id);list.add(s);root.put("earned",list);return true;}
    /**
     * The whole offer is removed once one of its options matches, and that option is returned; an
     * unknown instance or option changes nothing and returns an empty tag.
     */
    public CompoundTag takeChoice(String instance,String option){if(!writable)return new CompoundTag();var list=earned();for(int i=0;i<list.size();i++){var offer=(CompoundTag)list.get(i);if(!offer.getStringOr("instance","").equals(instance))continue;for(var value:offer.getListOrEmpty("choices")){var choice=(CompoundTag)value;if(choice.getStringOr("option","").equals(option)){list.remove(i);root.put("earned",list);return choice.copy();}}}return new CompoundTag();}
    /**
     * Absent choices are valid; otherwise they must be a list of one to three compounds, each with
     * a non-empty option name not used twice.
     */
    private static boolean validChoices(CompoundTag s){if(!s.contains("choices"))return true;if(!(s.get("choices") instanceof ListTag list)||list.isEmpty()||list.size()>3)return false;var names=new HashSet<String>();for(var e:list){if(!(e instanceof CompoundTag c)||c.getStringOr("option","").isEmpty()||!names.add(c.getStringOr("option","")))return false;}return true;}
    public void forget(String id){if(writable)root.getCompoundOrEmpty("slots").remove(id);}
    public void resetSlots(){if(writable)root.put("slots",new CompoundTag());}
    public boolean first(String key){if(!writable||key==null||key.length()>128)return false;var f=root.getCompoundOrEmpty("first");if(f.contains(key))return false;f.putBoolean(key,true);return true;}
    public String preference(){return root.getStringOr("preference","");}
    /**
     * Gives the key plus the generation accept will assign next, so generation 2 and key "daily"
     * give "daily:3".
     */
    public String nextIdentity(String id,String key){return key+":"+(root.getCompoundOrEmpty("slots").getCompoundOrEmpty(id).getIntOr("generation",0)+1);}
    public String currentIdentity(String id){return root.getCompoundOrEmpty("slots").getCompoundOrEmpty(id).getStringOr("identity","");}
    public void preference(String preference){if(writable)root.putString("preference",preference);}
    public ListTag pending(){return root.getListOrEmpty("pending").copy();}
    public void pending(ListTag pending){if(!writable||pending==null||pending.size()>MAX_PENDING)throw new IllegalStateException("Reward queue unavailable");root.put("pending",pending.copy());}
    public CompoundTag toNbt(){return root.copy();}
    /**
     * Builds a new root that keeps only the one-time flags and returns it without changing this
     * state; it is refused while queued or earned rewards remain.
     */
    public CompoundTag personalRestart(){if(!writable)throw new IllegalStateException("Unknown reward data cannot be reset");if(!pending().isEmpty()||!earned().isEmpty())throw new IllegalStateException("Collect earned rewards before restarting");var fresh=fresh();fresh.put("first",root.getCompoundOrEmpty("first").copy());return fresh;}

    public static PlayerRewardState fromNbt(CompoundTag nbt) { var state=new PlayerRewardState(); if(nbt==null||nbt.isEmpty())return state;
        state.root=nbt.copy();
        // Writable only when schema is 1, the core entries have the expected tag types and the
        // queue fits MAX_PENDING.
        state.writable=nbt.getIntOr("schema",-1)==1&&nbt.get("slots") instanceof CompoundTag&&nbt.get("first") instanceof CompoundTag&&nbt.get("pending") instanceof ListTag&&nbt.getListOrEmpty("pending").size()<=MAX_PENDING;
        // Each slot must be a compound, carry version 1 if it stores a version, and have
        // well-formed choices.
        if(state.writable)for(String id:nbt.getCompoundOrEmpty("slots").keySet())if(!(nbt.getCompoundOrEmpty("slots").get(id) instanceof CompoundTag s)||(s.contains("version")&&s.getIntOr("version",-1)!=1)||!validChoices(s)){state.writable=false;break;}
        // A missing earned list is allowed; a present one must hold at most 32 offers, each with
        // valid choices and a non-empty instance for takeChoice.
        if(state.writable&&nbt.contains("earned")&&(!(nbt.get("earned") instanceof ListTag earned)||earned.size()>MAX_EARNED))state.writable=false;else if(state.writable)for(var offer:nbt.getListOrEmpty("earned")){if(!(offer instanceof CompoundTag c)||!c.contains("choices")||!validChoices(c)||c.getStringOr("instance","").isEmpty()){state.writable=false;break;}}
        return state; }
}

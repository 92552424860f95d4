/*
 * Keeps a building's operating phase from periodic scan results. VALID earns the building and
 * makes it ACTIVE, and later INVALID results build up grace time until it is PAUSED. operational
 * and maySpawn also require a scan within the last 40 ticks. State is saved to NBT with a schema
 * number, and data that is unreadable or from a newer schema is kept unchanged in read-only mode.
 */
package de.raldaro.kingdom;

import net.minecraft.nbt.CompoundTag;

public final class BuildingOperation {
    private static final int SCHEMA=1;
    private static final long GRACE_TICKS=600;
    private static final long FRESH_TICKS=40;
    /**
     * This works out to 100 ticks. A larger gap between scans adds nothing to invalid time, so
     * time spent without scans does not use up the grace period.
     */
    private static final long MAX_OBSERVED_GAP=FRESH_TICKS*5/2;

    public enum Phase{
        UNCONFIRMED,
        ACTIVE,
        GRACE,
        PAUSED
    }

    private Phase phase=Phase.UNCONFIRMED;
    private boolean earned;
    private boolean readOnly;
    private long invalidTicks;
    private long lastTick=-1;
    private BuildingScanner.Status latest=BuildingScanner.Status.UNKNOWN;
    private CompoundTag retained=new CompoundTag();

    public void observe(BuildingScanner.Status status,long gameTime){
        // Read-only operations, null statuses, negative times and out-of-order times are ignored.
        if(readOnly||status==null||gameTime<0||lastTick>=0&&gameTime<lastTick)return;
        // An UNKNOWN result clears the last tick, so the building stops being fresh and the next
        // scan adds no time.
        if(status==BuildingScanner.Status.UNKNOWN){
            latest=status;
            lastTick=-1;
            return;
        }
        long delta=lastTick<0||gameTime-lastTick>MAX_OBSERVED_GAP?0:gameTime-lastTick;
        if(status==BuildingScanner.Status.VALID){
            earned=true;
            phase=Phase.ACTIVE;
            invalidTicks=0;
        }else if(earned){
            // Time is added only when the previous scan was also INVALID. For example, INVALID
            // scans every 40 ticks add 40 each time, so the invalid time reaches the 600-tick cap
            // after 15 intervals and the phase becomes PAUSED.
            if(latest==BuildingScanner.Status.INVALID)
                invalidTicks=Math.min(GRACE_TICKS,invalidTicks+delta);
            phase=invalidTicks>=GRACE_TICKS?Phase.PAUSED:Phase.GRACE;
        }
        latest=status;
        lastTick=gameTime;
    }

    public boolean earned(){return earned;}
    boolean readOnly(){return readOnly;}

    /**
     * Makes the operation stale until the next observe, without touching phase, earned or invalid
     * time.
     */
    void invalidate(){
        latest=BuildingScanner.Status.UNKNOWN;
        lastTick=-1;
    }

    public Phase phase(){return phase;}
    public long invalidTicks(){return invalidTicks;}

    /**
     * GRACE still counts as operational, but only a fresh VALID scan allows spawning.
     */
    public boolean operational(long gameTime){
        return fresh(gameTime)&&(phase==Phase.ACTIVE||phase==Phase.GRACE);
    }

    public boolean maySpawn(long gameTime){
        return fresh(gameTime)&&latest==BuildingScanner.Status.VALID;
    }

    private boolean fresh(long gameTime){
        return !readOnly&&latest!=BuildingScanner.Status.UNKNOWN&&lastTick>=0&&
                gameTime>=lastTick&&gameTime-lastTick<=FRESH_TICKS;
    }

    /**
     * A read-only operation writes back the loaded tag exactly as it was. Otherwise the current
     * fields are written over the retained copy, so unknown keys are kept.
     */
    CompoundTag toNbt(){
        CompoundTag tag=retained.copy();
        if(!readOnly){
            tag.putInt("schema",SCHEMA);
            tag.putString("phase",phase.name());
            tag.putBoolean("earned",earned);
            tag.putLong("invalidTicks",invalidTicks);
        }
        return tag;
    }

    /**
     * A missing tag gives a fresh UNCONFIRMED operation. An unknown phase name (valueOf throws),
     * invalid time outside 0 to 600, a phase other than UNCONFIRMED without earned, or PAUSED
     * without the full 600 ticks makes it read-only with defaults.
     */
    static BuildingOperation fromNbt(CompoundTag tag){
        BuildingOperation operation=new BuildingOperation();
        if(tag==null)return operation;
        operation.retained=tag.copy();
        int schema=tag.getIntOr("schema",0);
        if(schema<0||schema>SCHEMA){
            operation.readOnly=true;
            return operation;
        }
        try{
            operation.phase=Phase.valueOf(tag.getStringOr("phase",Phase.UNCONFIRMED.name()));
            operation.earned=tag.getBooleanOr("earned",false);
            operation.invalidTicks=tag.getLongOr("invalidTicks",0);
            if(operation.invalidTicks<0||operation.invalidTicks>GRACE_TICKS||
                    !operation.earned&&operation.phase!=Phase.UNCONFIRMED||
                    operation.phase==Phase.PAUSED&&operation.invalidTicks!=GRACE_TICKS)
                throw new IllegalArgumentException("Invalid operation");
        }catch(IllegalArgumentException badData){
            operation.readOnly=true;
            operation.earned=false;
            operation.phase=Phase.UNCONFIRMED;
        }
        return operation;
    }
}

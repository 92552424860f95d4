/*
 * Tracks a five-chapter artifact journey entirely through string and integer keys under one prefix
 * in the player's trade route data. The journey is unlocked by a finished guild town finale, a
 * completed living_kingdoms story and ten archive items. Calling begin starts a chapter by binding
 * it to a target and a fresh random epoch. Deed receipts are then recorded against that target and
 * epoch. A chapter is ready once all of its deeds have receipts, and chapter 4 also needs a
 * choice. Every read and write is gated by the schema key being 0 or 1.
 */
package de.raldaro.kingdom;

import de.raldaro.archive.GuildArchiveService;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.guildtown.GuildTownProgress;
import de.raldaro.quest.story.StoryArcType;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/** Five-chapter artifact journey progress, stored in the player's trade route data. */
public final class ArtifactJourneyProgress {
    public static final String ARC = "artifact_journey", PREFIX = "kingdoms.artifacts.";
    /**
     * Chapters run 0 to 4; required(c) groups deeds by this number, so chapter 3 needs SEAL,
     * SATCHEL and DELIVERY.
     */
    public enum Deed { NAVIGATE(0),LEDGER(0),SIGIL(0),FLOCK(1),HIVE(1),REACH(2),CHECK(2),SEAL(3),SATCHEL(3),DELIVERY(3),HORN(4),ARRIVAL(4);
        public final int chapter;
        Deed(int chapter){this.chapter=chapter;}
    }
    private ArtifactJourneyProgress() {}

    public static boolean unlocked(PlayerQuestData data, Set<GuildArchiveService.ArchiveItem> earned) {
        // A null earned set yields false rather than an exception.
        return data!=null && GuildTownProgress.finaleClaimed(data) && data.hasStoryCompleted("living_kingdoms")
                && earned!=null && earned.containsAll(List.of(GuildArchiveService.ArchiveItem.STARREACH_RING,
                GuildArchiveService.ArchiveItem.MERCHANT_SEAL,GuildArchiveService.ArchiveItem.SHEPHERD_FLUTE,
                GuildArchiveService.ArchiveItem.APIARISTS_SMOKER,GuildArchiveService.ArchiveItem.SURVEYORS_COMPASS,
                GuildArchiveService.ArchiveItem.CARAVAN_LEDGER,GuildArchiveService.ArchiveItem.ROADWARDEN_HORN,
                GuildArchiveService.ArchiveItem.WAYFARERS_SIGIL,GuildArchiveService.ArchiveItem.GUILD_COURIERS_SATCHEL,
                GuildArchiveService.ArchiveItem.VILLAGE_CHECK));
    }
    /**
     * Any stored schema outside 0..1 makes active and has false, which blocks every mutator.
     */
    private static boolean writable(PlayerQuestData d){ return d!=null && d.getTradeRouteInt(PREFIX+"schema")>=0 && d.getTradeRouteInt(PREFIX+"schema")<=1; }
    /**
     * Chapter progress 5 or more counts as finished, so the journey is no longer active.
     */
    public static boolean active(PlayerQuestData d){ return writable(d) && d.getActiveStoryArc()==StoryArcType.ARTIFACT_JOURNEY
            && d.getStoryChapterProgress(ARC)>=0 && d.getStoryChapterProgress(ARC)<5; }
    public static UUID target(PlayerQuestData d){ return uuid(d,"target"); }
    public static UUID epoch(PlayerQuestData d){ return uuid(d,"epoch"); }
    /**
     * A string that fails to parse, or one equal to NONE, is reported as no id.
     */
    private static UUID uuid(PlayerQuestData d,String k){ try{ if(d==null) return null; UUID id=UUID.fromString(d.getTradeRouteString(PREFIX+k));
        return id.equals(BuildingSessionPolicy.NONE)?null:id; }catch(IllegalArgumentException e){return null;} }

    /**
     * Beginning at chapter 2 stores accepted=3, which record later checks as deed.chapter+1. The
     * new epoch invalidates receipts bound to the previous one. Proofs, choice and cargo are
     * cleared too.
     */
    public static boolean begin(PlayerQuestData d,UUID target){ if(!active(d)||target==null||target.equals(BuildingSessionPolicy.NONE)) return false;
        d.setTradeRouteInt(PREFIX+"schema",1);d.setTradeRouteString(PREFIX+"target",target.toString());
        d.setTradeRouteString(PREFIX+"epoch",UUID.randomUUID().toString());
        d.setTradeRouteInt(PREFIX+"accepted",d.getStoryChapterProgress(ARC)+1);
        for(Deed deed:Deed.values())d.setTradeRouteString(PREFIX+"proof."+deed.name(),"");
        d.setTradeRouteInt(PREFIX+"choice",0);d.setTradeRouteString(PREFIX+"cargo","");return true; }
    /** Sets the target; during an active journey this restarts the current chapter with a fresh epoch. */
    public static boolean select(PlayerQuestData d,UUID target){ if(active(d))return begin(d,target);if(!writable(d)||d.getActiveStoryArc()!=null||d.hasStoryCompleted(ARC)
            ||target==null||target.equals(BuildingSessionPolicy.NONE))return false;
        d.setTradeRouteInt(PREFIX+"schema",1);d.setTradeRouteString(PREFIX+"target",target.toString());return true; }
    /**
     * Cargo is stored as "route:seq:token", and only in chapter 3 after the SATCHEL receipt.
     */
    public static boolean pack(PlayerQuestData d,UUID route,int seq,UUID token){ if(!active(d)||d.getStoryChapterProgress(ARC)!=3||!has(d,Deed.SATCHEL)||route==null||token==null||seq<=0)return false;
        d.setTradeRouteString(PREFIX+"cargo",route+":"+seq+":"+token);return true; }
    public static boolean matchesCargo(PlayerQuestData d,UUID route,int seq,UUID token){ return active(d)&&d.getStoryChapterProgress(ARC)==3&&has(d,Deed.SATCHEL)
            &&route!=null&&token!=null&&seq>0&&(route+":"+seq+":"+token).equals(d.getTradeRouteString(PREFIX+"cargo")); }

    public static List<Deed> required(int c){ return Arrays.stream(Deed.values()).filter(x->x.chapter==c).toList(); }
    /** Stores a receipt for a deed of the current chapter, bound to the current target and epoch. */
    public static boolean record(PlayerQuestData d,UUID target,UUID epoch,Deed deed,String receipt){ if(!active(d)||epoch==null||!epoch.equals(epoch(d))||target==null||!target.equals(target(d))
            ||deed==null||deed.chapter!=d.getStoryChapterProgress(ARC)||d.getTradeRouteInt(PREFIX+"accepted")!=deed.chapter+1||has(d,deed))return false;
        // Receipts must be non-blank, at most 128 chars, without control characters.
        if(receipt==null||receipt.isBlank()||receipt.length()>128||receipt.codePoints().anyMatch(Character::isISOControl))return false;
        d.setTradeRouteString(PREFIX+"proof."+deed.name(),receipt);return true; }
    /**
     * An empty proof string means not done; begin resets proofs to empty.
     */
    public static boolean has(PlayerQuestData d,Deed deed){ return writable(d)&&deed!=null&&!d.getTradeRouteString(PREFIX+"proof."+deed.name()).isEmpty(); }
    public static boolean ready(PlayerQuestData d){ return active(d)&&epoch(d)!=null&&target(d)!=null&&required(d.getStoryChapterProgress(ARC)).stream().allMatch(x->has(d,x))
            &&(d.getStoryChapterProgress(ARC)!=4||choice(d)>0); }
    /**
     * Only allowed once HORN and ARRIVAL are recorded; id 1 sets the "supplies" preference, 2 sets
     * "roads".
     */
    public static boolean choose(PlayerQuestData d,int id){ if(!active(d)||d.getStoryChapterProgress(ARC)!=4||id<1||id>2
            ||!required(4).stream().allMatch(x->has(d,x)))return false; d.setTradeRouteInt(PREFIX+"choice",id);
        d.vanillaRewards().preference(id==1?"supplies":"roads");return true; }
    /**
     * Any stored value other than 1 or 2 reads as 0, meaning no choice.
     */
    public static int choice(PlayerQuestData d){ int c=d.getTradeRouteInt(PREFIX+"choice"); return c==1||c==2?c:0; }
}

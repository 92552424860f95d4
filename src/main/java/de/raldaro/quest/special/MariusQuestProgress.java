/*
 * Stores and checks Marius quest progress in a FriendsQuestProgress store under keys beginning
 * "marius.", without touching the world. The counter methods check that the quest is active and at
 * the right stage, update the store, and return true only when something changed. Stage 0 collects
 * up to 15 distinct night-kill mob ids. Stage 1 adds up healing in hundredths up to 5000. Stage 2
 * collects three raiders of the stored raid, then a victory flag. Stage 3 keeps a seal cooldown as
 * an absolute tick.
 */
package de.raldaro.quest.special;

import de.raldaro.util.QuestCalendar;

import java.util.ArrayList;
import java.util.UUID;

/** Pure Marius stage/counter persistence independent of world access. */
public final class MariusQuestProgress {
	/**
	 * All state lives in the wrapped store, so an instance is only a view and can be made fresh
	 * for each call.
	 */
	private final FriendsQuestProgress p; public MariusQuestProgress(FriendsQuestProgress progress){p=progress;}
	/**
	 * Kills are kept as a comma-joined list of mob UUIDs. A repeated UUID, or any kill after the
	 * fifteenth, is rejected and the store is left unchanged.
	 */
	public boolean nightKill(UUID mob){if(!p.active("marius")||p.stage("marius")!=0||mob==null)return false;ArrayList<String> d=new ArrayList<>(p.values("marius.nightKills"));if(d.size()>=15||d.contains(mob.toString()))return false;d.add(mob.toString());p.text("marius.nightKills",String.join(",",d));return true;}
	/**
	 * Each call counts at most 100 health, in hundredths. For example, 2.5 healed adds 250 and 150
	 * healed adds 10000, which the 5000 total cap then clamps. The return compares against the old
	 * total, so a call after the cap returns false.
	 */
	public boolean repair(UUID golem,float healed){if(!p.active("marius")||p.stage("marius")!=1||golem==null||!Float.isFinite(healed)||healed<=0)return false;int before=p.number("marius.healed");if(before>=5000)return false;p.number("marius.healed",Math.min(5000,before+Math.round(Math.min(healed,100f)*100f)));return p.number("marius.healed")>before;}
	/**
	 * Only kills in raid phase 2 count, for the raid whose "dimension:id" key matches the stored
	 * one, until victory is set. At most three unique raiders are kept.
	 */
	public boolean raidKill(String dimension,int raid,UUID mob){if(!p.active("marius")||p.stage("marius")!=2||raid<0||dimension==null||dimension.isBlank()||mob==null||p.number("marius.victory")==1)return false;String d=dimension+":"+raid;if(p.number("marius.raidPhase")!=2||!d.equals(p.text("marius.raid")))return false;ArrayList<String> raiders=new ArrayList<>(p.values("marius.raiders"));if(raiders.size()>=3||raiders.contains(mob.toString()))return false;raiders.add(mob.toString());p.text("marius.raiders",String.join(",",raiders));return true;}
	/**
	 * Needs three recorded raiders and the matching raid key, and sets the flag only once: a
	 * second call returns false.
	 */
	public boolean victory(String dimension,int raid){if(!p.active("marius")||p.stage("marius")!=2||p.number("marius.raidPhase")!=2||p.values("marius.raiders").size()<3||p.number("marius.victory")==1||!(dimension+":"+raid).equals(p.text("marius.raid")))return false;p.number("marius.victory",1);return true;}
	/**
	 * Stages 3 and above are never ready.
	 */
	public boolean ready(){if(!p.active("marius"))return false;return switch(p.stage("marius")){case 0->p.values("marius.nightKills").size()>=15;case 1->p.number("marius.healed")>=5000;case 2->p.number("marius.victory")==1;default->false;};}
	/**
	 * A blank expiry means the seal has never been used and is charged. An unparsable value
	 * returns false instead of throwing.
	 */
	public boolean sealReady(long now){if(p.stage("marius")!=3||now<0)return false;if(p.text("marius.sealUntil").isBlank())return true;try{return now>=Long.parseLong(p.text("marius.sealUntil"));}catch(NumberFormatException malformed){return false;}}
	/**
	 * Stores the expiry 12000 ticks ahead. For example, a use at 5000 stores "17000", and
	 * sealReady is true again from 17000. The bound check keeps the addition from overflowing.
	 */
	public boolean useSeal(long now){if(!sealReady(now)||now>Long.MAX_VALUE-12000L)return false;p.text("marius.sealUntil",Long.toString(now+12000));return true;}
	/** 0 means charged, -1 unavailable or corrupted, positive means remaining ticks. */
	public long sealRemaining(long now){if(p.stage("marius")!=3||now<0)return -1;if(p.text("marius.sealUntil").isBlank())return 0;try{long until=Long.parseLong(p.text("marius.sealUntil"));return until<0?-1:Math.max(0,until-now);}catch(NumberFormatException malformed){return -1;}}
	/** Schedules the raid for the next nightfall after the given clock. */
	public boolean schedule(long clock){if(!p.active("marius")||p.stage("marius")!=2||p.number("marius.raidPhase")!=0||p.number("marius.victory")==1||clock<0||clock>Long.MAX_VALUE-QuestCalendar.DAY_TICKS)return false;long day=clock/QuestCalendar.DAY_TICKS,due=day*QuestCalendar.DAY_TICKS+13000;if(due<=clock)due+=QuestCalendar.DAY_TICKS;p.text("marius.raidDue",Long.toString(due));p.number("marius.raidPhase",1);return true;}
}

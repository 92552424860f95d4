/*
 * Links the Marius quest to world events. Hooks for monster kills, iron golem healing and raid
 * kills feed MariusQuestProgress, and FriendsQuestService.changed is called only when a counter
 * moves. On Peaceful difficulty, stages 0 to 2 are met by handing in the items from peacefulCosts
 * instead. Stage 2 works through marius.raidPhase: schedule sets phase 1 with a due nightfall,
 * tick starts a raid at the saved village center as phase 2, and a victory or a reset to phase 0
 * ends it. turnIn pays rewards and completes the stage, and useSeal runs the stage-3 seal with its
 * cooldown.
 */
package de.raldaro.quest.special;

import de.raldaro.content.story.ShadowsTradeRoadEncounterService;
import de.raldaro.data.PersonalResetReceipts;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.economy.CurrencyService;
import de.raldaro.quest.QuestShortObjective;
import de.raldaro.quest.daily.DailyQuestService;
import de.raldaro.reward.VanillaRewardService;
import de.raldaro.util.QuestCalendar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.entity.raid.Raider;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public final class MariusQuestService {
	private MariusQuestService() {}

	/**
	 * A null world counts as not peaceful.
	 */
	public static boolean peaceful(ServerLevel world) { return world != null && world.getDifficulty() == Difficulty.PEACEFUL; }

	/** Ordered peaceful alternatives for the three Marius objectives. */
	public static Map<Item, Integer> peacefulCosts(int stage) { LinkedHashMap<Item, Integer> costs = new LinkedHashMap<>(); switch (stage) { case 0 -> costs.put(Items.TORCH, 16); case 1 -> costs.put(Items.IRON_INGOT, 8); case 2 -> { costs.put(Items.BREAD, 16); costs.put(Items.SHIELD, 1); } default -> {} } return Collections.unmodifiableMap(costs); }

	/**
	 * On Peaceful the inventory must hold the stage's costs; otherwise the stored counters decide.
	 */
	public static boolean ready(ServerLevel world, ServerPlayer player, FriendsQuestProgress p) { return p.active("marius") && p.stage("marius") < 3 && (peaceful(world) ? FriendsQuestService.has(player, peacefulCosts(p.stage("marius"))) : new MariusQuestProgress(p).ready()); }
	/**
	 * Each cost row shows the current inventory count against the amount needed. With an empty
	 * cost map, as at stage 3 or above, nothing is missing, so the meet-Marius prompt is returned.
	 */
	public static Component shortObjective(ServerPlayer player, FriendsQuestProgress p) { ArrayList<Component> rows = new ArrayList<>(); boolean missing = false; for (Map.Entry<Item, Integer> cost : peacefulCosts(p.stage("marius")).entrySet()) { int count = DailyQuestService.countInventoryItem(player, cost.getKey()); missing |= count < cost.getValue(); rows.add(QuestShortObjective.material(Component.translatable(cost.getKey().getDescriptionId()), count, cost.getValue())); } return missing ? QuestShortObjective.group(rows) : Component.translatable("quest.village-quest.tracker.meet_friend", Component.literal("Marius")); }

	/**
	 * With a null player, every row shows a count of 0. Stage 3, or any difficulty other than
	 * Peaceful, falls through to the counter-based lines.
	 */
	public static List<Component> lines(ServerLevel world, ServerPlayer player, FriendsQuestProgress p) { if (peaceful(world) && p.stage("marius") < 3) { ArrayList<Component> result = new ArrayList<>(); result.add(FriendsQuestService.tr("marius.peaceful.objective." + p.stage("marius"))); for (var cost : peacefulCosts(p.stage("marius")).entrySet()) result.add(Component.translatable("screen.village-quest.ui_review.objective_row", Component.translatable(cost.getKey().getDescriptionId()), player == null ? 0 : DailyQuestService.countInventoryItem(player, cost.getKey()), cost.getValue())); return List.copyOf(result); } return lines(p); }

/**
 * Counts only monsters killed in the Overworld at stage 0, during the time-of-day window 13000 to
 * 22999, inside a village. floorMod keeps the time of day non-negative even for a negative clock.
 * A kill at exactly 23000 does not count.
 */
public static void killed(ServerLevel world,ServerPlayer player,Entity entity){FriendsQuestProgress p=FriendsQuestService.progress(world,player.getUUID());if(!player.isAlive()||player.isSpectator()||!(entity instanceof Monster)||!p.active("marius")||p.stage("marius")!=0||world.dimension()!=Level.OVERWORLD)return;long t=Math.floorMod(world.getOverworldClockTime(),QuestCalendar.DAY_TICKS);if(t>=13000&&t<23000&&ShadowsTradeRoadEncounterService.currentVillage(world,entity.blockPosition())!=null&&new MariusQuestProgress(p).nightKill(entity.getUUID()))FriendsQuestService.changed(world,player);}
/**
 * Checks the stage and player state before building the progress view, which then validates the
 * golem and the amount.
 */
public static void repaired(ServerLevel world,ServerPlayer player,IronGolem golem,float healed){FriendsQuestProgress p=FriendsQuestService.progress(world,player.getUUID());if(!p.active("marius")||p.stage("marius")!=1||player.isSpectator()||!player.isAlive())return;if(new MariusQuestProgress(p).repair(golem.getUUID(),healed))FriendsQuestService.changed(world,player);}
/**
 * The raider must belong to a raid that is running and not over or stopped. Its id in the world's
 * raid registry must match the stored "dimension:id" key, so kills in any other raid are ignored.
 */
public static void raidKill(ServerLevel world,ServerPlayer player,Raider raider){FriendsQuestProgress p=FriendsQuestService.progress(world,player.getUUID());if(!p.active("marius")||p.stage("marius")!=2||!player.isAlive()||player.isSpectator()||p.number("marius.raidPhase")!=2)return;var raid=raider.getCurrentRaid();if(raid==null||raid.isOver()||raid.isStopped()||!raid.isActive())return;OptionalInt id=world.getRaids().getId(raid);if(id.isEmpty()||!p.text("marius.raid").equals(world.dimension().identifier()+":"+id.getAsInt()))return;if(new MariusQuestProgress(p).raidKill(world.dimension().identifier().toString(),id.getAsInt(),raider.getUUID()))FriendsQuestService.changed(world,player);}
/**
 * raidTick runs for each victorious raid and checks every stored player's data, because the
 * recorded players may be offline. It marks the state dirty and notifies only players who are
 * online. turnIn pays out currency and XP once per stage according to the receipts. Stage-2 items
 * are stamped with the current watch generation and always queued. If queueing fails it returns
 * before taking any items, so nothing is lost. Stage 0 pays 12 and 2.0 XP, stage 1 pays 20 and
 * 3.0.
 */
public static void raidTick(ServerLevel world,Raid raid){if(!raid.isVictory())return;OptionalInt id=world.getRaids().getId(raid);if(id.isEmpty())return;QuestState state=QuestState.get(world.getServer());for(var entry:state.getPlayersView().entrySet()){FriendsQuestProgress progress=new FriendsQuestProgress(entry.getValue());if(new MariusQuestProgress(progress).victory(world.dimension().identifier().toString(),id.getAsInt())){state.setDirty();var online=world.getServer().getPlayerList().getPlayer(entry.getKey());if(online!=null&&online.level() instanceof ServerLevel level)FriendsQuestService.changed(level,online);}}}public static boolean turnIn(ServerLevel world,ServerPlayer player,FriendsQuestProgress p){if(!ready(world,player,p))return false;int stage=p.stage("marius");List<ItemStack> goods=FriendsQuestRewards.create(world.registryAccess(),"marius",stage+1,false,player.getUUID()).items();PlayerQuestData data=QuestState.get(world.getServer()).getPlayerData(player.getUUID());boolean payout=!PersonalResetReceipts.friendPaid(data,"marius",stage);if(stage==2)for(ItemStack item:goods)CustomData.update(DataComponents.CUSTOM_DATA,item,tag->tag.putInt("watchGeneration",Math.max(1,p.number("marius.generation"))));if((payout||stage==2)&&!FriendsQuestService.enqueue(world,player,goods))return false;if(peaceful(world))FriendsQuestService.consume(player,peacefulCosts(stage));if(!p.complete("marius"))throw new IllegalStateException("Watch quest changed in server turn-in");PersonalResetReceipts.friendPaidThrough(data,"marius",stage+1);if(payout&&stage<2){CurrencyService.addBalance(world,player.getUUID(),stage==0?12L:20L);FriendsQuestService.experience(player,stage==0?2.0:3.0);}VanillaRewardService.deliverItems(world,player);return true;}

/**
 * The stack must carry this player's UUID as owner and the current generation, with a missing tag
 * read as 1, at stage 3. The cooldown uses the Overworld game time, so it runs the same in any
 * dimension. A positive remainder shows the recharge time; -1 asks for a charge. Glowing reaches
 * monsters within 24 blocks, since 576 is 24 squared, filtered inside the inflated box.
 */
public static boolean useSeal(ServerLevel world,ServerPlayer player,ItemStack stack){FriendsQuestProgress p=FriendsQuestService.progress(world,player.getUUID());MariusQuestProgress state=new MariusQuestProgress(p);long now=world.getServer().overworld().getGameTime();if(!player.isAlive()||player.isSpectator()||!stack.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag().getStringOr("watchOwner","").equals(player.getUUID().toString())||stack.getOrDefault(DataComponents.CUSTOM_DATA,CustomData.EMPTY).copyTag().getIntOr("watchGeneration",1)!=Math.max(1,p.number("marius.generation"))||p.stage("marius")!=3){player.sendSystemMessage(FriendsQuestService.tr("marius.seal.unavailable"),false);return false;}long remaining=state.sealRemaining(now);if(remaining!=0){player.sendSystemMessage(remaining>0?FriendsQuestService.tr("marius.seal.recharging",activeTime(remaining)):FriendsQuestService.tr("marius.seal.charge_needed"),false);return false;}if(!state.useSeal(now))return false;QuestState.get(world.getServer()).setDirty();player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION,2400,0,false,false));for(var mob:world.getEntitiesOfClass(Monster.class,player.getBoundingBox().inflate(24),m->m.isAlive()&&player.distanceToSqr(m)<=576))mob.addEffect(new MobEffectInstance(MobEffects.GLOWING,1200,0,false,false));player.sendSystemMessage(FriendsQuestService.tr("marius.seal.used"),false);return true;}

/**
 * activeTime rounds partial seconds up: 21 ticks gives 2 s, shown as "0:02", and 1200 ticks gives
 * "1:00". In lines, healing shows whole health points (healed/100), and the raid wait shows w/1200
 * as minutes and (w/20)%60 as seconds.
 */
public static String activeTime(long ticks){long s=ticks/20+(ticks%20==0?0:1);return String.format(Locale.ROOT,"%d:%02d",s/60,s%60);} public static List<Component> lines(FriendsQuestProgress p){if(p.stage("marius")==0)return List.of(FriendsQuestService.tr("marius.kills",p.values("marius.nightKills").size()));if(p.stage("marius")==1)return List.of(FriendsQuestService.tr("marius.healing",p.number("marius.healed")/100));ArrayList<Component> l=new ArrayList<>();l.add(FriendsQuestService.tr("marius.raiders",p.values("marius.raiders").size()));if(p.number("marius.victory")==1)l.add(FriendsQuestService.tr("marius.won"));else if(p.number("marius.raidPhase")==0)l.add(FriendsQuestService.tr("marius.preparation"));else if(p.number("marius.raidPhase")==2)l.add(FriendsQuestService.tr("marius.running"));else{int w=p.number("marius.wait");l.add(FriendsQuestService.tr(w>0?"marius.countdown":"marius.awaiting",String.format(Locale.ROOT,"%d:%02d",w/1200,(w/20)%60)));}return List.copyOf(l);}
/**
 * Overworld only, and never on Peaceful. The stored wait is capped at one day. The village id,
 * dimension and center are saved so that tick can later check where the player is and start the
 * raid there.
 */
public static boolean schedule(ServerLevel world,ServerPlayer player,FriendsQuestProgress p,UUID village,BlockPos center){if(peaceful(world))return false;if(world.dimension()!=Level.OVERWORLD||!new MariusQuestProgress(p).schedule(world.getOverworldClockTime()))return false;p.number("marius.wait",(int)Math.min(QuestCalendar.DAY_TICKS,Long.parseLong(p.text("marius.raidDue"))-world.getOverworldClockTime()));p.text("marius.village",village.toString());p.text("marius.dimension",world.dimension().identifier().toString());p.number("marius.centerX",center.getX());p.number("marius.centerY",center.getY());p.number("marius.centerZ",center.getZ());FriendsQuestService.changed(world,player);player.sendSystemMessage(FriendsQuestService.tr("marius.scheduled"),false);return true;}
/**
 * Phase 2: the raid id after the last colon is looked up. A victory with three raiders is passed
 * to raidTick. A missing, lost or stopped raid, or a victory with fewer raiders, resets the quest
 * to phase 0 for a retry. Phase 1: the countdown is updated, and a raid starts only after the due
 * time at night, with the center chunk loaded and the player within 96 blocks (9216) inside a
 * village. A raid already at the center resets the quest to phase 0 and clears the due time. A
 * true return means state changed or a message was sent.
 */
public static boolean tick(ServerLevel world,ServerPlayer player,FriendsQuestProgress p){if(peaceful(world))return false;boolean inState=p.number("marius.victory")!=1&&world.dimension().identifier().toString().equals(p.text("marius.dimension"));if(inState&&p.number("marius.raidPhase")==2){String raw=p.text("marius.raid");int split=raw.lastIndexOf(':');if(split<0)return false;int id;try{id=Integer.parseInt(raw.substring(split+1));}catch(NumberFormatException ignored){return false;}Raid raid=world.getRaids().get(id);if((raid!=null)&&raid.isVictory()&&p.values("marius.raiders").size()>=3){raidTick(world,raid);return false;}if(raid==null||raid.isLoss()||raid.isStopped()||raid.isVictory()){p.number("marius.raidPhase",0);p.text("marius.raiders","");p.text("marius.raid","");player.sendSystemMessage(FriendsQuestService.tr("marius.retry"),false);return true;}return false;}if(!inState||p.number("marius.raidPhase")!=1)return false;long due;try{due=Long.parseLong(p.text("marius.raidDue"));}catch(NumberFormatException ignored){return false;}long clock=world.getOverworldClockTime();int remaining=(int)Math.min(QuestCalendar.DAY_TICKS,Math.max(0,due-clock));boolean changed=p.number("marius.wait")!=remaining;p.number("marius.wait",remaining);long timeOfDay=Math.floorMod(clock,QuestCalendar.DAY_TICKS);if(clock<due||timeOfDay<13000||timeOfDay>=23000)return changed;BlockPos center=new BlockPos(p.number("marius.centerX"),p.number("marius.centerY"),p.number("marius.centerZ"));if(!world.hasChunkAt(center)||player.blockPosition().distSqr(center)>9216||!world.isVillage(player.blockPosition())||world.getDifficulty()==Difficulty.PEACEFUL)return changed;if(world.getRaidAt(center)!=null){p.number("marius.raidPhase",0);p.text("marius.raidDue","");player.sendSystemMessage(FriendsQuestService.tr("marius.existing"),false);return true;}Raid raid=world.getRaids().createOrExtendRaid(player,center);if(raid==null)return changed;OptionalInt id=world.getRaids().getId(raid);if(id.isEmpty())return changed;raid.setRaidOmenLevel(1);world.getRaids().setDirty();p.number("marius.raidPhase",2);p.text("marius.raid",world.dimension().identifier()+":"+id.getAsInt());p.text("marius.raiders","");QuestState.get(world.getServer()).setDirty();player.sendSystemMessage(FriendsQuestService.tr("marius.started"),false);return true;}
}

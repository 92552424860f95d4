/*
 * Tracks each player's artifact journey story chapter by checking in-world actions against server
 * state and recording them as deeds through ArtifactJourneyProgress. The actions are pointing a
 * compass, leading an animal, flipping a lever from extended reach, council choices and caravan
 * packing, delivery and arrival. Most deeds pass through confirmed and then save, which marks
 * quest state dirty and re-runs story completion for an online player. The target village comes
 * from ArtifactJourneyProgress and falls back to the kingdom story target. The static FLOCKS map
 * is the only shared mutable state: following fills it, tick checks it every 10 game ticks, and
 * acceptance, a target change, a disconnect or reset clears it.
 */
package de.raldaro.kingdom;

import de.raldaro.archive.GuildArchiveService;
import de.raldaro.caravan.KingdomRouteConnections;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.quest.story.StoryQuestService;
import de.raldaro.questmaster.QuestMasterUiService;
import de.raldaro.village.VillageLifeState;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class ArtifactJourneyService {
    /**
     * Prefix for every translation key this class sends, except the tracker keys in
     * shortObjective.
     */
    private static final String TEXT = "quest.village-quest.story.artifact_journey.";

    private ArtifactJourneyService(){}

    /**
     * Tracker text is chosen in order: "target" while no village is chosen, then the first deed
     * required by the current chapter that is not yet recorded, then "choice" in chapter 4 while
     * no choice is made (choice 0), and otherwise "claim".
     */
    public static Component shortObjective(PlayerQuestData data){
        String key="quest.village-quest.tracker.artifact.";
        if(ArtifactJourneyProgress.target(data)==null)return Component.translatable(key+"target");
        int chapter=data.getStoryChapterProgress("artifact_journey");
        for(ArtifactJourneyProgress.Deed deed:ArtifactJourneyProgress.required(chapter)){
            if(!ArtifactJourneyProgress.has(data,deed))return Component.translatable(key+deed.name().toLowerCase(Locale.ROOT));
        }
        return Component.translatable(key+(chapter==4&&ArtifactJourneyProgress.choice(data)==0?"choice":"claim"));
    }

    private static PlayerQuestData data(ServerLevel world,UUID player){
        return QuestState.get(world.getServer()).getPlayerData(player);
    }

    /**
     * Only the leader or storekeeper of the target village speaks; everyone else gets null. The
     * finale flag wins over chapter text, and any choice other than 1 reads as "road". Otherwise
     * an active journey in chapter 2 with the leader yields the key suffix "dialogue.2.leader",
     * and an inactive one yields null.
     */
    public static Component dialogue(ServerLevel world,ServerPlayer player,KingdomPersonRegistry.View person){
        PlayerQuestData data=data(world,player.getUUID());
        if(!person.village().equals(ArtifactJourneyProgress.target(data))||
                person.role()!=KingdomPersonRegistry.Role.LEADER&&person.role()!=KingdomPersonRegistry.Role.STOREKEEPER)return null;
        String role=person.role()==KingdomPersonRegistry.Role.LEADER?"leader":"storekeeper";
        if(data.hasMilestoneFlag("kingdoms.artifacts.finale")){
            String choice=ArtifactJourneyProgress.choice(data)==1?"reserve":"road";
            return Component.translatable(TEXT+"dialogue.final."+choice+"."+role);
        }
        return ArtifactJourneyProgress.active(data)?
                Component.translatable(TEXT+"dialogue."+data.getStoryChapterProgress("artifact_journey")+"."+role):null;
    }

    /**
     * The player must be online, because eligibility is checked against the live ServerPlayer. An
     * offline id gives false before any archive item is checked.
     */
    public static boolean unlocked(ServerLevel world,UUID id){
        ServerPlayer player=world.getServer().getPlayerList().getPlayer(id);
        if(player==null)return false;
        EnumSet<GuildArchiveService.ArchiveItem> earned=EnumSet.noneOf(GuildArchiveService.ArchiveItem.class);
        for(GuildArchiveService.ArchiveItem type:GuildArchiveService.ArchiveItem.values()){
            if(GuildArchiveService.eligible(world,player,type))earned.add(type);
        }
        return ArtifactJourneyProgress.unlocked(data(world,id),earned);
    }

    /**
     * An explicit journey target takes priority; with none set, the kingdom story target is looked
     * up instead, so the result can be empty if neither resolves to a village.
     */
    public static Optional<LivingKingdomsState.VillageView> target(ServerLevel world,PlayerQuestData data){
        UUID id=ArtifactJourneyProgress.target(data);
        return LivingKingdomsState.get(world.getServer()).village(
                id==null?KingdomStoryProgress.target(data):id);
    }

    /**
     * The position counts as local if the target village is in this dimension and the position is
     * within 96 blocks of its arrival point, compared squared. For example, arrival (0,64,0) and
     * pos (90,64,30) give 8100+900=9000, which is within 9216.
     */
    public static boolean local(ServerLevel world,PlayerQuestData data,BlockPos pos){
        return target(world,data).filter(v->v.legacyKey().dimension().equals(
                world.dimension().identifier().toString())&&
                v.arrival().distSqr(pos)<=96*96.0).isPresent();
    }

    /**
     * Any pending animal lead is dropped so that one started under an earlier journey cannot be
     * confirmed later.
     */
    public static void accepted(ServerLevel world,ServerPlayer player){
        PlayerQuestData data=data(world,player.getUUID());
        target(world,data).ifPresent(v->ArtifactJourneyProgress.begin(data,v.id()));
        FLOCKS.remove(player.getUUID());
        QuestState.get(world.getServer()).setDirty();
    }

    /**
     * The player must have exactly one council anchor from the near query at (8,8) that may spawn
     * now and whose village the player manages. With zero or several candidates nothing changes
     * and the player is told a council is required.
     */
    public static boolean council(ServerPlayer player,String action){
        if(!(player.level() instanceof ServerLevel world)||!world.getServer().isSameThread()||
                !player.isAlive()||player.isSpectator())return false;
        LivingKingdomsState state=LivingKingdomsState.get(world.getServer());
        PlayerQuestData data=data(world,player.getUUID());
        List<KingdomAnchorRegistry.AnchorView> candidates=state.anchors().near(
                        world.dimension().identifier().toString(),player.blockPosition(),8,8).stream()
                .filter(a->a.role()==BuildingScanner.Role.COUNCIL&&
                        state.anchors().maySpawn(a.id(),world.getGameTime())&&
                        state.canManageVillage(player.getUUID(),a.villageId())).toList();
        boolean changed=false;
        if(candidates.size()==1){
            UUID village=candidates.getFirst().villageId();
            // A new target may be picked while the journey is active, or while no story arc is
            // running and the journey is unlocked.
            if(action.equals("target")&&(ArtifactJourneyProgress.active(data)||
                    data.getActiveStoryArc()==null&&unlocked(world,player.getUUID()))){
                changed=ArtifactJourneyProgress.select(data,village);
                FLOCKS.remove(player.getUUID());
            }
            else if(village.equals(ArtifactJourneyProgress.target(data))){
                // Action strings map to choices as "reserve" to 1 and "road" to 2; any other
                // action string becomes 0.
                int choice=action.equals("reserve")?1:action.equals("road")?2:0;
                changed=ArtifactJourneyProgress.choose(data,choice);
                // After the finale, a real choice is also written to the trade route int, and the
                // change is reported even if choose returned false.
                if(choice>0&&data.hasMilestoneFlag("kingdoms.artifacts.finale")){
                    data.setTradeRouteInt("kingdoms.artifacts.choice",choice);
                    changed=true;
                }
            }
        }
        if(changed){
            QuestState.get(world.getServer()).setDirty();
            // The action string is appended directly to the key, so the "reserve" action gives
            // "choice_reserve".
            player.sendSystemMessage(Component.translatable(TEXT+
                            (action.equals("target")?"target_changed":"choice_"+action)),false);
            StoryQuestService.completeIfEligible(world,player);
        }
        else player.sendSystemMessage(Component.translatable(TEXT+"council_required"),false);
        return changed;
    }

    /**
     * Maps each deed to the archive item that must be carried. Deeds without an item, such as
     * DELIVERY and ARRIVAL, get null, and confirmed rejects those, so they are only recorded by
     * calling save directly.
     */
    private static GuildArchiveService.ArchiveItem tool(ArtifactJourneyProgress.Deed deed){
        return switch(deed){
            case NAVIGATE->GuildArchiveService.ArchiveItem.SURVEYORS_COMPASS;
            case LEDGER->GuildArchiveService.ArchiveItem.CARAVAN_LEDGER;
            case SIGIL->GuildArchiveService.ArchiveItem.WAYFARERS_SIGIL;
            case FLOCK->GuildArchiveService.ArchiveItem.SHEPHERD_FLUTE;
            case HIVE->GuildArchiveService.ArchiveItem.APIARISTS_SMOKER;
            case REACH->GuildArchiveService.ArchiveItem.STARREACH_RING;
            case CHECK->GuildArchiveService.ArchiveItem.VILLAGE_CHECK;
            case SEAL->GuildArchiveService.ArchiveItem.MERCHANT_SEAL;
            case SATCHEL->GuildArchiveService.ArchiveItem.GUILD_COURIERS_SATCHEL;
            case HORN->GuildArchiveService.ArchiveItem.ROADWARDEN_HORN;
            default->null;
        };
    }

    /**
     * The player must be alive, not spectating, on the server thread, with an active journey, and
     * must be both eligible for and carrying a valid copy of the deed's item. Every deed except
     * SEAL and SATCHEL also needs a local effect position. Each call uses a fresh random receipt.
     */
    public static boolean confirmed(ServerLevel world,ServerPlayer player,
                                    ArtifactJourneyProgress.Deed deed,BlockPos effect){
        if(world==null||player==null||!world.getServer().isSameThread()||
                !player.isAlive()||player.isSpectator())return false;
        PlayerQuestData data=data(world,player.getUUID());
        GuildArchiveService.ArchiveItem item=tool(deed);
        if(!ArtifactJourneyProgress.active(data)||item==null||
                !GuildArchiveService.eligible(world,player,item)||
                !GuildArchiveService.hasValidInInventory(world,player,item))return false;
        if(deed!=ArtifactJourneyProgress.Deed.SEAL&&deed!=ArtifactJourneyProgress.Deed.SATCHEL&&
                (effect==null||!local(world,data,effect)))return false;
        return save(world,player,data,deed,ArtifactJourneyProgress.epoch(data),
                UUID.randomUUID().toString());
    }

    /**
     * The deed is recorded against the current target and the given epoch. The player may be null
     * when the owner of a caravan event is offline, so then only the dirty flag is set and no
     * message or completion check runs.
     */
    private static boolean save(ServerLevel world,ServerPlayer player,PlayerQuestData data,
                                ArtifactJourneyProgress.Deed deed,UUID epoch,String receipt){
        boolean changed=ArtifactJourneyProgress.record(data,ArtifactJourneyProgress.
                target(data),epoch,deed,receipt);
        if(changed){
            QuestState.get(world.getServer()).setDirty();
            if(player!=null){
                player.sendSystemMessage(Component.translatable(TEXT+"evidence",
                        Component.translatable(TEXT+"deed."+deed.name().toLowerCase(Locale.ROOT))),false);
                StoryQuestService.completeIfEligible(world,player);
                QuestMasterUiService.refreshIfOpen(world,player);
            }
        }
        return changed;
    }

    /**
     * Works only in chapter 0, on an active journey, while not sneaking, and with the target
     * village in this dimension. The compass is pointed at the arrival point with tracked=false,
     * so it keeps the position without a lodestone block. It returns true whenever the compass was
     * pointed, even if the NAVIGATE deed was already recorded or rejected.
     */
    public static boolean orient(ServerLevel world,ServerPlayer player,ItemStack stack){
        PlayerQuestData data=data(world,player.getUUID());
        if(!ArtifactJourneyProgress.active(data)||
                data.getStoryChapterProgress("artifact_journey")!=0||
                player.isShiftKeyDown())return false;
        Optional<LivingKingdomsState.VillageView> village=target(world,data).filter(
                v->v.legacyKey().dimension().equals(world.dimension().identifier().toString()));
        if(village.isEmpty())return false;
        BlockPos pos=village.get().arrival();
        stack.set(DataComponents.LODESTONE_TRACKER,new LodestoneTracker(Optional.of(
                GlobalPos.of(world.dimension(),pos)),false));
        player.sendSystemMessage(Component.translatable(TEXT+"oriented",
                village.get().name(),pos.getX(),pos.getZ()),false);
        confirmed(world,player,ArtifactJourneyProgress.Deed.NAVIGATE,pos);
        return true;
    }

    /**
     * Snapshot taken when an animal starts following, used by current to reject a lead from
     * another server instance, dimension or journey epoch, or one older than 30 seconds.
     */
    private record Pending(MinecraftServer server,String dimension,UUID epoch,UUID entity,BlockPos position,long tick){}
    // Animals a player has started leading, keyed by player
    private static final Map<UUID,Pending> FLOCKS=new HashMap<>();

    /**
     * A lead starts only in chapter 1, for a local animal that is at least 6 blocks from the
     * player (squared 36). When 128 players already have entries, new players are ignored, while
     * an existing entry can still be replaced by a newer animal.
     */
    public static void following(ServerLevel world,ServerPlayer player,Animal animal){
        PlayerQuestData data=data(world,player.getUUID());
        if(!ArtifactJourneyProgress.active(data)||
                data.getStoryChapterProgress("artifact_journey")!=1||
                !local(world,data,animal.blockPosition())||
                animal.distanceToSqr(player)<36||
                FLOCKS.size()>=128&&!FLOCKS.containsKey(player.getUUID()))return;
        FLOCKS.put(player.getUUID(),new Pending(world.getServer(),world.dimension().
                identifier().toString(),ArtifactJourneyProgress.epoch(data),animal.getUUID(),
                animal.blockPosition(),world.getGameTime()));
    }

    /**
     * The lever must be flipped in chapter 2 near the target, outside creative and spectator mode,
     * with a valid owned Starreach Ring in the offhand and its reach modifier applied. The block
     * is read again afterwards, and only a real change of POWERED on the same block counts.
     */
    public static void leverChanged(ServerLevel world,ServerPlayer player,
                                    BlockPos pos,BlockState before){
        PlayerQuestData data=data(world,player.getUUID());
        if(!ArtifactJourneyProgress.active(data)||
                data.getStoryChapterProgress("artifact_journey")!=2||
                !(before.getBlock() instanceof LeverBlock)||!local(world,data,pos))return;
        if(player.isCreative()||player.isSpectator()||!GuildArchiveService.isValidOwnedStack(
                world,player,player.getOffhandItem(),GuildArchiveService.ArchiveItem.STARREACH_RING))return;
        AttributeInstance range=player.getAttribute(Attributes.BLOCK_INTERACTION_RANGE);
        Identifier reach=Identifier.fromNamespaceAndPath("village-quest","starreach_ring_reach");
        if(range==null||!range.hasModifier(reach))return;
        // Squared distance from the eye to the lever block's centre.
        double distance=new Vec3(pos.getX()+.5,pos.getY()+.5,pos.getZ()+.5).distanceToSqr(player.getEyePosition());
        // Normal reach is taken as the current range minus 2, floored at 0. For example, a range
        // of 6.5 gives 4.5.
        double normal=Math.max(0,range.getValue()-2);
        if(!leverReach(distance,normal,range.getValue())||!world.hasChunkAt(pos))return;
        BlockState after=world.getBlockState(pos);
        if(after.getBlock()==before.getBlock()&&after.hasProperty(LeverBlock.POWERED)&&
                after.getValue(LeverBlock.POWERED)!=before.getValue(LeverBlock.POWERED))
            confirmed(world,player,ArtifactJourneyProgress.Deed.REACH,pos);
    }

    // True only beyond normal reach but still within the extended reach
    static boolean leverReach(double distanceSquared,double normal,double extended){
        // Both bounds are widened by half a block for the lever. With normal 4.5 and extended 6.5,
        // the squared distance must be above 25 and at most 49, that is, between 5 and 7 blocks.
        // Non-finite input, a negative normal reach, or an extended reach not above normal gives
        // false.
        final double leverHitbox=0.5;
        return Double.isFinite(distanceSquared)&&Double.isFinite(normal)&&
                Double.isFinite(extended)&&normal>=0&&extended>normal&&
                distanceSquared>(normal+leverHitbox)*(normal+leverHitbox)&&
                distanceSquared<=(extended+leverHitbox)*(extended+leverHitbox);
    }

    /**
     * The server check compares references, so a lead left over from another server instance in
     * the same JVM is stale. The age must be between 0 and 600 ticks.
     */
    private static boolean current(Pending p,ServerLevel world,PlayerQuestData data){
        return p.server==world.getServer()&&p.dimension.equals(world.dimension().identifier().toString())&&
                p.epoch!=null&&p.epoch.equals(ArtifactJourneyProgress.epoch(data))&&
                ArtifactJourneyProgress.active(data)&&world.getGameTime()>=p.tick&&
                world.getGameTime()-p.tick<=30*20L;
    }

    public static void tick(ServerLevel world,ServerPlayer player){
        PlayerQuestData data=data(world,player.getUUID());
        // A player who changed level loses any pending lead.
        if(player.level()!=world){FLOCKS.remove(player.getUUID());return;}
        // The lead is checked only on game ticks divisible by 10.
        if(world.getGameTime()%10!=0)return;
        Pending follow=FLOCKS.get(player.getUUID());
        // A stale entry is removed. A current entry whose animal fails the checks is kept until it
        // expires, so the player can keep trying for up to 30 seconds.
        if(follow!=null){
            if(!current(follow,world,data))FLOCKS.remove(player.getUUID());
            else if(world.getEntity(follow.entity) instanceof Animal animal&&animal.isAlive()&&
                    !animal.isRemoved()&&animal.distanceToSqr(player)<=9&&
                    animal.blockPosition().distSqr(follow.position)>=16&&
                    world.hasChunkAt(animal.blockPosition())&&
                    world.getBlockState(animal.blockPosition().below()).isSolid()&&
                    animal.onGround()&&!animal.isInWater()&&!animal.isOnFire()){
                confirmed(world,player,ArtifactJourneyProgress.Deed.FLOCK,animal.blockPosition());
                FLOCKS.remove(player.getUUID());
            }
        }
    }

    /**
     * Only an active route leading to the target village counts. The cargo is stored either when
     * the SATCHEL deed is newly confirmed here, or when it was already recorded in chapter 3 and
     * the satchel is still carried, so a later pack replaces the tracked cargo.
     */
    public static void packed(ServerLevel world,ServerPlayer player,
                              int sequence,int route,UUID contract){
        PlayerQuestData data=data(world,player.getUUID());
        Optional<KingdomRouteConnections.Connection> connection=KingdomRouteConnections.route(
                LivingKingdomsState.get(world.getServer()),VillageLifeState.get(world.getServer()),
                player.getUUID(),data,route);
        if(connection.filter(c->c.active()&&c.destination().equals(
                ArtifactJourneyProgress.target(data))).isEmpty())return;
        if(confirmed(world,player,ArtifactJourneyProgress.Deed.SATCHEL,player.blockPosition())||
                ArtifactJourneyProgress.active(data)&&
                        data.getStoryChapterProgress("artifact_journey")==3&&
                        ArtifactJourneyProgress.has(data,ArtifactJourneyProgress.Deed.SATCHEL)&&
                        GuildArchiveService.hasValidInInventory(world,player,
                                GuildArchiveService.ArchiveItem.GUILD_COURIERS_SATCHEL)){
            ArtifactJourneyProgress.pack(data,connection.get().id(),sequence,contract);
            QuestState.get(world.getServer()).setDirty();
        }
    }

    /**
     * Can run for an offline owner, so save receives a possibly null player. The delivery must
     * match the cargo stored by packed, and the receipt is built from the route id and sequence
     * rather than at random, so the same cargo always produces the same receipt.
     */
    public static void delivered(ServerLevel world,UUID owner,int route,int sequence,UUID contract){
        PlayerQuestData data=data(world,owner);
        if(!ArtifactJourneyProgress.active(data))return;
        Optional<KingdomRouteConnections.Connection> connection=KingdomRouteConnections.route(
                LivingKingdomsState.get(world.getServer()),VillageLifeState.get(world.getServer()),
                owner,data,route);
        if(connection.filter(c->c.active()&&c.destination().equals(ArtifactJourneyProgress.target(data))&&
                ArtifactJourneyProgress.matchesCargo(data,c.id(),sequence,contract)).isPresent())
            save(world,world.getServer().getPlayerList().getPlayer(owner),data,
                    ArtifactJourneyProgress.Deed.DELIVERY,ArtifactJourneyProgress.epoch(data),
                    connection.get().id()+":"+sequence);
    }

    /**
     * Any active arrival on a route to the target counts. The receipt joins the route id and the
     * current game time, for example "7:120000".
     */
    public static void arrived(ServerLevel world,UUID owner,int route){
        PlayerQuestData data=data(world,owner);
        if(!ArtifactJourneyProgress.active(data))return;
        Optional<KingdomRouteConnections.Connection> connection=KingdomRouteConnections.route(
                LivingKingdomsState.get(world.getServer()),VillageLifeState.get(world.getServer()),
                owner,data,route);
        if(connection.filter(c->c.active()&&c.destination().equals(
                ArtifactJourneyProgress.target(data))).isPresent())
            save(world,world.getServer().getPlayerList().getPlayer(owner),data,
                    ArtifactJourneyProgress.Deed.ARRIVAL,ArtifactJourneyProgress.epoch(data),
                    connection.get().id()+":"+world.getGameTime());
    }

    public static void disconnected(UUID owner){FLOCKS.remove(owner);}
    /**
     * Drops all pending leads for every player.
     */
    public static void reset(){FLOCKS.clear();}
}

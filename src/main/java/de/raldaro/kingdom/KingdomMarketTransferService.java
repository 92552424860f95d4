/*
 * Runs a player's market trade request through a chain of world checks before handing it to a
 * MarketTradeCoordinator, and resumes unfinished trades when a player joins. execute and
 * reconcilePlayer each build a coordinator per call. The coordinator binds the shared market
 * ledger, the player's quest data and inventory, a persistent per-player proof attachment, a save
 * barrier, the currency update and the story preparation hook. Every coordinator result passes
 * through finish, which fires the story notice for a committed receipt. A quote whose receipt
 * already exists in the ledger is reconciled rather than executed again.
 */
package de.raldaro.kingdom;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.economy.CurrencyService;
import de.raldaro.entity.KingdomNpcEntity;
import de.raldaro.shrine.VillageIntroRequestService;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.attachment.v1.AttachmentRegistry;
import net.fabricmc.fabric.api.attachment.v1.AttachmentTarget;
import net.fabricmc.fabric.api.attachment.v1.AttachmentType;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public final class KingdomMarketTransferService {
   /**
    * Persisted NBT proof attached to the player and copied on death, so the player-side proof of
    * an interrupted trade survives a respawn.
    */
   private static final AttachmentType<Tag> PROOF=AttachmentRegistry.create(Identifier.parse("village-quest:market_transfer"),builder->builder.persistent(MarketPlayerProofCodec.CODEC).copyOnDeath());
   private KingdomMarketTransferService(){}
   public static void register(){ServerPlayConnectionEvents.JOIN.register((handler,sender,server)->reconcilePlayer(handler.player));}
   public static MarketTradeCoordinator.Result execute(ServerPlayer actor,KingdomMarketLedger.Quote quote,MarketInventoryPlan plan){
      // Checked before the other guards so a player held by the intro request gets HELD rather
      // than REJECTED; the null test is needed because this check runs first.
      if(actor!=null&&VillageIntroRequestService.blocksActions(actor.level(),actor.getUUID()))return MarketTradeCoordinator.Result.HELD;
      // Trades run only on the server thread, and only for the live, non-spectating player the
      // quote was issued to.
      if(actor==null||quote==null||!actor.level().getServer().isSameThread()||!actor.getUUID().equals(quote.actor())||!actor.isAlive()||actor.isSpectator()||actor.isRemoved())return MarketTradeCoordinator.Result.REJECTED;
      ServerLevel world=actor.level();
      LivingKingdomsState state=LivingKingdomsState.get(world.getServer());
      KingdomMarketLedger ledger=state.markets();
      // An existing receipt means this quote was already started, so the call resumes it through
      // reconcile instead of trading twice.
      if(ledger.receipt(quote.id()).isPresent())return finish(actor,quote.id(),coordinator(actor,state).reconcile(quote.id()));
      if(quote.side()==KingdomMarketLedger.Side.SELL&&(!KingdomMarketSourceService.ready(world.getServer())||!ledger.sourceAllows(quote)))return MarketTradeCoordinator.Result.REJECTED;
      Optional<KingdomMarketLedger.VisitView>visit=ledger.visitById(quote.visit());Optional<KingdomPersonRegistry.View>person=state.people().person(quote.trader());
      // The trader must be a living KingdomNpcEntity within 8 blocks, since 64 is the squared
      // distance. Its chunk must be loaded, and the NPC must still be available as that same
      // trader.
      if(visit.isEmpty()||!visit.get().open()||person.isEmpty()||person.get().body()==null||!(world.getEntity(person.get().body())instanceof KingdomNpcEntity npc)||!npc.isAlive()||actor.distanceToSqr(npc)>64D||!world.hasChunkAt(npc.blockPosition())||KingdomNpcService.available(world,npc).filter(p->p.id().equals(quote.trader())).isEmpty())return MarketTradeCoordinator.Result.REJECTED;
      Optional<KingdomAnchorRegistry.AnchorView>anchor=state.anchors().official(visit.get().market(),BuildingScanner.Role.MARKET);
      if(!KingdomNpcService.tradeAllowed(world,actor,quote.trader(),visit.get().market()))return MarketTradeCoordinator.Result.REJECTED;
      // The market's official anchor must permit trading at the overworld game time, and its
      // report must list the NPC's block as walkable, so the trader has to stand inside the
      // scanned market.
      if(anchor.isEmpty()||!state.anchors().mayTrade(anchor.get().id(),world.getServer().overworld().getGameTime())||state.anchors().report(anchor.get().id()).filter(r->r.walkable().contains(npc.blockPosition())).isEmpty())return MarketTradeCoordinator.Result.REJECTED;
      if(quote.side()==KingdomMarketLedger.Side.SELL&&!KingdomMarketDemandService.observe(actor,person.get().village()))return MarketTradeCoordinator.Result.REJECTED;
      // The overworld game time serves as the trade clock, the same value the anchor check used.
      return finish(actor,quote.id(),coordinator(actor,state).execute(quote,plan,world.getServer().overworld().getGameTime()));
   }
   public static void reconcilePlayer(ServerPlayer actor){
      if(actor==null||actor.isRemoved()||!actor.level().getServer().isSameThread())return;
      // Players whose connection no longer accepts messages, or who are held by the intro request,
      // get nothing reconciled on this call.
      if(actor.connection!=null&&!actor.connection.isAcceptingMessages()||VillageIntroRequestService.blocksActions(actor.level(),actor.getUUID()))return;
      LivingKingdomsState state=LivingKingdomsState.get(actor.level().getServer());MarketTradeCoordinator coordinator=coordinator(actor,state);
      List<KingdomMarketLedger.ReceiptView>rows=state.markets().pending(actor.getUUID());
      for(KingdomMarketLedger.ReceiptView row:rows)finish(actor,row.id(),coordinator.reconcile(row.id()));
      // The wallet marker may name a receipt missing from the pending list; it is reconciled too,
      // but skipped when already handled above, so no receipt is reconciled twice in one pass.
      QuestState.get(actor.level().getServer()).getPlayerData(actor.getUUID()).marketWallet().marker().filter(m->rows.stream().noneMatch(r->r.id().equals(m.receipt()))).ifPresent(m->finish(actor,m.receipt(),coordinator.reconcile(m.receipt())));
   }
   private static MarketTradeCoordinator.Result finish(ServerPlayer actor,java.util.UUID receipt,MarketTradeCoordinator.Result result){
      // Only COMMITTED triggers the story callback; every other result passes through unchanged.
      if(result==MarketTradeCoordinator.Result.COMMITTED)KingdomStoryService.marketCommitted(actor.level(),actor,receipt);
      return result;
   }
   private static MarketTradeCoordinator coordinator(ServerPlayer actor,LivingKingdomsState state){
      QuestState quests=QuestState.get(actor.level().getServer());AttachmentTarget target=actor;
      // Proof reads and writes go through tag copies, so the coordinator never holds the stored
      // attachment tag itself; originalWallet returns null for owners without quest data.
      MarketTradeCoordinator.PlayerProof playerProof=new MarketTradeCoordinator.PlayerProof(){public Tag get(){Tag proof=target.getAttached(PROOF);return proof==null?null:proof.copy();}public void set(CompoundTag tag){target.setAttached(PROOF,tag.copy());}public MarketWalletJournal originalWallet(UUID owner){PlayerQuestData data=quests.getPlayersView().get(owner);return data==null?null:data.marketWallet();}};
      // The story hook reports a quote whose story context could not be prepared by throwing
      // IllegalStateException rather than returning a value.
      return new MarketTradeCoordinator(state.markets(),actor.getUUID(),quests.getPlayerData(actor.getUUID()),actor.getInventory(),playerProof,actor.registryAccess(),()->NativeMarketSaveBarrier.persist(actor,state,quests),after->CurrencyService.applyMarketReceipt(actor.level(),actor.getUUID(),after),quote->{if(!KingdomStoryService.prepareMarketTrade(actor.level(),actor,quote))throw new IllegalStateException("Unconfirmed story context");});
   }
}

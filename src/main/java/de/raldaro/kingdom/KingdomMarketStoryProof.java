/*
 * Records which players share a market trade's story credit. The record is a pipe-delimited proof
 * string stored on the acting player's quest data, and the credit is awarded later once the trade
 * is known to be committed. prepare writes the proof before a trade runs and snapshots each
 * eligible recipient's target epoch. complete and completeNative read the proof back, accept it
 * only for the same actor, receipt and host, and record the deed for recipients whose epoch has
 * not changed since. Stored text is read only through parse and id, so malformed or non-canonical
 * proofs are treated as absent.
 */
package de.raldaro.kingdom;

import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.stream.Collectors;

final class KingdomMarketStoryProof {
   /**
    * Key under which the proof string lives among the actor's trade route strings; only the
    * actor's own record holds it.
    */
   static final String KEY = "kingdoms.market.story.proof";
   private KingdomMarketStoryProof() {
   }
   private record Proof(UUID actor,UUID receipt,UUID host,Map<UUID,UUID>recipients){}
   static boolean prepare(QuestState quests,UUID actor,UUID receipt,UUID host,List<UUID>recipients){
      // Up-front limits are at most four recipients, no duplicates, and no null or NONE identity
      // anywhere, matching the limits parse enforces on read.
      if(quests==null||!valid(actor)||!valid(receipt)||!valid(host)||recipients==null||recipients.size()>4||recipients.stream().anyMatch(id->!valid(id))||new HashSet<>(recipients).size()!=recipients.size())return false;
      PlayerQuestData data=quests.getPlayersView().get(actor);
      if(data==null)return false;
      String previous=data.getTradeRouteString(KEY);
      Optional<Proof> old=parse(previous);
      // A non-empty stored value that does not parse, or that belongs to another actor, blocks the
      // write instead of being replaced.
      if(!previous.isEmpty()&&(old.isEmpty()||!old.get().actor.equals(actor)))return false;
      // Repeating prepare for the same receipt leaves the stored proof untouched and succeeds only
      // if the host also matches, so a retry cannot move credit to another host.
      if(old.isPresent()&&old.get().receipt.equals(receipt))return old.get().host.equals(host);
      TreeMap<UUID,UUID>eligible=new TreeMap<>();
      // Recipients count only when the actor itself targets this host and is in the list. Each
      // recipient must also target the host and have an epoch, which is stored so complete can
      // skip members who later changed targets.
      if(host.equals(KingdomStoryProgress.target(data))&&recipients.contains(actor))for(UUID id:recipients){PlayerQuestData member=quests.getPlayersView().get(id);if(member==null||!host.equals(KingdomStoryProgress.target(member)))continue;UUID epoch=KingdomStoryProgress.targetEpoch(member,true);if(epoch!=null)eligible.put(id,epoch);}
      // If the actor did not qualify, no one is credited; the proof is still written with an empty
      // recipient field, which parse accepts.
      if(!eligible.containsKey(actor))eligible.clear();
      // TreeMap ordering makes the rows deterministic for the same set, e.g. two recipients always
      // serialize as "a@e1,b@e2" in UUID order.
      String rows=eligible.entrySet().stream().map(row->row.getKey()+"@"+row.getValue()).collect(Collectors.joining(","));
      // Format: version|actor|receipt|host|recipient@epoch,...
      data.setTradeRouteString(KEY,"1|"+actor+"|"+receipt+"|"+host+"|"+rows);
      quests.setDirty();
      return true;
   }
   static Set<UUID> completeNative(QuestState quests,KingdomMarketLedger ledger,UUID actor,UUID receipt){
      if(ledger==null||ledger.readOnly())return Set.of();
      Optional<KingdomMarketLedger.ReceiptView>actual=ledger.receipt(receipt);
      // Only a committed receipt that the ledger marks natively acknowledged, and that was quoted
      // for this same actor, can award credit.
      if(actual.isEmpty()||actual.get().phase()!=KingdomMarketLedger.Phase.COMMITTED||!ledger.nativeAcknowledged(receipt)||!actual.get().quote().actor().equals(actor))return Set.of();
      Optional<KingdomMarketLedger.VisitView>visit=ledger.visitById(actual.get().quote().visit());
      if(visit.isEmpty()||quests==null)return Set.of();
      HashSet<UUID>changed=new HashSet<>(complete(quests,actor,receipt,visit.get().market(),true));
      // The actor's own project deed is recorded apart from the shared recipient credit. It adds
      // the actor to the result only when recordProject reports a change.
      if(KingdomStoryProgress.recordProject(quests.getPlayersView().get(actor),visit.get().market(),KingdomStoryProgress.Deed.MARKET_TRADE,"market:"+receipt,true)){quests.setDirty();changed.add(actor);}
      return Set.copyOf(changed);
   }
   static Set<UUID> complete(QuestState quests,UUID actor,UUID receipt,UUID host,boolean committedAndAcknowledged){
      // Callers that cannot confirm commitment pass false and get an empty result without any data
      // being touched.
      if(!committedAndAcknowledged||quests==null||!valid(actor)||!valid(receipt)||!valid(host))return Set.of();
      PlayerQuestData data=quests.getPlayersView().get(actor);
      if(data==null)return Set.of();
      Optional<Proof> parsed=parse(data.getTradeRouteString(KEY));
      if(parsed.isEmpty())return Set.of();
      Proof proof=parsed.get();
      if(!proof.actor.equals(actor)||!proof.receipt.equals(receipt)||!proof.host.equals(host))return Set.of();
      HashSet<UUID>changed=new HashSet<>();
      // The current epoch is read with false here, against true in prepare; a recipient whose
      // epoch differs from the snapshot gets nothing, and one is reported only when record reports
      // a change.
      proof.recipients.forEach((id,epoch)->{PlayerQuestData member=quests.getPlayersView().get(id);if(member!=null&&epoch.equals(KingdomStoryProgress.targetEpoch(member,false))&&KingdomStoryProgress.record(member,host,KingdomStoryProgress.Deed.MARKET_TRADE,"market:"+receipt,true))changed.add(id);});
      if(!changed.isEmpty())quests.setDirty();
      return Set.copyOf(changed);
   }
   private static Optional<Proof> parse(String raw){
      if(raw==null||raw.isEmpty()||raw.length()>512)return Optional.empty();
      // The -1 limit keeps a trailing empty recipient field, so "1|a|r|h|" still yields five
      // fields.
      String[] fields=raw.split("\\|",-1);
      if(fields.length!=5||!fields[0].equals("1"))return Optional.empty();
      try{
         UUID actor=id(fields[1]),receipt=id(fields[2]),host=id(fields[3]);
         TreeMap<UUID,UUID>recipients=new TreeMap<>();
         // More than four rows, a row without exactly one "@", a bad UUID or a repeated recipient
         // voids the whole proof.
         if(!fields[4].isEmpty()){String[] rows=fields[4].split(",",-1);if(rows.length>4)return Optional.empty();for(String row:rows){String[] pair=row.split("@",-1);if(pair.length!=2)return Optional.empty();if(recipients.putIfAbsent(id(pair[0]),id(pair[1]))!=null)return Optional.empty();}}
         // A non-empty recipient list must include the actor, the same rule prepare follows before
         // writing.
         return !recipients.isEmpty()&&!recipients.containsKey(actor)?Optional.empty():Optional.of(new Proof(actor,receipt,host,Map.copyOf(recipients)));
      }catch(IllegalArgumentException invalid){return Optional.empty();}
   }
   /**
    * Comparing against toString rejects anything but the lowercase canonical form, so an uppercase
    * copy of a valid UUID fails; both this and UUID.fromString throw IllegalArgumentException,
    * which parse catches.
    */
   private static UUID id(String raw){UUID id=UUID.fromString(raw);if(!valid(id)||!id.toString().equals(raw))throw new IllegalArgumentException("Invalid identity");return id;}
   /**
    * NONE is treated like null, so it can never serve as an actor, host, receipt or recipient.
    */
   private static boolean valid(UUID id){return id!=null&&!id.equals(BuildingSessionPolicy.NONE);}
}

/*
 * Hooks entity load and unload events so that each non-preview KingdomNpcEntity is matched against
 * the persistent person registry, using the ticket in its identity header with its entity UUID as
 * the body. On load the NPC starts with AI switched off, and reactivate switches it on only when
 * the registry accepts that exact generation and body in this dimension; outdated bodies are
 * discarded. available is the shared check that the interaction paths use before acting. interact
 * sends tavern guests, market traders and staff to separate dialogue, then records contact and
 * story deeds and calls the crisis, autonomy and attack services. Reputation is tracked per
 * generation through reputationIdentity.
 */
package de.raldaro.kingdom;

import de.raldaro.caravan.KingdomRouteConnections;
import de.raldaro.data.PlayerQuestData;
import de.raldaro.data.QuestState;
import de.raldaro.entity.KingdomNpcEntity;
import de.raldaro.quest.special.FriendsQuestService;
import de.raldaro.reputation.SocialReputationData;
import de.raldaro.reputation.SocialReputationRules;
import de.raldaro.reputation.SocialReputationService;
import de.raldaro.shrine.VillageContactService;
import de.raldaro.village.VillageLifeState;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Connects Fabric entity lifecycle events with the persistent registry. */
public final class KingdomNpcService {
    private KingdomNpcService() {}

    public static void register() {
        KingdomNpcController.register();
        ServerEntityEvents.ENTITY_LOAD.register(KingdomNpcService::loaded);
        ServerEntityEvents.ENTITY_UNLOAD.register(KingdomNpcService::unloaded);
    }

    private static void loaded(Entity entity, ServerLevel world) {
        // Preview entities never touch the registry.
        if (!(entity instanceof KingdomNpcEntity npc) || npc.isPreview()) return;
        KingdomPersonRegistry registry = LivingKingdomsState.get(world.getServer()).people();
        // AI stays off until reactivation succeeds, so a body the registry does not accept stays
        // inert.
        npc.setNoAi(true);
        // When reactivation fails and the registry holds this person with a different generation
        // or body, this entity is an outdated copy and is discarded; an unknown or matching person
        // is left in place without AI.
        if (!reactivate(world, npc)) npc.identity().ticket(npc.getUUID()).ifPresent(ticket -> registry.person(ticket.person()).filter(person -> person.generation()!=ticket.generation() || !Objects.equals(person.body(),ticket.body())).ifPresent(person -> npc.discard()));
    }

    /** Permits only the exact Ticket generation and Body that the registry currently trusts. */
    static boolean reactivate(ServerLevel world, KingdomNpcEntity npc) {
        LivingKingdomsState state = LivingKingdomsState.get(world.getServer());
        KingdomPersonRegistry registry = state.people();
        Optional<KingdomPersonRegistry.Ticket> ticket = npc.identity().ticket(npc.getUUID());
        // While tavern guest data is read-only, guests are not reactivated; they stay inert rather
        // than being discarded.
        if (ticket.isPresent() && state.tavernGuests().readOnly()
                && registry.person(ticket.get().person()).filter(p -> p.guest()>=0).isPresent()) return false;
        // The person must exist, its village must be known and lie in this world's dimension, and
        // markLoaded must accept the generation and body; markLoaded runs only once the earlier
        // checks pass.
        if (ticket.isEmpty() || registry.person(ticket.get().person()).flatMap(person -> state.village(person.village()))
                .filter(town -> town.legacyKey().dimension().equals(world.dimension().identifier().toString())).isEmpty()
                || !registry.markLoaded(ticket.get().person(), ticket.get().generation(), ticket.get().body())) return false;
        KingdomPersonRegistry.View person = registry.person(ticket.get().person()).orElseThrow();
        // A guest whose visit is no longer the active one for its village is dismissed from the
        // registry and removed from the world.
        if (person.guest() >= 0 && state.tavernGuests().active(person.village()) != person.guest()) {
            registry.dismiss(person.id(), person.generation(), person.body());npc.discard();return false;
        }
        // The appearance is refreshed from a fresh registry view after loading has been marked.
        npc.setNoAi(false);npc.refreshAppearance(registry.person(ticket.get().person()).orElseThrow());
        return true;
    }

    /**
     * Unload reports the last block position for any ticket, without first checking available.
     */
    private static void unloaded(Entity entity, ServerLevel world) {
        if (entity instanceof KingdomNpcEntity npc && !npc.isPreview()) npc.identity().ticket(npc.getUUID())
                .ifPresent(ticket -> LivingKingdomsState.get(world.getServer()).people()
                        .unloaded(ticket.person(), ticket.generation(), ticket.body(), npc.blockPosition()));
    }

    /** Ends any tavern guest visit and records the Person's death in the registry. */
    public static void died(ServerLevel world, KingdomNpcEntity npc) {
        // The guest visit ends only while this body is still the available presence, but the death
        // is reported for any ticket, leaving the registry to match the generation and body.
        available(world,npc).filter(p -> p.guest()>=0)
                .ifPresent(p -> LivingKingdomsState.get(world.getServer()).tavernGuests().end(p.village(),world.getOverworldClockTime()));
        npc.identity().ticket(npc.getUUID()).ifPresent(
                ticket -> LivingKingdomsState.get(world.getServer()).people()
                        .died(ticket.person(), ticket.generation(), ticket.body()));
    }

    /** Resolves whether this exact Body and Ticket generation are the current living Presence. */
    public static Optional<KingdomPersonRegistry.View> available(ServerLevel world, KingdomNpcEntity npc) {
        LivingKingdomsState state = LivingKingdomsState.get(world.getServer());
        KingdomPersonRegistry registry = state.people();
        // Empty unless the registry accepts this ticket, the person exists, any guest visit is the
        // active one, and the home village lies in this world's dimension.
        return npc.identity().ticket(npc.getUUID())
                .filter(ticket -> registry.available(ticket.person(), ticket.generation(), ticket.body()))
                .flatMap(ticket -> registry.person(ticket.person()))
                .filter(person -> person.guest()<0 || state.tavernGuests().active(person.village())==person.guest())
                .filter(person -> state.village(person.village()).filter(v -> v.legacyKey()
                        .dimension().equals(world.dimension().identifier().toString())).isPresent());
    }

    /** Maps every Ticket generation to its independent social identity. */
    public static UUID reputationIdentity(UUID person, long generation) {
        // Name-based UUIDs are deterministic, so the same person and generation always map to the
        // same identity; a new generation gets a fresh one, and earlier warnings do not carry over
        // to it.
        return UUID.nameUUIDFromBytes(("kingdom-person/" + person + "/" + generation).getBytes(StandardCharsets.UTF_8));
    }

    /** Returns whether the given town's reputation rules and this Person's trader warning let the player trade. */
    public static boolean tradeAllowed(ServerLevel world, ServerPlayer actor, UUID person, UUID village) {
        // With social reputation off, trading is always allowed.
        if (!SocialReputationService.enabled()) return true;
        Optional<LivingKingdomsState.VillageView> town = LivingKingdomsState.get(world.getServer()).village(village);
        // An unknown village refuses the trade.
        if (town.isEmpty()) return false;
        QuestState quests = QuestState.get(world.getServer());
        SocialReputationData social = quests.getPlayerData(actor.getUUID()).socialReputation();
        // An unknown person falls back to the raw UUID as its reputation identity.
        UUID identity = LivingKingdomsState.get(world.getServer()).people().person(person)
                .map(p -> reputationIdentity(p.id(), p.generation())).orElse(person);
        // Both must hold: no active trader warning, and an allowed CARAVAN_TRADE decision for the
        // town's legacy key.
        return !social.traderWarningActive(identity, quests.socialServerTick())
                && SocialReputationRules.decision(SocialReputationRules.ServiceKind.CARAVAN_TRADE, social,
                town.get().legacyKey()).allowed();
    }

    /** Sends a private refusal when the player has an active trader warning for this Person. */
    public static boolean refuses(ServerLevel world, ServerPlayer actor, KingdomNpcEntity npc) {
        Optional<KingdomPersonRegistry.View> person = available(world, npc);
        // Refuses only when this body is the available presence and social reputation is enabled.
        if (person.isEmpty() || !SocialReputationService.enabled()) return false;
        QuestState quests = QuestState.get(world.getServer());
        KingdomPersonRegistry.View p = person.get();
        if (!quests.getPlayerData(actor.getUUID()).socialReputation()
                .traderWarningActive(reputationIdentity(p.id(), p.generation()), quests.socialServerTick()))
            return false;
        NpcSpeechService.privateRefusal(actor, npc, p.id());
        return true;
    }

    /** Handles player interaction using registry-derived Presence and Village context. */
    public static void interact(ServerLevel world, ServerPlayer actor, KingdomNpcEntity npc) {
        // 64 is an 8-block reach, squared, to match distanceToSqr.
        if (!npc.isAlive() || npc.isSleeping() || actor.distanceToSqr(npc) > 64D) return;
        Optional<KingdomPersonRegistry.View> person = available(world, npc);
        if (person.isEmpty()) return;
        KingdomPersonRegistry.View view = person.get();
        // Guests are handled elsewhere, without the look-at or refusal check below.
        if (view.guest()>=0) {KingdomTavernGuestService.interact(world,actor,npc,view);return;}
        LivingKingdomsState state = LivingKingdomsState.get(world.getServer());
        npc.getLookControl().setLookAt(actor.getX(), actor.getEyeY(), actor.getZ());
        // The NPC turns to look at the player before a refusal is sent.
        if (refuses(world, actor, npc)) return;
        if (view.role()==KingdomPersonRegistry.Role.MARKET_TRADER) {
            // A trader away on a visit is checked against the host town's rules, not those of its
            // home.
            UUID host=view.visit()==null?view.village():view.visit();
            if(!tradeAllowed(world,actor,view.id(),host)){MutableComponent line=Component.translatable("message.village-quest.market.case_unresolved",view.name());NpcSpeechService.privateLine(actor,npc,line,line);return;}
            // The greeting is sent only when the market screen actually opened.
            if(KingdomMarketUiService.open(world,actor,npc))marketGreeting(world,actor,npc,view);
            return;
        }
        // available already required this village to exist.
        LivingKingdomsState.VillageView home = state.village(view.village()).orElseThrow();
        QuestState quests = QuestState.get(world.getServer());
        PlayerQuestData data = quests.getPlayerData(actor.getUUID());
        VillageLifeState.Status life = VillageLifeState.get(world.getServer()).status(home.legacyKey());
        // The dialogue key depends on the person, the village life status and whether this player
        // has met the person before.
        MutableComponent line = Component.translatable(KingdomStaffDialogue.key(view, life, KingdomStaffDialogue.seen(data, view.id())), view.name(), home.name());
        Component artifactLine = ArtifactJourneyService.dialogue(world, actor, view);
        // An artifact line replaces the staff line entirely and also suppresses the extra
        // information and the follow-up hint.
        if (artifactLine != null) line = artifactLine.copy();
        else if (view.visit()==null && !npc.isSleeping() && actor.hasLineOfSight(npc)) {
            Optional<Component> information = switch (view.role()) {
                // The inn's predicate counts a trader only if its body is loaded, awake,
                // entity-ticking, still the available presence for the same person, and within 8
                // blocks of its market-day place at the current game time.
                case INNKEEPER -> KingdomStaffInformation.inn(state,view.village(),world.getServer().overworld().getGameTime(),p->{
                    Entity body=world.getEntity(p.body()); if(!(body instanceof KingdomNpcEntity trader)||!trader.isAlive()||trader.isSleeping()
                    ||!world.hasChunkAt(trader.blockPosition())||!world.isPositionEntityTicking(trader.blockPosition())
                    ||available(world,trader).filter(current->current.id().equals(p.id())).isEmpty())return false; return state.marketDays()
                    .place(view.village(),p.id(),world.getServer().overworld().getGameTime())
                    .filter(place->trader.blockPosition().distSqr(place.position())<=64d).isPresent();
                });
                case STOREKEEPER -> KingdomStaffInformation.store(state,actor.getUUID(),view.village(),
                        KingdomRouteConnections.read(state, VillageLifeState.get(world.getServer()), actor.getUUID(), data));
                default -> Optional.empty();
            };
            // The line is copied before appending so the existing component is left unchanged.
            if (information.isPresent()) line = line.copy().append(" ").append(information.get());
        }
        boolean spoken = NpcSpeechService.privateLine(actor, npc, line, line);
        // The clickable hint runs /vq routes, and only after an innkeeper or storekeeper has
        // actually spoken.
        if (spoken && artifactLine==null && !npc.isSleeping() && actor.hasLineOfSight(npc)
                && (view.role()==KingdomPersonRegistry.Role.INNKEEPER || view.role()==KingdomPersonRegistry.Role.STOREKEEPER))
            actor.sendSystemMessage(Component.translatable("message.village-quest.kingdom.staff_info.details")
                    .withStyle(s->s.withColor(0x78B8CC).withClickEvent(new ClickEvent.RunCommand("/vq routes"))), false);
        // The quest data is marked dirty only when remember reports a change.
        if (spoken && artifactLine==null && actor.hasLineOfSight(npc) && KingdomStaffDialogue.remember(data, view.id())) quests.setDirty();

        Optional<KingdomAnchorRegistry.AnchorView> anchor
                = state.anchors().official(view.village(), view.role().anchor);
        // Progress is recorded only if the line was spoken, the person is not visiting, an
        // official anchor for the role exists and may continue at the current game time, and the
        // player can see the NPC.
        if (spoken && view.presence()!=KingdomPersonRegistry.Presence.VISITING && !anchor.isEmpty()
                && state.anchors().mayContinue(anchor.get().id(), world.getServer().overworld().getGameTime())
                && actor.hasLineOfSight(npc)) {
            FriendsQuestService.residentContact(world, actor, view.village(), npc.blockPosition());
            KingdomCrisisService.talk(actor, npc, view);
            KingdomAutonomyService.talk(actor, npc, view);
            if (view.role() == KingdomPersonRegistry.Role.LEADER)
                KingdomAttackService.talk(actor, npc, view.village());
            // Traders earn no story deed.
            KingdomStoryProgress.Deed deed = switch (view.role()) {
                case INNKEEPER -> KingdomStoryProgress.Deed.MEET_INNKEEPER;
                case STOREKEEPER -> KingdomStoryProgress.Deed.MEET_STOREKEEPER;
                case LEADER -> KingdomStoryProgress.Deed.MEET_LEADER;
                case MARKET_TRADER -> null;
            };
            if (deed!=null) KingdomStoryService.recordConfirmed(world, actor, view.village(), deed, "dialogue:"+view.id());
        }
    }

    private static void marketGreeting(ServerLevel world, ServerPlayer actor, KingdomNpcEntity npc, KingdomPersonRegistry.View person) {
        LivingKingdomsState state=LivingKingdomsState.get(world.getServer());QuestState quests=QuestState.get(world.getServer());
        PlayerQuestData data=quests.getPlayerData(actor.getUUID());LivingKingdomsState.VillageView home=state.village(person.village()).orElseThrow();
        // The familiar list is stored as a comma-joined string; splitting an empty string yields a
        // blank entry, which is removed below.
        UUID host=person.visit()==null?person.village():person.visit();ArrayList<String> remembered=new ArrayList<>(Arrays.asList(data.getTradeRouteString("kingdoms.market.familiar").split(",")));
        // For example, the list "a,b,c" with person b sets again to true and becomes "b,a,c"; only
        // the 8 most recent entries are kept.
        boolean again=remembered.contains(person.id().toString());remembered.removeIf(id->id.isBlank()||id.equals(person.id().toString()));remembered.addFirst(person.id().toString());
        data.setTradeRouteString("kingdoms.market.familiar",String.join(",",remembered.stream().limit(8L).toList()));
        Optional<KingdomMarketHomes.Profile> profile=state.marketHomes().profile(home.id());
        // Contact with the home village is established only when it has a market-home profile.
        if(profile.isPresent())VillageContactService.establish(data,home,profile.get().type());
        quests.setDirty();
        // The variant is chosen in priority order: evening travel, then player distrust, then
        // freight (host differs from home and the relation has deliveries), then trusted
        // (reputation on and local trust of at least 40), and otherwise "again." or "hello."
        // followed by the personality.
        String variant=state.marketTravel().evening(host,person.id())?"evening":state.relations().distrusts(actor.getUUID(),home.id())?"careful":
                !host.equals(home.id())&&state.relations().between(home.id(),host).filter(r->r.deliveries()>0).isPresent()?"freight":
                SocialReputationService.enabled()&&data.socialReputation().localTrust(home.legacyKey())>=40?"trusted":(again?"again.":"hello.")+person.personality();
        MutableComponent line=Component.translatable("message.village-quest.market_travel."+variant,person.name(),home.name());
        NpcSpeechService.privateLine(actor,npc,line,line);
    }
}

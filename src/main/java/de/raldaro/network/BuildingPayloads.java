/*
 * Defines the two custom payloads for the building screen: View, a large snapshot of one
 * building's scan, village binding, market layout, recognition and diplomacy state, and Action, a
 * small message carrying a Kind with a session, revision, target, name and index. View is built
 * from nested records (Row, Choice, MarketLayout with Stand and Travel, Recognition, and Diplomacy
 * with Partner, Deal, Relation and Crisis), and each compact constructor checks ranges, allowed
 * string keys and cross-field rules. Because the decoders build values through those same
 * constructors, malformed input fails with an exception both when a payload is built and when it
 * is read. Each codec writes fields in a fixed order and reads them back in exactly that order,
 * using bounded and text as shared guards and writeStands/readStands for the two stand lists.
 */
package de.raldaro.network;

import de.raldaro.kingdom.BuildingScanner;
import de.raldaro.village.VillageNeed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public final class BuildingPayloads {
    /**
     * Sentinel UUID compared with equals: a View built without an explicit binding gets
     * UNREGISTERED when official equals it, any other binding requires both official and
     * selectedVillage to differ from it, and Crisis requires its id to equal it exactly when the
     * phase is none.
     */
    public static final UUID NONE = new UUID(0, 0);

    private BuildingPayloads() {
    }

    /**
     * Action's codec sends this with writeEnum, which encodes the constant's ordinal, so each
     * constant's position is part of the wire format; appending at the end is the only change that
     * leaves existing ordinals intact.
     */
    public enum Kind {
        RECHECK, EXTEND, SELECT, CONFIRM, FOUND, RENAME, RELEASE, MANDATE, CLOSE, REBIND,
        PLACE_ASSIGN, PLACE_REMOVE, PROJECT,
        DIPLOMACY_PAGE, DIPLOMACY_OFFER, DIPLOMACY_ACCEPT, DIPLOMACY_MEETING,
        CRISIS_CHOICE, WORKSITE_CHECK
    }

    /**
     * Sent by ordinal at the end of View's codec, so reordering constants changes what existing
     * values decode to. Any value other than UNREGISTERED makes View demand a non-NONE official
     * and selectedVillage.
     */
    public enum Binding { UNREGISTERED, REGISTERED, CHANGED, ELSEWHERE }

    /**
     * One scan check result. found and required must lie in 0..4096 and there may be at most 64
     * targets, the same limits the View decoder applies before allocating.
     */
    public record Row(BuildingScanner.Check check, boolean passed, int found, int required, List<BlockPos> targets) {
        public Row {
            Objects.requireNonNull(check);
            bounded(found, 4096);
            bounded(required, 4096);
            bounded(targets.size(), 64);
            // Replaces each position with an immutable copy and the list with an unmodifiable one,
            // so a caller's mutable BlockPos objects changed later cannot alter the row. The size
            // check runs first, so a null list fails there with NullPointerException.
            targets = targets.stream().map(BlockPos::immutable).toList();
        }
    }

    /**
     * A selectable village entry. The name may be empty but not longer than 96 chars, matching the
     * writeUtf limit used for it in the codec.
     */
    public record Choice(UUID id, String name) {
        public Choice {
            Objects.requireNonNull(id);
            text(name, 96);
        }
    }
    /**
     * slot must be 0..4, which gives exactly five possible values for MarketLayout's up to five
     * assigned stands with distinct slots. The three positions are stored as immutable copies for
     * the same reason as Row's targets.
     */
    public record Stand(int slot, BlockPos position, BlockPos counter, BlockPos container, boolean usable) {
        public Stand {
            bounded(slot, 4);
            Objects.requireNonNull(position);
            Objects.requireNonNull(counter);
            Objects.requireNonNull(container);
            position = position.immutable();
            counter = counter.immutable();
            container = container.immutable();
        }
    }
    /**
     * Text limits of 48 for name and 96 for home and host match the limits the codec uses.
     * remaining is checked against 0..4400 here rather than in the decoder, so an out-of-range
     * value read from the wire is rejected by this constructor.
     */
    public record Travel(UUID person, String name, String home, String host, String phase, int remaining, boolean paused,
                         boolean late) {
        public Travel {
            Objects.requireNonNull(person);
            text(name, 48);
            text(home, 96);
            text(host, 96);
            // Set.of sets throw NullPointerException from contains(null), so a null phase fails
            // here with that exception instead of IllegalArgumentException. The longest allowed
            // key, "returning", has 9 chars and fits the 12-char limit the codec uses for phase.
            if (!Set.of("outbound", "stay", "evening", "returning", "home").contains(phase)) {
                throw new IllegalArgumentException("Invalid journey phase");
            }
            bounded(remaining, 4_400);
        }
    }

    /**
     * Groups the assigned stands, the candidate stands and active travelers under one revision.
     */
    public record MarketLayout(long revision, List<Stand> assigned, List<Stand> candidates,
                               List<Travel> travel) {
        /**
         * Convenience form with no travelers.
         */
        public MarketLayout(long revision, List<Stand> assigned, List<Stand> candidates) {
            this(revision, assigned, candidates, List.of());
        }

        /**
         * Revision 0 with all three lists empty, which satisfies every check below.
         */
        public static final MarketLayout EMPTY = new MarketLayout(0, List.of(), List.of());

        /**
         * Limits: at most 5 assigned, 32 candidates and 5 travelers, and revision not negative.
         * Each list is copied to an unmodifiable list after its size check.
         */
        public MarketLayout {
            if (revision < 0) throw new IllegalArgumentException("Invalid market place revision");
            bounded(assigned.size(), 5);
            bounded(candidates.size(), 32);
            assigned = List.copyOf(assigned);
            candidates = List.copyOf(candidates);
            bounded(travel.size(), 5);
            travel = List.copyOf(travel);
            // Each traveler appears at most once. For example, two entries for the same person
            // give a distinct count of 1 against a size of 2, so construction throws.
            if (travel.stream().map(Travel::person).distinct().count() != travel.size()) {
                throw new IllegalArgumentException("Duplicate traveler");
            }
            // Slots must be unique among assigned stands only; candidates may repeat a slot.
            // Assigned slots [0, 2, 2] give a distinct count of 2 against a size of 3 and are
            // rejected.
            if (assigned.stream().map(Stand::slot).distinct().count() != assigned.size()) {
                throw new IllegalArgumentException("Duplicate market place");
            }
        }
    }
    /**
     * level runs 0..5, missing holds up to 17 requirement keys, and missingConversations names
     * which of the three roles are still outstanding.
     */
    public record Recognition(long revision, int level, List<String> missing, boolean readOnly,
                              List<String> missingConversations) {
        /**
         * Omitting the roles means all three are still missing.
         */
        public Recognition(long revision, int level, List<String> missing, boolean readOnly) {
            this(revision, level, missing, readOnly, List.of("leader", "innkeeper", "storekeeper"));
        }

        /**
         * Read-only, level 0, nothing missing and all three roles outstanding.
         */
        public static final Recognition EMPTY = new Recognition(0, 0, List.of(), true);

        public Recognition {
            if (revision < 0) throw new IllegalArgumentException("Invalid recognition revision");
            missingConversations = List.copyOf(missingConversations);
            // The roles must be a subset of the three keys with no repeats, so more than 3 can
            // never pass. ["leader", "leader"] has a distinct count of 1 against a size of 2 and
            // throws, as does any unknown key.
            if (missingConversations.size() > 3
                    || missingConversations.stream().distinct().count() != missingConversations.size()
                    || missingConversations.stream().anyMatch(key -> !List.of(
                    "leader", "innkeeper", "storekeeper").contains(key))) {
                throw new IllegalArgumentException("Invalid conversation roles");
            }
            bounded(level, 5);
            bounded(missing.size(), 17);
            missing = List.copyOf(missing);
            // Each key must be 1 to 24 lowercase letters or underscores, so an empty string is
            // rejected. The 24-char ceiling matches the writeUtf limit the codec uses for these
            // keys.
            for (String key : missing) if (!key.matches("[a-z_]{1,24}")) {
                throw new IllegalArgumentException("Invalid recognition requirement");
            }
        }
    }

    /**
     * One agreement slot of a partner; Partner always carries exactly three of these.
     */
    public record Deal(long revision, int status, int terms, boolean incoming,
                       String reaction, int preferred, int personality, String need) {
        /**
         * Defaults reaction and need to "none" and preferred and personality to 0, which all pass
         * the checks.
         */
        public Deal(long revision, int status, int terms, boolean incoming) {
            this(revision, status, terms, incoming, "none", 0, 0, "none");
        }

        public Deal {
            // revision and status may be -1 only together: (-1, -1) passes and (-1, 0) throws.
            // Otherwise status is 0..3, terms 0..2, preferred 0..2 and personality 0..3. reaction
            // must be one of five keys, where a null reaction throws NullPointerException from
            // Set.of. need must be "none" or the key of some VillageNeed constant.
            if (revision < -1 || status < -1 || status > 3 || terms < 0 || terms > 2
                    || (revision == -1) != (status == -1)
                    || !Set.of("none", "ready", "counter", "delivery", "unknown").contains(reaction)
                    || preferred < 0 || preferred > 2 || personality < 0 || personality > 3
                    || need == null || (!need.equals("none") && Arrays.stream(VillageNeed.values())
                    .noneMatch(item -> item.key().equals(need)))) {
                throw new IllegalArgumentException("Invalid agreement view");
            }
        }
    }
    /**
     * A contact village with its three deals, a connection state, a meeting flag and a relation.
     */
    public record Partner(UUID village, String name, long revision, List<Deal> deals,
                          String connection, boolean meeting, Relation relation) {
        /**
         * Uses Relation.UNKNOWN when no relation is given.
         */
        public Partner(UUID village, String name, long revision, List<Deal> deals,
                       String connection, boolean meeting) {
            this(village, name, revision, deals, connection, meeting, Relation.UNKNOWN);
        }

        /**
         * Further defaults the connection to "none" and meeting to false.
         */
        public Partner(UUID village, String name, long revision, List<Deal> deals) {
            this(village, name, revision, deals, "none", false);
        }

        public Partner {
            Objects.requireNonNull(relation);
            Objects.requireNonNull(village);
            text(name, 96);
            // Exactly three deals are required because the codec writes them without a count and
            // the decoder always reads three. Changing this number means changing both loops with
            // it. connection must be one of nine keys.
            if (revision < 0 || deals.size() != 3 || !Set.of("none", "active", "player_paused",
                    "survey_in_progress", "incident", "destination_abandoned", "hub_unavailable",
                    "recovering_settlement", "anchor_moved").contains(connection)) {
                throw new IllegalArgumentException("Invalid partner");
            }
            deals = List.copyOf(deals);
        }
    }

    /**
     * Explains a partner relationship: state, trend, causes, the suggested repair, the need tied
     * to it and the village tied to the repair.
     */
    public record Relation(String state, String trend, List<String> causes, String repair,
                           String need, String repairVillage) {
        /**
         * Uses an empty repairVillage.
         */
        public Relation(String state, String trend, List<String> causes, String repair, String need) {
            this(state, trend, causes, repair, need, "");
        }

        /**
         * Passes the checks because its repair is not attack_freight and its need is "none".
         */
        public static final Relation UNKNOWN = new Relation("unknown", "unknown", List.of(), "unknown", "none");

        public Relation {
            text(repairVillage, 96);
            // Each of state, trend and repair must come from its fixed set. need is "none" or a
            // VillageNeed key, and null is rejected explicitly before equals is called.
            if (!Set.of("unknown", "acquainted", "trading", "cooperating", "friendly", "strained").contains(state)
                    || !Set.of("unknown", "steady", "improving", "strained", "rebuilding").contains(trend)
                    || !Set.of("unknown", "none", "negotiate", "loyalty", "attack_apology", "attack_freight")
                    .contains(repair)
                    || need == null || (!need.equals("none") && Arrays.stream(VillageNeed.values())
                    .noneMatch(item -> item.key().equals(need)))) {
                throw new IllegalArgumentException("Invalid relationship explanation");
            }
            // The 14 allowed cause keys below give at most 14 distinct causes, so this bound and
            // the uniqueness check agree.
            bounded(causes.size(), 14);
            causes = List.copyOf(causes);
            // Causes must be distinct and known. In addition, repair is attack_freight exactly
            // when a need is named: attack_freight with need "none" makes both sides true, they
            // compare equal, and construction throws. negotiate with a named need fails the same
            // way.
            if (causes.stream().distinct().count() != causes.size() || causes.stream().anyMatch(cause -> !Set.of(
                    "delivery", "aid", "loyalty", "reconciliation", "attack", "trade", "supply", "friendship",
                    "prepared", "paused", "reliable", "initiative_aid", "initiative_bond", "autonomous")
                    .contains(cause)) || repair.equals("attack_freight") == need.equals("none")) {
                throw new IllegalArgumentException("Invalid relationship cause/need");
            }
        }
    }
    /**
     * State of one crisis: host and other village names, phase, need, ticks or units left in
     * remaining, heard in 0..3, personality in 0..3, a competing flag and a kind.
     */
    public record Crisis(UUID id, long revision, String host, String other, String phase, String need,
                         int remaining, int heard, int personality, boolean competing, String kind) {
        /**
         * Defaults the kind to "supply", so callers of this form can never produce a loyalty
         * crisis.
         */
        public Crisis(UUID id, long revision, String host, String other, String phase, String need,
                      int remaining, int heard, int personality, boolean competing) {
            this(id, revision, host, other, phase, need, remaining, heard, personality, competing, "supply");
        }

        /**
         * The no-crisis value: NONE id, phase "none" and need "none", which satisfy the three-way
         * consistency rule below.
         */
        public static final Crisis EMPTY = new Crisis(NONE, 0, "", "", "none", "none", 0, 0, 0, false);

        public Crisis {
            Objects.requireNonNull(id);
            text(host, 96);
            text(other, 96);
            // A loyalty crisis must be competing, and remaining must be 0..48000. Phase "none", id
            // equal to NONE and need "none" must all hold or all fail together. For example, phase
            // "open" with a real id but need "none" compares false against true on the need check
            // and throws. A non-none need must be a VillageNeed key.
            if (!Set.of("supply", "loyalty").contains(kind)
                    || kind.equals("loyalty") && !competing
                    || revision < 0 || remaining < 0 || remaining > 48_000 || heard < 0 || heard > 3
                    || personality < 0 || personality > 3
                    || !Set.of("none", "open", "aid", "withdrawn", "reconciling", "ready",
                    "resolved", "lapsed").contains(phase)
                    || (phase.equals("none") != id.equals(NONE)) || need == null
                    || (phase.equals("none") != need.equals("none"))
                    || (!need.equals("none") && Arrays.stream(VillageNeed.values())
                    .noneMatch(item -> item.key().equals(need)))) {
                throw new IllegalArgumentException("Invalid private crisis view");
            }
        }
    }
    /**
     * One page of contacts plus the current crisis.
     */
    public record Diplomacy(int page, int pages, List<Partner> partners,
                            boolean readOnly, Crisis crisis) {
        /**
         * Uses Crisis.EMPTY.
         */
        public Diplomacy(int page, int pages, List<Partner> partners, boolean readOnly) {
            this(page, pages, partners, readOnly, Crisis.EMPTY);
        }

        /**
         * A single empty page at index 0, read-only.
         */
        public static final Diplomacy EMPTY = new Diplomacy(0, 1, List.of(), true);

        public Diplomacy {
            Objects.requireNonNull(crisis);
            // page is zero-based and must be below pages, which runs 1..32. With pages 3, only
            // pages 0, 1 and 2 are accepted.
            if (page < 0 || pages < 1 || pages > 32 || page >= pages) {
                throw new IllegalArgumentException("Invalid contact page");
            }
            bounded(partners.size(), 32);
            partners = List.copyOf(partners);
        }
    }
    /**
     * The full building screen state, with fields in the order the codec writes them.
     */
    public record View(UUID session, long revision, boolean open, BlockPos position,
                       BuildingScanner.Role role, BuildingScanner.Range range, BuildingScanner.Status status,
                       UUID selectedVillage, long villageRevision, UUID official, long anchorRevision,
                       boolean manageable, boolean canFound, int adults, int beds, boolean job, String name,
                       List<Row> rows, List<Choice> villages, String feedback, MarketLayout marketLayout,
                       Recognition recognition, Diplomacy diplomacy, boolean foundingObserved,
                       Binding binding, Component innOpening)
            implements CustomPacketPayload {
        /**
         * The payload type under which both codecs are registered and by which type() identifies
         * this payload.
         */
        public static final Type<View> ID = new Type<>(
                Identifier.fromNamespaceAndPath("village-quest", "building_view"));
        /**
         * Encoder. Every list is written as a count followed by its entries, except Partner deals,
         * which are written without a count. Any change in field order here must be mirrored in
         * the decoder below, or every later field is misread.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, View> CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeUUID(value.session);
            buffer.writeVarLong(value.revision);
            buffer.writeBoolean(value.open);
            buffer.writeBlockPos(value.position);
            buffer.writeEnum(value.role);
            buffer.writeEnum(value.range);
            buffer.writeEnum(value.status);
            buffer.writeUUID(value.selectedVillage);
            buffer.writeVarLong(value.villageRevision);
            buffer.writeUUID(value.official);
            buffer.writeVarLong(value.anchorRevision);
            buffer.writeBoolean(value.manageable);
            buffer.writeBoolean(value.canFound);
            buffer.writeVarInt(value.adults);
            buffer.writeVarInt(value.beds);
            buffer.writeBoolean(value.job);
            buffer.writeUtf(value.name, 96);
            // Each row is written as check, passed, found, required, then a target count and the
            // targets.
            buffer.writeVarInt(value.rows.size());
            for (Row row : value.rows) {
                buffer.writeEnum(row.check);
                buffer.writeBoolean(row.passed);
                buffer.writeVarInt(row.found);
                buffer.writeVarInt(row.required);
                buffer.writeVarInt(row.targets.size());
                for (BlockPos target : row.targets) buffer.writeBlockPos(target);
            }
            buffer.writeVarInt(value.villages.size());
            for (Choice choice : value.villages) {
                buffer.writeUUID(choice.id);
                buffer.writeUtf(choice.name, 96);
            }
            buffer.writeUtf(value.feedback, 128);
            // Market layout: revision, assigned stands, candidate stands, then travelers.
            buffer.writeVarLong(value.marketLayout.revision());
            writeStands(buffer, value.marketLayout.assigned());
            writeStands(buffer, value.marketLayout.candidates());
            buffer.writeVarInt(value.marketLayout.travel().size());
            for (Travel journey : value.marketLayout.travel()) {
                buffer.writeUUID(journey.person());
                buffer.writeUtf(journey.name(), 48);
                buffer.writeUtf(journey.home(), 96);
                buffer.writeUtf(journey.host(), 96);
                buffer.writeUtf(journey.phase(), 12);
                buffer.writeVarInt(journey.remaining());
                buffer.writeBoolean(journey.paused());
                buffer.writeBoolean(journey.late());
            }
            // Recognition: revision, level and readOnly, then the two key lists, each prefixed
            // with its count.
            buffer.writeVarLong(value.recognition.revision());
            buffer.writeVarInt(value.recognition.level());
            buffer.writeBoolean(value.recognition.readOnly());
            buffer.writeVarInt(value.recognition.missing().size());
            for (String key : value.recognition.missing()) buffer.writeUtf(key, 24);
            buffer.writeVarInt(value.recognition.missingConversations().size());
            for (String roleKey : value.recognition.missingConversations()) {
                buffer.writeUtf(roleKey, 12);
            }
            // Diplomacy header, then each partner with its three deals, connection, meeting and
            // relation.
            buffer.writeVarInt(value.diplomacy.page());
            buffer.writeVarInt(value.diplomacy.pages());
            buffer.writeBoolean(value.diplomacy.readOnly());
            buffer.writeVarInt(value.diplomacy.partners().size());
            for (Partner partner : value.diplomacy.partners()) {
                buffer.writeUUID(partner.village());
                buffer.writeUtf(partner.name(), 96);
                buffer.writeVarLong(partner.revision());
                // No count is written here; the decoder relies on Partner having exactly three
                // deals.
                for (Deal deal : partner.deals()) {
                    buffer.writeVarLong(deal.revision());
                    buffer.writeVarInt(deal.status());
                    buffer.writeVarInt(deal.terms());
                    buffer.writeBoolean(deal.incoming());
                    buffer.writeUtf(deal.reaction(), 12);
                    buffer.writeVarInt(deal.preferred());
                    buffer.writeVarInt(deal.personality());
                    buffer.writeUtf(deal.need(), 32);
                }
                buffer.writeUtf(partner.connection(), 24);
                buffer.writeBoolean(partner.meeting());
                Relation relation = partner.relation();
                buffer.writeUtf(relation.state(), 16);
                buffer.writeUtf(relation.trend(), 16);
                buffer.writeVarInt(relation.causes().size());
                for (String cause : relation.causes()) buffer.writeUtf(cause, 16);
                buffer.writeUtf(relation.repair(), 16);
                buffer.writeUtf(relation.need(), 32);
                buffer.writeUtf(relation.repairVillage(), 96);
            }
            // The crisis is always written, even when it is Crisis.EMPTY.
            Crisis crisis = value.diplomacy.crisis();
            buffer.writeUUID(crisis.id());
            buffer.writeVarLong(crisis.revision());
            buffer.writeUtf(crisis.host(), 96);
            buffer.writeUtf(crisis.other(), 96);
            buffer.writeUtf(crisis.phase(), 16);
            buffer.writeUtf(crisis.need(), 32);
            buffer.writeVarInt(crisis.remaining());
            buffer.writeVarInt(crisis.heard());
            buffer.writeVarInt(crisis.personality());
            buffer.writeBoolean(crisis.competing());
            buffer.writeUtf(crisis.kind(), 16);
            // The three trailing fields come last and are also read last.
            buffer.writeBoolean(value.foundingObserved);
            buffer.writeEnum(value.binding);
            ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buffer, value.innOpening);
        }, buffer -> {
            UUID session = buffer.readUUID();
            long revision = buffer.readVarLong();
            boolean open = buffer.readBoolean();
            BlockPos position = buffer.readBlockPos();
            BuildingScanner.Role role = buffer.readEnum(BuildingScanner.Role.class);
            BuildingScanner.Range range = buffer.readEnum(BuildingScanner.Range.class);
            BuildingScanner.Status status = buffer.readEnum(BuildingScanner.Status.class);
            UUID village = buffer.readUUID();
            long villageRevision = buffer.readVarLong();
            UUID official = buffer.readUUID();
            long anchorRevision = buffer.readVarLong();
            boolean manageable = buffer.readBoolean();
            boolean canFound = buffer.readBoolean();
            // Same 0..4096 limit that the View constructor enforces.
            int adults = bounded(buffer.readVarInt(), 4096);
            int beds = bounded(buffer.readVarInt(), 4096);
            boolean job = buffer.readBoolean();
            String name = buffer.readUtf(96);
            // At most 13 rows, matching the View constructor's limit.
            int rowCount = bounded(buffer.readVarInt(), 13);
            List<Row> rows = new ArrayList<>(rowCount);
            for (int row = 0; row < rowCount; row++) {
                BuildingScanner.Check check = buffer.readEnum(BuildingScanner.Check.class);
                boolean passed = buffer.readBoolean();
                int found = bounded(buffer.readVarInt(), 4096);
                int required = bounded(buffer.readVarInt(), 4096);
                int targetCount = bounded(buffer.readVarInt(), 64);
                List<BlockPos> targets = new ArrayList<>(targetCount);
                for (int index = 0; index < targetCount; index++) targets.add(buffer.readBlockPos());
                rows.add(new Row(check, passed, found, required, targets));
            }
            // At most 8 villages, matching the View constructor.
            int villageCount = bounded(buffer.readVarInt(), 8);
            List<Choice> villages = new ArrayList<>(villageCount);
            for (int index = 0; index < villageCount; index++) {
                villages.add(new Choice(buffer.readUUID(), buffer.readUtf(96)));
            }
            String feedback = buffer.readUtf(128);
            long placeRevision = buffer.readVarLong();
            List<Stand> assigned = readStands(buffer, 5);
            List<Stand> candidates = readStands(buffer, 32);
            int travelCount = bounded(buffer.readVarInt(), 5);
            List<Travel> travel = new ArrayList<>();
            for (int index = 0; index < travelCount; index++) {
                // Java evaluates constructor arguments left to right, so these nested reads
                // consume the fields in the order the encoder wrote them. remaining is left
                // unchecked here because Travel's constructor checks it.
                travel.add(new Travel(buffer.readUUID(), buffer.readUtf(48), buffer.readUtf(96),
                        buffer.readUtf(96), buffer.readUtf(12), buffer.readVarInt(),
                        buffer.readBoolean(), buffer.readBoolean()));
            }
            MarketLayout market = new MarketLayout(placeRevision, assigned, candidates, travel);
            long recognitionRevision = buffer.readVarLong();
            int level = bounded(buffer.readVarInt(), 5);
            boolean readOnly = buffer.readBoolean();
            int missingCount = bounded(buffer.readVarInt(), 17);
            List<String> missing = new ArrayList<>();
            for (int index = 0; index < missingCount; index++) missing.add(buffer.readUtf(24));
            int conversationCount = bounded(buffer.readVarInt(), 3);
            List<String> missingConversations = new ArrayList<>();
            for (int index = 0; index < conversationCount; index++) missingConversations.add(buffer.readUtf(12));
            // 31 is the highest page that can be below a pages value of at most 32. Diplomacy
            // still checks that page is below pages.
            int diplomacyPage = bounded(buffer.readVarInt(), 31);
            int pages = bounded(buffer.readVarInt(), 32);
            boolean diplomacyReadOnly = buffer.readBoolean();
            int partnerCount = bounded(buffer.readVarInt(), 32);
            List<Partner> partners = new ArrayList<>();
            for (int index = 0; index < partnerCount; index++) {
                UUID partner = buffer.readUUID();
                String partnerName = buffer.readUtf(96);
                long partnerRevision = buffer.readVarLong();
                List<Deal> deals = new ArrayList<>();
                // Always three deals per partner, mirroring the encoder, which writes no count for
                // them.
                for (int deal = 0; deal < 3; deal++) {
                    deals.add(new Deal(buffer.readVarLong(), buffer.readVarInt(),
                            buffer.readVarInt(), buffer.readBoolean(), buffer.readUtf(12),
                            buffer.readVarInt(), buffer.readVarInt(), buffer.readUtf(32)));
                }
                String connection = buffer.readUtf(24);
                boolean meeting = buffer.readBoolean();
                String relationState = buffer.readUtf(16);
                String relationTrend = buffer.readUtf(16);
                int causeCount = bounded(buffer.readVarInt(), 14);
                List<String> causes = new ArrayList<>();
                for (int cause = 0; cause < causeCount; cause++) causes.add(buffer.readUtf(16));
                // repair, need and repairVillage are read as the last three arguments, after
                // connection, meeting and the causes, which is the order the encoder writes them.
                partners.add(new Partner(partner, partnerName, partnerRevision, deals, connection,
                        meeting, new Relation(relationState, relationTrend, causes,
                        buffer.readUtf(16), buffer.readUtf(32), buffer.readUtf(96))));
            }
            Crisis crisis = new Crisis(buffer.readUUID(), buffer.readVarLong(), buffer.readUtf(96),
                    buffer.readUtf(96), buffer.readUtf(16), buffer.readUtf(32), buffer.readVarInt(),
                    buffer.readVarInt(), buffer.readVarInt(), buffer.readBoolean(), buffer.readUtf(16));
            // Constructing Recognition and Diplomacy reads nothing from the buffer, so
            // foundingObserved, the binding and the inn opening text are read after the crisis,
            // exactly as written.
            return new View(session, revision, open, position, role, range, status, village,
                    villageRevision, official, anchorRevision, manageable, canFound, adults, beds,
                    job, name, rows, villages, feedback, market,
                    new Recognition(recognitionRevision, level, missing, readOnly, missingConversations),
                    new Diplomacy(diplomacyPage, pages, partners, diplomacyReadOnly, crisis),
                    buffer.readBoolean(), buffer.readEnum(Binding.class),
                    ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buffer));
        });

        /**
         * Without an inn opening text, uses Component.empty().
         */
        public View(UUID session, long revision, boolean open, BlockPos position,
                    BuildingScanner.Role role, BuildingScanner.Range range, BuildingScanner.Status status,
                    UUID selectedVillage, long villageRevision, UUID official, long anchorRevision,
                    boolean manageable, boolean canFound, int adults, int beds, boolean job,
                    String name, List<Row> rows, List<Choice> villages, String feedback,
                    MarketLayout marketLayout, Recognition recognition, Diplomacy diplomacy,
                    boolean foundingObserved, Binding binding) {
            this(session, revision, open, position, role, range, status, selectedVillage,
                    villageRevision, official, anchorRevision, manageable, canFound, adults, beds,
                    job, name, rows, villages, feedback, marketLayout, recognition, diplomacy,
                    foundingObserved, binding, Component.empty());
        }

        /**
         * Derives the binding from official: NONE gives UNREGISTERED and anything else gives
         * REGISTERED. A caller passing a real official must therefore also pass a real
         * selectedVillage, or the compact constructor rejects the view.
         */
        public View(UUID session, long revision, boolean open, BlockPos position,
                    BuildingScanner.Role role, BuildingScanner.Range range, BuildingScanner.Status status,
                    UUID selectedVillage, long villageRevision, UUID official, long anchorRevision,
                    boolean manageable, boolean canFound, int adults, int beds, boolean job,
                    String name, List<Row> rows, List<Choice> villages, String feedback,
                    MarketLayout marketLayout, Recognition recognition, Diplomacy diplomacy,
                    boolean foundingObserved) {
            this(session, revision, open, position, role, range, status, selectedVillage,
                    villageRevision, official, anchorRevision, manageable, canFound, adults, beds,
                    job, name, rows, villages, feedback, marketLayout, recognition, diplomacy,
                    foundingObserved, official.equals(NONE) ? Binding.UNREGISTERED : Binding.REGISTERED);
        }

        /**
         * Treats founding as already observed.
         */
        public View(UUID session, long revision, boolean open, BlockPos position,
                    BuildingScanner.Role role, BuildingScanner.Range range, BuildingScanner.Status status,
                    UUID selectedVillage, long villageRevision, UUID official, long anchorRevision,
                    boolean manageable, boolean canFound, int adults, int beds, boolean job,
                    String name, List<Row> rows, List<Choice> villages, String feedback,
                    MarketLayout marketLayout, Recognition recognition, Diplomacy diplomacy) {
            this(session, revision, open, position, role, range, status, selectedVillage,
                    villageRevision, official, anchorRevision, manageable, canFound, adults, beds,
                    job, name, rows, villages, feedback, marketLayout, recognition, diplomacy,
                    true);
        }

        /**
         * Uses Diplomacy.EMPTY.
         */
        public View(UUID session, long revision, boolean open, BlockPos position,
                    BuildingScanner.Role role, BuildingScanner.Range range, BuildingScanner.Status status,
                    UUID selectedVillage, long villageRevision, UUID official, long anchorRevision,
                    boolean manageable, boolean canFound, int adults, int beds, boolean job,
                    String name, List<Row> rows, List<Choice> villages, String feedback,
                    MarketLayout marketLayout, Recognition recognition) {
            this(session, revision, open, position, role, range, status, selectedVillage,
                    villageRevision, official, anchorRevision, manageable, canFound, adults, beds,
                    job, name, rows, villages, feedback, marketLayout, recognition,
                    Diplomacy.EMPTY);
        }

        /**
         * Uses Recognition.EMPTY.
         */
        public View(UUID session, long revision, boolean open, BlockPos position,
                    BuildingScanner.Role role, BuildingScanner.Range range, BuildingScanner.Status status,
                    UUID selectedVillage, long villageRevision, UUID official, long anchorRevision,
                    boolean manageable, boolean canFound, int adults, int beds, boolean job,
                    String name, List<Row> rows, List<Choice> villages, String feedback,
                    MarketLayout marketLayout) {
            this(session, revision, open, position, role, range, status, selectedVillage,
                    villageRevision, official, anchorRevision, manageable, canFound, adults, beds,
                    job, name, rows, villages, feedback, marketLayout, Recognition.EMPTY);
        }

        /**
         * Uses MarketLayout.EMPTY. Each shorter constructor adds one default and delegates to the
         * next longer one.
         */
        public View(UUID session, long revision, boolean open, BlockPos position,
                    BuildingScanner.Role role, BuildingScanner.Range range, BuildingScanner.Status status,
                    UUID selectedVillage, long villageRevision, UUID official, long anchorRevision,
                    boolean manageable, boolean canFound, int adults, int beds, boolean job,
                    String name, List<Row> rows, List<Choice> villages, String feedback) {
            this(session, revision, open, position, role, range, status, selectedVillage,
                    villageRevision, official, anchorRevision, manageable, canFound, adults, beds,
                    job, name, rows, villages, feedback, MarketLayout.EMPTY);
        }

        /**
         * Every object field except name, feedback, rows and villages is null-checked here. Those
         * four are checked by text or by calling size, so a null in any of them also throws.
         */
        public View {
            Objects.requireNonNull(innOpening);
            Objects.requireNonNull(binding);
            Objects.requireNonNull(diplomacy);
            Objects.requireNonNull(recognition);
            Objects.requireNonNull(marketLayout);
            Objects.requireNonNull(session);
            Objects.requireNonNull(position);
            Objects.requireNonNull(role);
            Objects.requireNonNull(range);
            Objects.requireNonNull(status);
            Objects.requireNonNull(selectedVillage);
            Objects.requireNonNull(official);
            // A bound view needs both ids. For example, binding CHANGED with official equal to
            // NONE throws, while UNREGISTERED accepts NONE in either id.
            if (binding != Binding.UNREGISTERED && (official.equals(NONE)
                    || selectedVillage.equals(NONE))) {
                throw new IllegalArgumentException("Registered building without village/anchor");
            }
            // revision must not be negative, while villageRevision and anchorRevision may also be
            // -1, so -1 is the smallest accepted value for those two.
            if (revision < 0 || villageRevision < -1 || anchorRevision < -1) {
                throw new IllegalArgumentException("Invalid building revision");
            }
            bounded(adults, 4096);
            bounded(beds, 4096);
            text(name, 96);
            text(feedback, 128);
            bounded(rows.size(), 13);
            bounded(villages.size(), 8);
            // Stores unmodifiable copies of the lists and an immutable position, so later changes
            // by the caller cannot reach the payload.
            rows = List.copyOf(rows);
            villages = List.copyOf(villages);
            position = position.immutable();
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * A request naming a Kind, tied to a session and revision, with a target id, a name up to 96
     * chars and an index in 0..64.
     */
    public record Action(UUID session, long revision, Kind kind, UUID target, String name, int index)
            implements CustomPacketPayload {
        public static final Type<Action> ID = new Type<>(
                Identifier.fromNamespaceAndPath("village-quest", "building_action"));
        /**
         * Writes the six fields in declaration order. The decoder reads them in the same order and
         * bounds the index before the constructor checks it again.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Action> CODEC = StreamCodec.of((buffer, value) -> {
            buffer.writeUUID(value.session);
            buffer.writeVarLong(value.revision);
            buffer.writeEnum(value.kind);
            buffer.writeUUID(value.target);
            buffer.writeUtf(value.name, 96);
            buffer.writeVarInt(value.index);
        }, buffer -> new Action(buffer.readUUID(), buffer.readVarLong(), buffer.readEnum(Kind.class),
                buffer.readUUID(), buffer.readUtf(96), bounded(buffer.readVarInt(), 64)));

        /**
         * Revision must not be negative. target is only null-checked, so NONE is accepted.
         */
        public Action {
            Objects.requireNonNull(session);
            Objects.requireNonNull(kind);
            Objects.requireNonNull(target);
            if (revision < 0) throw new IllegalArgumentException("Invalid building action revision");
            text(name, 96);
            bounded(index, 64);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return ID;
        }
    }

    /**
     * Checks that value lies in 0..limit inclusive and returns it, so it can wrap a read inline.
     * bounded(5, 5) returns 5, while 6 or -1 throws.
     */
    private static int bounded(int value, int limit) {
        if (value < 0 || value > limit) throw new IllegalArgumentException("Invalid building packet length");
        return value;
    }

    /**
     * Writes a count, then for each stand its slot, three positions and usable flag. readStands
     * reads them back in the same order.
     */
    private static void writeStands(RegistryFriendlyByteBuf buffer, List<Stand> stands) {
        buffer.writeVarInt(stands.size());
        for (Stand stand : stands) {
            buffer.writeVarInt(stand.slot());
            buffer.writeBlockPos(stand.position());
            buffer.writeBlockPos(stand.counter());
            buffer.writeBlockPos(stand.container());
            buffer.writeBoolean(stand.usable());
        }
    }

    /**
     * The caller supplies the limit: 5 for assigned and 32 for candidates, matching MarketLayout.
     * Each slot is checked again by the Stand constructor, and the result is an unmodifiable list.
     */
    private static List<Stand> readStands(RegistryFriendlyByteBuf buffer, int limit) {
        int count = bounded(buffer.readVarInt(), limit);
        ArrayList<Stand> stands = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            stands.add(new Stand(buffer.readVarInt(), buffer.readBlockPos(),
                    buffer.readBlockPos(), buffer.readBlockPos(), buffer.readBoolean()));
        }
        return List.copyOf(stands);
    }
    /**
     * Rejects null and anything longer than limit, measured in String.length() chars; an empty
     * string passes.
     */
    private static void text(String value, int limit) {
        if (value == null || value.length() > limit) {
            throw new IllegalArgumentException("Invalid building packet text");
        }
    }
}

/*
 * Wraps the NBT header kept on an NPC entity and extracts a person UUID and a positive generation
 * from it, but only when the payload is a compound with an int schema of 1 and a long generation.
 * Any other payload is still kept unchanged, but it carries no ticket. bound builds a header from
 * a registry ticket and then reparses it through fromNbt, so creating a header and loading one
 * share the same checks. ticket() rebuilds a full Ticket only by pairing the stored fields with
 * the entity's own body UUID, which the header does not store.
 */
package de.raldaro.kingdom;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/** Typed wrapper over the opaque retained entity-data header. */
public final class KingdomNpcIdentity {
    /** Round-trips the complete NBT payload without narrowing it. */
    public static final Codec<Tag> PAYLOAD_CODEC = Codec.PASSTHROUGH.xmap(value ->
            value.convert(NbtOps.INSTANCE).getValue(), value -> new Dynamic<>(NbtOps.INSTANCE, value));
    /**
     * The constructor copies the payload and payload() copies it again on every read, so no caller
     * can change the tag held here.
     */
    private final Tag retained;
    /**
     * A null person means there is no valid protocol ticket; generation is then always 0.
     */
    private final UUID person;
    private final long generation;

    private KingdomNpcIdentity(Tag retained, UUID person, long generation) {
        this.retained = retained.copy();this.person = person;this.generation = generation;
    }

    /** Preserves all data outside the protocol that this Ticket understands. */
    public static KingdomNpcIdentity fromNbt(Tag payload) {
        // A null payload becomes an empty compound, which fails the schema check and yields a
        // header without a ticket.
        if (payload == null) payload = new CompoundTag();
        // The tag types are checked, not just the values: {schema:1, generation:3L} passes, but a
        // generation stored as an int tag fails even if it is positive.
        if (!(payload instanceof CompoundTag tag) || !(tag.get("schema") instanceof IntTag)
                || tag.getIntOr("schema", 0) != 1 || !(tag.get("generation") instanceof LongTag))
            return new KingdomNpcIdentity(payload, null, 0L);
        try {
            // A missing person gives "", which UUID.fromString rejects with
            // IllegalArgumentException; the catch below turns that into a header without a ticket.
            UUID person = UUID.fromString(tag.getStringOr("person", ""));
            long generation = tag.getLongOr("generation", 0L);
            // The NONE sentinel and any generation of 0 or less fall through to a header without a
            // ticket.
            if (!person.equals(BuildingSessionPolicy.NONE) && generation > 0L) return new KingdomNpcIdentity(payload, person, generation);
        }catch (IllegalArgumentException ignored) { }
        return new KingdomNpcIdentity(payload, null, 0L);
    }

    /** Creates the protocol header for a valid Ticket. */
    public static KingdomNpcIdentity bound(KingdomPersonRegistry.Ticket ticket) {
        // The body is checked here even though the header never stores it; ticket() supplies the
        // body later from the entity UUID.
        if (ticket == null || ticket.person() == null || ticket.person().equals(BuildingSessionPolicy.NONE)
                || ticket.body() == null || ticket.body().equals(BuildingSessionPolicy.NONE) || ticket.generation() <= 0L)
            throw new IllegalArgumentException("Invalid person ticket");
        CompoundTag payload = new CompoundTag();payload.putInt("schema", 1);
        payload.putString("person", ticket.person().toString());payload.putLong("generation", ticket.generation());
        // Reparsing through fromNbt makes a freshly bound header identical to the same header read
        // back after loading.
        return fromNbt(payload);
    }

    /** Returns the protocol Ticket encoded into this retained header, if present. */
    public Optional<KingdomPersonRegistry.Ticket> ticket(UUID actualBody) {
        // An entity with a null or NONE UUID gets no ticket, even when the header itself is valid.
        return person == null || actualBody == null || actualBody.equals(BuildingSessionPolicy.NONE)
                ? Optional.empty() : Optional.of(new KingdomPersonRegistry.Ticket(person, generation, actualBody));
    }

    /** Returns the exactly-preserved opaque custom-entity payload. */
    public Tag payload() { return retained.copy(); }

    /**
     * Only compound payloads can be returned here; a non-compound payload, which fromNbt keeps as
     * it is, has to be stored through payload().
     */
    public CompoundTag toNbt() {
        if (retained instanceof CompoundTag compound) return compound.copy();
        throw new IllegalStateException("Opaque entity header must be stored through payload()");
    }
}

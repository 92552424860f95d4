/*
 * Carries a network message listing up to eight building markers in one dimension, each with
 * per-check result rows and the block positions those rows point at. The CODEC writes the header
 * fields (dimension, session, initial flag), then each marker, each marker's rows and each row's
 * targets, and the reader takes them in exactly that order. The reader rejects out-of-range counts
 * before building any list. Both this record and Marker validate in compact constructors and keep
 * unmodifiable copies, so decoded and locally built instances obey the same limits.
 */
package de.raldaro.network;

import de.raldaro.kingdom.BuildingScanner;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record VillageCheckPayload(
        String dimension,
        List<Marker> markers,
        UUID session,
        boolean initial
) implements CustomPacketPayload {
    /**
     * Upper bound on markers, checked both by the decoder before reading them and by the canonical
     * constructor.
     */
    private static final int MAX_MARKERS = 8;
    public static final Type<VillageCheckPayload> ID =
            new Type<>(Identifier.fromNamespaceAndPath("village-quest", "village_check"));
    public static final StreamCodec<RegistryFriendlyByteBuf, VillageCheckPayload> CODEC =
            StreamCodec.of(
                    (buf, payload) -> {
                        // Field order here must match the reader below exactly; the 128 and 96
                        // length caps mirror the readUtf limits and the constructor checks.
                        buf.writeUtf(payload.dimension, 128);
                        buf.writeUUID(payload.session);
                        buf.writeBoolean(payload.initial);
                        // Each list is prefixed with its size as a VarInt so the reader knows how
                        // many entries follow.
                        buf.writeVarInt(payload.markers.size());
                        for (var marker : payload.markers) {
                            buf.writeBlockPos(marker.position);
                            buf.writeEnum(marker.status);
                            buf.writeEnum(marker.role);
                            buf.writeUtf(marker.village, 96);
                            buf.writeBoolean(marker.conflict);
                            buf.writeVarInt(marker.rows.size());
                            for (var row : marker.rows) {
                                buf.writeEnum(row.check());
                                buf.writeBoolean(row.passed());
                                buf.writeVarInt(row.found());
                                buf.writeVarInt(row.required());
                                buf.writeVarInt(row.targets().size());
                                for (var target : row.targets()) buf.writeBlockPos(target);
                            }
                        }
                    },
                    buf -> {
                        var dimension = buf.readUtf(128);
                        var session = buf.readUUID();
                        var initial = buf.readBoolean();
                        var count = buf.readVarInt();
                        // The count is validated before any loop or allocation, so a malformed
                        // packet fails at once instead of reading on past the markers.
                        if (count < 0 || count > MAX_MARKERS)
                            throw new IllegalArgumentException("Too many village check markers");
                        var markers = new java.util.ArrayList<Marker>();
                        for (var i = 0; i < count; i++) {
                            var position = buf.readBlockPos();
                            var status = buf.readEnum(BuildingScanner.Status.class);
                            var role = buf.readEnum(BuildingScanner.Role.class);
                            var village = buf.readUtf(96);
                            var conflict = buf.readBoolean();
                            var rowCount = buf.readVarInt();
                            // Thirteen matches the row limit in Marker's constructor.
                            if (rowCount < 0 || rowCount > 13)
                                throw new IllegalArgumentException("Too many check rows");
                            var rows = new java.util.ArrayList<BuildingPayloads.Row>();
                            for (var j = 0; j < rowCount; j++) {
                                var check = buf.readEnum(BuildingScanner.Check.class);
                                var passed = buf.readBoolean();
                                var found = buf.readVarInt();
                                var required = buf.readVarInt();
                                var targetCount = buf.readVarInt();
                                // Each row may carry at most 64 target positions when read.
                                if (targetCount < 0 || targetCount > 64)
                                    throw new IllegalArgumentException("Too many check targets");
                                var targets = new java.util.ArrayList<BlockPos>();
                                for (var k = 0; k < targetCount; k++) targets.add(buf.readBlockPos());
                                rows.add(new BuildingPayloads.Row(check, passed, found, required, targets));
                            }
                            markers.add(new Marker(position, status, role, village, rows, conflict));
                        }
                        // Routing through the canonical constructor re-validates the dimension
                        // format and the session.
                        return new VillageCheckPayload(dimension, markers, session, initial);
                    }
            );

    public VillageCheckPayload {
        // The dimension must be a namespaced id such as minecraft:overworld: a lowercase
        // namespace, a colon, then a path that may contain slashes.
        if (session == null || dimension == null
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")
                || markers == null || markers.size() > MAX_MARKERS)
            throw new IllegalArgumentException("Invalid village check");
        // Copying makes the list unmodifiable, so later changes to the caller's list do not reach
        // the payload; List.copyOf also throws on null elements.
        markers = java.util.List.copyOf(markers);
    }

    public VillageCheckPayload(String dimension, List<Marker> markers) {
        // Convenience form: fills session with new UUID(0, 0) and sets initial to true.
        this(dimension, markers, new UUID(0, 0), true);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return ID;
    }

    public record Marker(
            BlockPos position,
            BuildingScanner.Status status,
            BuildingScanner.Role role,
            String village,
            List<BuildingPayloads.Row> rows,
            boolean conflict
    ) {
        /**
         * Minimal marker with the COUNCIL role, an empty village name, no rows and no conflict.
         */
        public Marker(BlockPos position, BuildingScanner.Status status) {
            this(
                    position,
                    status,
                    BuildingScanner.Role.COUNCIL,
                    "",
                    java.util.List.of(),
                    false
            );
        }

        public Marker {
            // These are the same 96-character and 13-row limits the codec enforces on read.
            if (position == null || status == null || role == null
                    || village == null || village.length()
                    > 96
                    || rows == null || rows.size() > 13)
                throw new IllegalArgumentException("Invalid marker");
            // immutable() keeps a mutable BlockPos from changing coordinates after construction;
            // rows also get an unmodifiable copy.
            position = position.immutable();
            rows = java.util.List.copyOf(rows);
        }
    }

}

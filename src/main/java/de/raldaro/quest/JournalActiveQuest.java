/*
 * Carries one active journal quest: its tracker entry, up to 64 detail lines, and a cancel action
 * from -1 to 2, all checked in the constructor. readList and writeList move a list of these quests
 * through a registry-aware buffer in matching order. Both pass the list through checked, which
 * validates the entries together and returns an immutable copy.
 */
package de.raldaro.quest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;

public record JournalActiveQuest(TrackerEntry entry, List<Component> details, int cancelAction) {
    public JournalActiveQuest {
        if (entry == null || details == null || details.size() > 64
                || cancelAction < -1 || cancelAction > 2) {
            throw new IllegalArgumentException("Invalid active journal quest");
        }
        // The list is copied so later changes to the caller's list do not reach the record.
        details = List.copyOf(details);
    }

    public static List<JournalActiveQuest> checked(List<JournalActiveQuest> quests) {
        if (quests == null) throw new IllegalArgumentException("Missing journal quests");
        TrackerEntry.checked(quests.stream()
                .map(JournalActiveQuest::entry).toList());
        return List.copyOf(quests);
    }

    public static List<JournalActiveQuest> readList(RegistryFriendlyByteBuf buf) {
        int size = buf.readVarInt();
        // The count is bounded before any allocation, so a bad count fails at once instead of
        // looping.
        if (size < 0 || size > TrackerEntry.MAX_ENTRIES) throw new IllegalArgumentException("Too many journal quests");
        List<JournalActiveQuest> quests = new ArrayList<>();
        for (int i = 0; i < size; i++) {
            TrackerEntry entry = TrackerEntry.read(buf);
            int detailSize = buf.readVarInt();
            if (detailSize < 0 || detailSize > 64) {
                throw new IllegalArgumentException("Too many journal details");
            }
            List<Component> details = new ArrayList<>();
            for (int j = 0; j < detailSize; j++) {
                details.add(ComponentSerialization.TRUSTED_STREAM_CODEC.decode(buf));
            }
            quests.add(new JournalActiveQuest(entry, details, buf.readVarInt()));
        }
        return checked(quests);
    }

    /**
     * Each quest is written as its entry, detail count, each detail, then the cancel action;
     * readList expects exactly this order.
     */
    public static void writeList(RegistryFriendlyByteBuf buf, List<JournalActiveQuest> quests) {
        quests = checked(quests);
        buf.writeVarInt(quests.size());
        for (JournalActiveQuest quest : quests) {
            TrackerEntry.write(buf, quest.entry());
            buf.writeVarInt(quest.details().size());
            for (Component detail : quest.details()) {
                ComponentSerialization.TRUSTED_STREAM_CODEC.encode(buf, detail);
            }
            buf.writeVarInt(quest.cancelAction());
        }
    }
}

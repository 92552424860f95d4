// Stand-in for Fabric's attachment holder (net.fabricmc.fabric.api.attachment.v1.AttachmentTarget), implemented by entities.
package net.fabricmc.fabric.api.attachment.v1;

public interface AttachmentTarget {
    /** The value, or null when none is attached. */
    default <A> A getAttached(AttachmentType<A> type) {
        return host.Attachments.get(this, type);
    }

    /** Attaches the value (null removes it) and returns the previous one. */
    default <A> A setAttached(AttachmentType<A> type, A value) {
        return host.Attachments.set(this, type, value);
    }
}

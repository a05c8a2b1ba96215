// Stand-in for NeoForge's AttachmentHolder (not served here): the data attached to an object (a block entity), by type.
package net.neoforged.neoforge.attachment;

import java.util.HashMap;
import java.util.Map;

public abstract class AttachmentHolder {
    private final Map<AttachmentType<?>, Object> attachments = new HashMap<>();

    /** The attached value of the type, made from the type's default on first request. */
    @SuppressWarnings("unchecked")
    public <T> T getData(AttachmentType<T> type) {
        synchronized (attachments) {
            return (T) attachments.computeIfAbsent(type, AttachmentType::createDefault);
        }
    }
}

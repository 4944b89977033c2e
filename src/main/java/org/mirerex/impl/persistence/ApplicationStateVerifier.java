/*
 * Detects objects reachable from more than one application state item by serializing each snapshot
 * into a discarding stream and recording, by identity, which item reached each object. Every item
 * gets its own stream, whose replaceObject hook records objects in a map shared by all items and
 * throws IllegalStateException when an object is already recorded. Immutable values, enums,
 * Correlation and Resource objects are replaced by null, so they are neither recorded nor walked.
 */
package org.mirerex.impl.persistence;

import com.google.common.io.ByteStreams;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mirerex.AppStateItem;
import org.mirerex.Flow;
import org.mirerex.protocol.Correlation;
import org.mirerex.protocol.Resource;

class ApplicationStateVerifier {

    /**
     * Matched by exact runtime class, so subclasses of these types are not skipped.
     */
    private static final Set<Class> IMMUTABLE_CLASSES = new HashSet<>(Arrays.asList(
            String.class, Integer.class, Long.class, Float.class, Double.class, Boolean.class, Flow.Id.class
    ));

    private ApplicationStateVerifier() {
    }

    /**
     * The identity map spans all items, while each new stream starts with an empty handle table:
     * an object repeated within one item is written as a back-reference without reaching
     * replaceObject again, but the same object reached by another item is reported.
     */
    public static void checkForSharedState(List<AppStateItem.Snapshot> items) throws IOException {
        Map<Object, AppStateItem> objects = new IdentityHashMap<>();
        for (AppStateItem.Snapshot snapshot : items) {
            new ObjectOutputStreamImpl(objects, snapshot.getOriginalItemReference()).writeObject(snapshot);
        }
    }

    private static class ObjectOutputStreamImpl extends ObjectOutputStream {

        private Map<Object, AppStateItem> objects;
        private AppStateItem item;

        public ObjectOutputStreamImpl(Map<Object, AppStateItem> objects, AppStateItem item) throws IOException {
            super(ByteStreams.nullOutputStream());
            this.objects = objects;
            this.item = item;
            enableReplaceObject(true);
        }

        @Override
        protected Object replaceObject(Object obj) throws IOException {
            // Returning null writes a null in place of the object, so its contents are not walked.
            if (obj instanceof Correlation || obj instanceof Resource || obj instanceof Enum ||
                    IMMUTABLE_CLASSES.contains(obj.getClass())) {
                return null;
            } else {
                if (obj instanceof AppStateItem.Snapshot) {
                    // A snapshot, the top-level one included, is written as its original item,
                    // whose fields are walked without that item itself being recorded.
                    return ((AppStateItem.Snapshot) obj).getOriginalItemReference();
                } else {
                    AppStateItem prev = objects.put(obj, item);
                    if (prev != null) {
                        throw new IllegalStateException("Shared object detected in two ApplicationStateItems:\n" +
                                "\titem #1: " + prev + " (" + prev.getClass().getName() + ")\n" +
                                "\titem #2: " + item + " (" + item.getClass().getName() + ")\n" +
                                "\tshared object: " + obj + " (" + obj.getClass().getName() + ")\n");
                    }
                    return obj;
                }
            }
        }
    }
}

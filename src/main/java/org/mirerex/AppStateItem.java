/*
 * Turns an application state item into a snapshot that can be serialized and read back. The key,
 * the removed flag and the item are written in that order to a byte array. Class descriptors are
 * kept in a separate array instead of the stream. Any other AppStateItem reached from the item is
 * cut out into its own nested Snapshot, leaving a placeholder in the stream. Reading reverses
 * this: descriptors are handed back by index, and each placeholder is replaced by the next nested
 * snapshot's rebuilt item.
 */
package org.mirerex;

import com.google.common.base.Preconditions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Interface for items that are part of application state
 */

public interface AppStateItem extends Serializable {
	/**
	 * Written right after the key, so deserializeKey can recover it without rebuilding the item.
	 */
	boolean isApplicationStateItemRemoved();
	Serializable getApplicationStateItemKey();

	final class Snapshot implements Serializable {
		private byte[] bytes;
		/**
		 * Kept in the order writeClassDescriptor received them; reading takes them by position, so
		 * they must stay paired with bytes.
		 */
		private ObjectStreamClass[] classes;
		/**
		 * Kept in the order their placeholders appear in bytes, which resolveObject depends on.
		 */
		private Snapshot[] nestedItems;

		private transient AppStateItem originalItemReference; // not null only at the moment of item deletion/update/creation
		private transient boolean created, removed;
		private transient Object key;
		private transient AppStateItem item;
		private transient IOException deserializeError;

		public Snapshot(AppStateItem item) throws IOException {
			this(item, false);
		}

		public Snapshot(AppStateItem item, boolean created) throws IOException {
			this(item, created, null);
		}

		/**
		 * outer is the stream of the enclosing snapshot when this one is nested, and null for a
		 * top-level snapshot.
		 */
		private Snapshot(AppStateItem item, boolean created, ObjectOutputStreamImpl outer) throws IOException {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			ObjectOutputStreamImpl oos = new ObjectOutputStreamImpl(baos, item, outer);
			oos.writeObject(item.getApplicationStateItemKey());
			oos.writeBoolean(item.isApplicationStateItemRemoved());
			oos.writeObject(item);
			// Closing flushes buffered block data into baos, so toByteArray below sees the whole
			// stream.
			oos.close();

			this.originalItemReference = item;
			this.key = item.getApplicationStateItemKey();
			this.removed = item.isApplicationStateItemRemoved();
			this.classes = oos.classes.toArray(new ObjectStreamClass[oos.classes.size()]);
			this.bytes = baos.toByteArray();
			this.nestedItems = oos.nestedItems.toArray(new Snapshot[oos.nestedItems.size()]);
			this.created = created;
		}

		public AppStateItem getItem() {
			// item is set only by deserialize, so on a snapshot that has only been built or had
			// deserializeKey run, this throws NullPointerException.
			Preconditions.checkNotNull(item);
			return item;
		}

		public AppStateItem getOriginalItemReference() {
			Preconditions.checkNotNull(originalItemReference);
			return originalItemReference;
		}

		public Object getKey() {
			return key;
		}

		public boolean isCreated() {
			// originalItemReference is transient, so after this snapshot itself has been
			// Java-serialized and read back, created is no longer meaningful and this throws.
			Preconditions.checkNotNull(originalItemReference);
			return created;
		}

		public boolean isRemoved() {
			return removed;
		}

		public Snapshot[] getNestedItems() {
			return nestedItems;
		}

		public Snapshot deserializeKey() {
			// The key is known either from construction or from an earlier read. A null key cannot
			// be told apart from an unread one, so it is read again on each call.
			if (key != null) {
				return this;
			}

			try {
				ObjectInputStreamImpl ois = new ObjectInputStreamImpl(classes, bytes, nestedItems);
				key = ois.readObject();
				removed = ois.readBoolean();
			} catch (IOException e) {
				// Failures are stored rather than thrown, and callers must call checkDeserialized
				// to see them.
				deserializeError = e;
			} catch (ClassNotFoundException e) {
				deserializeError = new IOException(e);
			}
			return this;
		}

		public Snapshot deserialize() {
			try {
				// Reads from the start of bytes on every call, so each call builds a new item and
				// deserializes the nested snapshots again.
				ObjectInputStreamImpl ois = new ObjectInputStreamImpl(classes, bytes, nestedItems);
				key = ois.readObject();
				removed = ois.readBoolean();
				item = (AppStateItem) ois.readObject();
			} catch (IOException e) {
				deserializeError = e;
			} catch (ClassNotFoundException e) {
				deserializeError = new IOException(e);
			}
			return this;
		}

		public void checkDeserialized() throws IOException {
			if (deserializeError != null) {
				throw deserializeError;
			}
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			Snapshot that = (Snapshot) o;
			// Compares only the persisted arrays; transient state such as created or the rebuilt
			// item does not affect equality.
			return Arrays.equals(classes, that.classes) && Arrays.equals(bytes, that.bytes) && Arrays.equals(nestedItems, that.nestedItems);
		}

		@Override
		public int hashCode() {
			int result = Arrays.hashCode(classes);
			result = 31 * result + Arrays.hashCode(bytes);
			result = 31 * result + Arrays.hashCode(nestedItems);
			return result;
		}

		@Override
		public String toString() {
			// Prints "null" when neither a rebuilt item nor the original item is held.
			return String.valueOf(item != null ? item : originalItemReference);
		}

		/**
		 * ObjectOutputStream which stores nested items as separate snapshots and collects class descriptors aside
		 */
		private static class ObjectOutputStreamImpl extends ObjectOutputStream {
			private AppStateItem root;
			private ObjectOutputStreamImpl outer;
			private List<ObjectStreamClass> classes = new ArrayList<>();
			private List<Snapshot> nestedItems = new ArrayList<>();

			private ObjectOutputStreamImpl(OutputStream out, AppStateItem root, ObjectOutputStreamImpl outer) throws IOException {
				super(out);
				enableReplaceObject(true);
				this.root = root;
				this.outer = outer;
			}

			@Override
			protected Object replaceObject(Object obj) throws IOException {
				// The nested snapshot is built with this stream as outer. It is appended to
				// nestedItems in the same order as its placeholder is written.
				if (obj instanceof AppStateItem && !isRoot(obj)) {
					Snapshot snapshot = new Snapshot((AppStateItem) obj, false, this);
					nestedItems.add(snapshot);
					// the nested item is stored in its own snapshot, only a placeholder goes into this stream:
					return new SnapshotPlaceholder();
				}
				return obj;
			}

			// an item that this snapshot or an enclosing one stores is written in full, not nested again
			private boolean isRoot(Object obj) {
				return obj == root || outer != null && outer.isRoot(obj);
			}

			@Override
			protected void writeClassDescriptor(ObjectStreamClass desc) throws IOException {
				// The descriptor is not written to the stream. For example, a key of serializable
				// class K and an item of class A with no serializable superclasses give classes
				// [K, A], read back as index 0, then 1.
				classes.add(desc);
			}
		}

		private static class SnapshotPlaceholder implements Serializable {
		}

		/**
		 * ObjectInputStream which uses the pre-collected class descriptors and nested item snapshots
		 */
		private static class ObjectInputStreamImpl extends ObjectInputStream {
			private ObjectStreamClass[] classes;
			private Snapshot[] nestedItems;
			private int classIndex, nestedItemIndex;

			private ObjectInputStreamImpl(ObjectStreamClass[] classes, byte[] bytes, Snapshot[] nestedItems) throws IOException {
				super(new ByteArrayInputStream(bytes));
				this.classes = classes;
				this.nestedItems = nestedItems;
				enableResolveObject(true);
			}

			@Override
			protected Object resolveObject(Object obj) throws IOException {
				if (obj instanceof SnapshotPlaceholder) {
					// Nested errors are thrown here, which aborts the enclosing read; that read
					// then records the error in its own deserializeError.
					Snapshot item = nestedItems[nestedItemIndex++];
					item.deserialize();
					item.checkDeserialized();
					return item.getItem();
				}
				return obj;
			}

			@Override
			protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
				return classes[classIndex++];
			}
		}
	}
}

/*
 * Holds one journal entry (an index, lists of incoming and outgoing ids, and an item payload) and
 * converts it to and from one byte array. getData builds the bytes lazily and caches them.
 * decodeData parses cached bytes back into the lists and payload. The layout is each id list as a
 * count followed by its longs, then the raw payload length, the compressed length and the
 * compressed bytes.
 */
package org.mirerex.impl.persistence;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.mirerex.util.Compression;
import org.mirerex.util.UnexpectedException;

public class JournalRecord {
    /**
     * Boxed so clear can mark the index as unset with null.
     */
    private Long index;
    private List<Long> incomingIds = new ArrayList<>();
    private List<Long> outgoingIds = new ArrayList<>();
    private byte[] serializedItems;

    /**
     * Cached encoded form, set by the two-argument constructor or by getData; only clear resets
     * it, so later edits to ids or items are not reflected until then.
     */
    private byte[] data;

    public JournalRecord() {
    }

    public JournalRecord(long index, byte[] data) {
        this.index = index;
        this.data = data;
    }

    public Long getIndex() {
        return index;
    }

    void setIndex(long index) {
        this.index = index;
    }


    public void addIncomingId(long id) {
        incomingIds.add(id);
    }

    public void addOutgoingId(long id) {
        outgoingIds.add(id);
    }

    public List<Long> getIncomingIds() {
        return incomingIds;
    }

    public List<Long> getOutgoingIds() {
        return outgoingIds;
    }

    public byte[] getSerializedItems() {
        return serializedItems;
    }

    public void setSerializedItems(byte[] serializedItems) {
        this.serializedItems = serializedItems;
    }


    /**
     * Resets every field, including the cached bytes, so the instance can be reused for another
     * record.
     */
    public void clear() {
        index = null;
        incomingIds.clear();
        outgoingIds.clear();
        serializedItems = null;
        data = null;
    }


    //==========================================================================
    // Serialization
    //==========================================================================


    public byte[] getData() {
        if (data != null) {
            return data;
        }
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            DataOutput out = new DataOutputStream(baos);

            writeLongs(out, incomingIds);
            writeLongs(out, outgoingIds);

            byte[] compressedItems = Compression.lzFast().pack(serializedItems);
            // The raw length precedes the compressed one so decodeData can size the unpack output;
            // e.g. 1000 item bytes packed to 300 give 1000, 300, then 300 bytes.
            out.writeInt(serializedItems.length);
            out.writeInt(compressedItems.length);
            out.write(compressedItems);

            data = baos.toByteArray();
        } catch (IOException e) {
            throw new UnexpectedException(e);
        }

        return data;
    }

    public void decodeData() throws IOException {
        // Already decoded or built in memory; otherwise data must be non-null.
        if (serializedItems != null) {
            return;
        }
        DataInput in = new DataInputStream(new ByteArrayInputStream(data));

        readLongs(in, incomingIds);
        readLongs(in, outgoingIds);

        int serializedItemsSize = in.readInt();
        byte[] compressedItems = new byte[in.readInt()];
        in.readFully(compressedItems);
        serializedItems = Compression.lzFast().unpack(compressedItems, serializedItemsSize);
    }

    private void writeLongs(DataOutput out, List<Long> longs) throws IOException {
        out.writeInt(longs.size());
        for (long id : longs) {
            out.writeLong(id);
        }
    }

    private void readLongs(DataInput in, List<Long> longs) throws IOException {
        // Clearing first makes decoding replace list contents rather than append; a count of zero
        // leaves the list empty.
        longs.clear();
        for (int size = in.readInt(); size-- > 0;) {
            longs.add(in.readLong());
        }
    }


}

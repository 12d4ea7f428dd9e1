// Stand-in for the Spout NBT writer (org.spout.nbt.stream.NBTOutputStream), written for this app's callers.
package org.spout.nbt.stream;

import org.spout.nbt.ListTag;
import org.spout.nbt.Tag;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.GZIPOutputStream;

/** Writes straight through to the given stream (gzip output is complete after close). */
public class NBTOutputStream {
    private final DataOutputStream out;
    private final boolean littleEndian;

    public NBTOutputStream(OutputStream os, boolean compressed, boolean littleEndian) throws IOException {
        out = new DataOutputStream(compressed ? new GZIPOutputStream(os) : os);
        this.littleEndian = littleEndian;
    }

    public void writeTag(Tag tag) throws IOException {
        out.writeByte(tag.getType());
        string(tag.getName());
        payload(tag);
    }

    public void close() throws IOException {
        out.close();
    }

    private void payload(Tag tag) throws IOException {
        Object v = tag.getValue();
        // This dispatches on the stub Tag's int type id. The Spout library's Tag reports a TagType
        // enum instead.
        switch (tag.getType()) {
            case 1: out.writeByte((Byte) v); break;
            case 2: num((Short) v, 2); break;
            case 3: num((Integer) v, 4); break;
            case 4: num((Long) v, 8); break;
            case 5: num(Float.floatToIntBits((Float) v), 4); break;
            case 6: num(Double.doubleToLongBits((Double) v), 8); break;
            case 7:
                num(((byte[]) v).length, 4);
                out.write((byte[]) v);
                break;
            case 8: string((String) v); break;
            case 9:
                out.writeByte(((ListTag) tag).getElementType());
                num(((List<?>) v).size(), 4);
                for (Object t : (List<?>) v) {
                    payload((Tag) t);
                }
                break;
            // The children are expected as a List, which is how the stub CompoundTag keeps them.
            // The Spout library's CompoundTag holds a CompoundMap.
            case 10:
                for (Object t : (List<?>) v) {
                    writeTag((Tag) t);
                }
                out.writeByte(0);
                break;
            case 11:
                num(((int[]) v).length, 4);
                for (int i : (int[]) v) {
                    num(i, 4);
                }
                break;
            case 12:
                num(((long[]) v).length, 4);
                for (long l : (long[]) v) {
                    num(l, 8);
                }
                break;
            default: throw new IOException("Unknown NBT tag type " + tag.getType());
        }
    }

    private void string(String s) throws IOException {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        num(b.length, 2);
        out.write(b);
    }

    private void num(long v, int size) throws IOException {
        for (int i = 0; i < size; i++) {
            out.write((int) (v >>> 8 * (littleEndian ? i : size - 1 - i)));
        }
    }
}

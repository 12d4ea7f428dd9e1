// Stand-in for the Spout NBT reader (org.spout.nbt.stream.NBTInputStream), written for this app's callers.
package org.spout.nbt.stream;

import org.spout.nbt.ByteTag;
import org.spout.nbt.CompoundTag;
import org.spout.nbt.FloatTag;
import org.spout.nbt.IntTag;
import org.spout.nbt.ListTag;
import org.spout.nbt.ShortTag;
import org.spout.nbt.StringTag;
import org.spout.nbt.Tag;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** Reads one tag at a time and reads no further, so several tags can be read from one stream. */
public class NBTInputStream {
    private final DataInputStream in;
    private final boolean littleEndian;

    public NBTInputStream(InputStream is, boolean compressed, boolean littleEndian) throws IOException {
        in = new DataInputStream(compressed ? new GZIPInputStream(is) : is);
        this.littleEndian = littleEndian;
    }

    public Tag readTag() throws IOException {
        int type = in.readUnsignedByte();
        return read(type, type == 0 ? "" : string());
    }

    public void close() throws IOException {
        in.close();
    }

    private Tag read(int type, String name) throws IOException {
        switch (type) {
            case 1: return new ByteTag(name, in.readByte());
            case 2: return new ShortTag(name, (short) num(2));
            case 3: return new IntTag(name, (int) num(4));
            // Long, double, byte-array and int-array payloads come back as plain Tags that hold
            // the raw value. The Spout library gives LongTag, DoubleTag, ByteArrayTag and
            // IntArrayTag instead.
            case 4: return new Tag<>(4, name, num(8));
            case 5: return new FloatTag(name, Float.intBitsToFloat((int) num(4)));
            case 6: return new Tag<>(6, name, Double.longBitsToDouble(num(8)));
            case 7: {
                byte[] b = new byte[(int) num(4)];
                in.readFully(b);
                return new Tag<>(7, name, b);
            }
            case 8: return new StringTag(name, string());
            case 9: {
                int elementType = in.readUnsignedByte();
                List<Tag> list = new ArrayList<>();
                for (int n = (int) num(4); n > 0; n--) {
                    list.add(read(elementType, ""));
                }
                return new ListTag<>(name, elementType, list);
            }
            case 10: {
                List<Tag> tags = new ArrayList<>();
                for (int t = in.readUnsignedByte(); t != 0; t = in.readUnsignedByte()) {
                    tags.add(read(t, string()));
                }
                // The children are returned as an ordered list. In the Spout library, CompoundTag
                // holds a CompoundMap keyed by name.
                return new CompoundTag(name, tags);
            }
            case 11: {
                int[] a = new int[(int) num(4)];
                for (int i = 0; i < a.length; i++) {
                    a[i] = (int) num(4);
                }
                return new Tag<>(11, name, a);
            }
            case 12: {
                long[] a = new long[(int) num(4)];
                for (int i = 0; i < a.length; i++) {
                    a[i] = num(8);
                }
                return new Tag<>(12, name, a);
            }
            default: throw new IOException("Unexpected NBT tag type " + type);
        }
    }

    private String string() throws IOException {
        byte[] b = new byte[(int) num(2)];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    private long num(int size) throws IOException {
        long v = 0;
        for (int i = 0; i < size; i++) {
            long b = in.readUnsignedByte();
            v = littleEndian ? v | b << 8 * i : v << 8 | b;
        }
        return v;
    }
}

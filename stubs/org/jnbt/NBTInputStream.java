// Stand-in for the JNBT reader (org.jnbt.NBTInputStream), written for this app's callers: gzip-compressed big-endian NBT, as .schematic files are.
package org.jnbt;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class NBTInputStream {
    private final DataInputStream in;

    public NBTInputStream(InputStream is) throws IOException {
        in = new DataInputStream(new GZIPInputStream(is));
    }

    /** Reads one named tag; the name is dropped, as only compound children are looked up by name. */
    public Tag readTag() throws IOException {
        int type = in.readUnsignedByte();
        if (type != 0) {
            string();
        }
        return read(type);
    }

    public void close() throws IOException {
        in.close();
    }

    private Tag read(int type) throws IOException {
        switch (type) {
            // JNBT returns ByteTag, IntTag, LongTag, FloatTag, DoubleTag and StringTag for these
            // types, but this stub returns plain Tag, so only getValue is available on them.
            case 1: return new Tag(in.readByte());
            case 2: return new ShortTag(in.readShort());
            case 3: return new Tag(in.readInt());
            case 4: return new Tag(in.readLong());
            case 5: return new Tag(in.readFloat());
            case 6: return new Tag(in.readDouble());
            case 7: {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return new ByteArrayTag(b);
            }
            case 8: return new Tag(string());
            case 9: {
                // The element type is used to read the elements but is not kept, unlike JNBT's
                // ListTag, which records the element class.
                int elementType = in.readUnsignedByte();
                List<Tag> list = new ArrayList<>();
                for (int n = in.readInt(); n > 0; n--) {
                    list.add(read(elementType));
                }
                return new ListTag(list);
            }
            case 10: {
                Map<String, Tag> map = new HashMap<>();
                for (int t = in.readUnsignedByte(); t != 0; t = in.readUnsignedByte()) {
                    String name = string();
                    map.put(name, read(t));
                }
                return new CompoundTag(map);
            }
            case 11: {
                int[] a = new int[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readInt();
                }
                return new Tag(a);
            }
            case 12: {
                long[] a = new long[in.readInt()];
                for (int i = 0; i < a.length; i++) {
                    a[i] = in.readLong();
                }
                return new Tag(a);
            }
            default: throw new IOException("Unexpected NBT tag type " + type);
        }
    }

    private String string() throws IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }
}

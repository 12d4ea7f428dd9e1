// Stand-in for the game (Minecraft Pocket Edition, a host program): lays out a world as the game
// does, for the start command and the tests. It writes its own little-endian NBT and paletted
// sub-chunks, and the world's LevelDB through org.iq80.leveldb.
package game;

import org.iq80.leveldb.CompressionType;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.Options;
import org.iq80.leveldb.impl.Iq80DBFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class StandInWorld {
    /** Storage forms: paletted sub-chunks (1.2.13 on), 10241-byte sub-chunks (1.0 to 1.2.12), 83200-byte columns (before 1.0). */
    public static final int PALETTED = 0, SUBCHUNKS = 1, COLUMNS = 2;
    private static final int[][] VERSIONS = {{1, 2, 13, 8}, {1, 1, 0, 0}, {0, 16, 0, 0}};
    private static final int[] STORAGE_VERSIONS = {8, 5, 3};
    private static final String[] NAMES = {"minecraft:air", "minecraft:stone", "minecraft:grass", "minecraft:dirt",
            "", "", "", "minecraft:bedrock"};
    private static final int RADIUS = 4;

    /**
     * Writes storageRoot/games/com.mojang/minecraftWorlds/folder/ (levelname.txt, level.dat, db/) with the
     * player at (px, py, pz) in the given dimension and 8 x 8 chunks of ground around it, and returns the
     * world folder. A flat world (Generator 2) has its grass at y 3, another at y 63.
     */
    public static File create(File storageRoot, String folder, String levelName, int form, boolean flat,
                              float px, float py, float pz, int dimension) throws IOException {
        File world = new File(storageRoot, "games/com.mojang/minecraftWorlds/" + folder);
        new File(world, "db").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(world, "levelname.txt"))) {
            out.write(levelName.getBytes(StandardCharsets.UTF_8));
        }
        Nbt level = new Nbt().string("LevelName", levelName).intTag("Generator", flat ? 2 : 1)
                .list("lastOpenedWithVersion", 3, VERSIONS[form].length);
        for (int v : VERSIONS[form]) level.le(4, v);
        byte[] nbt = level.end();
        try (FileOutputStream out = new FileOutputStream(new File(world, "level.dat"))) {
            out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(STORAGE_VERSIONS[form]).putInt(nbt.length).array());
            out.write(nbt);
        }

        int top = flat ? 3 : 63;
        Options options = new Options().createIfMissing(true).compressionType(CompressionType.NONE);
        DB db = Iq80DBFactory.factory.open(new File(world, "db"), options);
        try {
            Nbt player = new Nbt().list("Pos", 5, 3);
            player.le(4, Float.floatToIntBits(px)).le(4, Float.floatToIntBits(py)).le(4, Float.floatToIntBits(pz));
            db.put("~local_player".getBytes(StandardCharsets.US_ASCII), player.intTag("DimensionId", dimension).end());
            int cx = Math.floorDiv((int) Math.floor(px), 16), cz = Math.floorDiv((int) Math.floor(pz), 16);
            for (int x = cx - RADIUS; x < cx + RADIUS; x++) {
                for (int z = cz - RADIUS; z < cz + RADIUS; z++) {
                    if (form == COLUMNS) {
                        db.put(key(x, z, 0x30, -1), column(top));
                        continue;
                    }
                    for (int s = 0; s <= top / 16; s++) {
                        db.put(key(x, z, 0x2f, s), form == PALETTED ? paletted(s, top) : subChunk(s, top));
                    }
                    db.put(key(x, z, 0x76, -1), new byte[]{(byte) (form == PALETTED ? 7 : 4)});
                    ByteBuffer data2D = ByteBuffer.allocate(768).order(ByteOrder.LITTLE_ENDIAN);
                    for (int i = 0; i < 256; i++) data2D.putShort((short) (top + 1));
                    for (int i = 0; i < 256; i++) data2D.put((byte) 1);
                    db.put(key(x, z, 0x2d, -1), data2D.array());
                }
            }
        } finally {
            db.close();
        }
        return world;
    }

    /** Block id at height h: bedrock at 0, stone, three layers of dirt, grass at top, air above. */
    private static int ground(int h, int top) {
        return h == 0 ? 7 : h < top - 3 ? 1 : h < top ? 3 : h == top ? 2 : 0;
    }

    private static byte[] key(int x, int z, int type, int subChunk) {
        ByteBuffer b = ByteBuffer.allocate(subChunk < 0 ? 9 : 10).order(ByteOrder.LITTLE_ENDIAN).putInt(x).putInt(z).put((byte) type);
        if (subChunk >= 0) b.put((byte) subChunk);
        return b.array();
    }

    /** 83200 bytes: ids (x * 2048 + z * 128 + y), data, sky light, block light, 256 dirty flags, 256 biome colours. */
    private static byte[] column(int top) {
        byte[] b = new byte[83200];
        for (int i = 0; i < 32768; i++) b[i] = (byte) ground(i & 127, top);
        for (int i = 49152; i < 65536; i++) b[i] = (byte) 255;
        for (int i = 0; i < 256; i++) b[81920 + 256 + i * 4] = 1;
        return b;
    }

    /** 10241 bytes: version 0, ids (x * 256 + z * 16 + y), data, sky light, block light. */
    private static byte[] subChunk(int s, int top) {
        byte[] b = new byte[10241];
        for (int i = 0; i < 4096; i++) b[1 + i] = (byte) ground(s * 16 + (i & 15), top);
        for (int i = 6145; i < 8193; i++) b[i] = (byte) 255;
        return b;
    }

    /** Version 1 paletted sub-chunk: one storage of indices packed into little-endian words, then its NBT palette. */
    private static byte[] paletted(int s, int top) {
        int[] slot = new int[NAMES.length];
        Arrays.fill(slot, -1);
        int[] palette = new int[NAMES.length];
        int size = 0;
        int[] indices = new int[4096];
        for (int i = 0; i < 4096; i++) {
            int id = ground(s * 16 + (i & 15), top);
            if (slot[id] < 0) {
                slot[id] = size;
                palette[size++] = id;
            }
            indices[i] = slot[id];
        }
        int bits = 1;
        while ((1 << bits) < size) bits++;
        int perWord = 32 / bits, words = (4096 + perWord - 1) / perWord;
        ByteBuffer b = ByteBuffer.allocate(2 + words * 4 + 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 1).put((byte) (bits << 1));
        for (int w = 0; w < words; w++) {
            int word = 0;
            for (int j = 0; j < perWord && w * perWord + j < 4096; j++) word |= indices[w * perWord + j] << (j * bits);
            b.putInt(word);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(b.putInt(size).array(), 0, b.capacity());
        for (int i = 0; i < size; i++) {
            byte[] entry = new Nbt().string("name", NAMES[palette[i]]).shortTag("val", 0).end();
            out.write(entry, 0, entry.length);
        }
        return out.toByteArray();
    }

    /** A little-endian, uncompressed NBT compound with an empty name, written tag by tag. */
    private static class Nbt {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Nbt() {
            head(10, "");
        }

        Nbt le(int bytes, long v) {
            for (int i = 0; i < bytes; i++) out.write((int) (v >> (8 * i)));
            return this;
        }

        private Nbt head(int type, String name) {
            out.write(type);
            return str(name);
        }

        private Nbt str(String s) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            le(2, b.length);
            out.write(b, 0, b.length);
            return this;
        }

        Nbt string(String name, String v) {
            return head(8, name).str(v);
        }

        Nbt shortTag(String name, int v) {
            return head(2, name).le(2, v);
        }

        Nbt intTag(String name, int v) {
            return head(3, name).le(4, v);
        }

        /** A list head; the caller writes the count elements with le. */
        Nbt list(String name, int elementType, int count) {
            head(9, name).out.write(elementType);
            return le(4, count);
        }

        byte[] end() {
            out.write(0);
            return out.toByteArray();
        }
    }
}

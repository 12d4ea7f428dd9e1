package com.miveno.mcredstone.builder.helpers;

import com.litl.leveldb.DB;
import com.miveno.mcredstone.builder.classes.KeyCompile;
import com.miveno.mcredstone.builder.classes.PaletteEntry;
import com.miveno.mcredstone.builder.classes.PalettedChunkData;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.util.Iterator;

import org.spout.nbt.CompoundTag;
import org.spout.nbt.IntTag;
import org.spout.nbt.Tag;
import org.spout.nbt.stream.NBTInputStream;

public class WorldUtils {
    private static final byte NEW_BLOCK_DATA = 0x2f;
    private static final byte TYPE_DATA = 0x76;
    private static final String[] GROUND_NAMES = {"minecraft:air", "minecraft:stone", "minecraft:grass", "minecraft:dirt",
            "", "", "", "minecraft:bedrock"};

    /**
     * Reports whether level.dat beside the db directory has a Generator int tag equal to 2 (flat).
     * The path is cut at "/db", so mapPath must contain it.
     */
    public boolean checkWorld(String mapPath) {
        String levelDat = mapPath.substring(0, mapPath.indexOf("/db")) + "/level.dat";
        boolean isWorldFlat = false;
        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(levelDat));
            // The first 8 bytes of the file precede the NBT compound and are skipped unread.
            in.skip(8L);
            CompoundTag root = (CompoundTag) (new NBTInputStream(in, false, true)).readTag();
            in.close();
            for (Iterator<Tag> iter = root.getValue().iterator(); iter.hasNext(); ) {
                Tag tag = iter.next();
                if (tag.getName().equals("Generator")) {
                    if (((IntTag) tag).getValue() == 2) {
                        isWorldFlat = true;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        return isWorldFlat;
    }

    /**
     * Block id of the generated ground at absolute height h: bedrock at 0 and 1, stone below
     * avHeight - 3, dirt up to avHeight - 1, grass at avHeight and air above.
     */
    private static int groundId(int h, int avHeight) {
        return h > 1 ? (h < (avHeight - 3) ? 1 : (h < avHeight ? 3 : (h == avHeight ? 2 : 0))) : 7;
    }

    /**
     * Synthesises one 10241-byte sub-chunk record for sub-chunk index y, layered around avHeight.
     */
    public byte[] gen_new_chunk(int y, int avHeight) {
        int pos;
        byte[] chunk = new byte[10241];

        for (int x2 = 0; x2 < 16; x2++) {
            for (int z2 = 0; z2 < 16; z2++) {
                for (int y2 = 0; y2 < 16; y2++) {
                    pos = x2 * 256 + y2 + z2 * 16 + 1;
                    chunk[pos] = (byte) groundId(y * 16 + y2, avHeight);
                    if ((y * 16 + y2) > avHeight) {
                        chunk[pos] = (byte) 0;
                    }
                }
            }
        }

        // data, sky light and block light nibbles
        for (int i = 4097; i < 6145; i++) chunk[i] = (byte) 0;
        for (int i = 6145; i < 8193; i++) chunk[i] = (byte) 255;
        for (int i = 8193; i < chunk.length; i++) chunk[i] = (byte) 0;

        return chunk;
    }

    /**
     * Synthesises an 83200-byte column record of the older layout (index x * 2048 + z * 128 + y):
     * ground as in gen_new_chunk, cleared above startHeight, then everything from offset 65536
     * copied from the template.
     */
    public byte[] gen_chunk(int startHeight, int avHeight, byte[] template) {
        int pos;
        byte[] chunk = new byte[83200];

        for (int x2 = 0; x2 < 16; x2++) {
            for (int z2 = 0; z2 < 16; z2++) {
                for (int y2 = 0; y2 < 128; y2++) {
                    pos = x2 << 11 | z2 << 7 | y2;
                    chunk[pos] = (byte) groundId(y2, avHeight);
                    if (y2 > startHeight) {
                        chunk[pos] = (byte) 0;
                    }
                }
            }
        }
        for (int i = 32768; i < 49152; i++) chunk[i] = (byte) 0;
        for (int i = 49152; i < 65536; i++) chunk[i] = (byte) 255;

        for (int i = 65536; i < template.length; i++) {
            chunk[i] = template[i];
        }
        System.out.println("Logger, module: chunk_generator Status: OK");
        return chunk;
    }

    /**
     * The same layered ground as gen_new_chunk, as paletted data (blockIndexes x * 256 + z * 16 + y).
     */
    public PalettedChunkData createPalettedChunk(int y, int avHeight) {
        PalettedChunkData data = new PalettedChunkData(true);
        int[] paletteIndex = new int[GROUND_NAMES.length];
        for (int x2 = 0; x2 < 16; x2++) {
            for (int z2 = 0; z2 < 16; z2++) {
                for (int y2 = 0; y2 < 16; y2++) {
                    int id = (y * 16 + y2) > avHeight ? 0 : groundId(y * 16 + y2, avHeight);
                    if (id != 0 && paletteIndex[id] == 0) {
                        paletteIndex[id] = data.palette.size();
                        data.palette.add(new PaletteEntry(GROUND_NAMES[id], 0));
                    }
                    data.blockIndexes[x2 * 256 + z2 * 16 + y2] = paletteIndex[id];
                }
            }
        }
        return data;
    }

    /**
     * Makes sure a column has its TYPE_DATA record and sub-chunks 0..y-1, so a placement starting
     * in sub-chunk y does not sit above missing sub-chunks. Missing ones are generated (paletted
     * ones in a paletted world) and stored; existing ones are left alone. db must be open.
     */
    public void gen_lower_chunks(DB db, int x, int y, int z, byte[] typeData, int avHeight, boolean paletted) {

        try {

            byte[] typeRecord = db.get(KeyCompile.compileKey(x, z, TYPE_DATA));
            if (typeRecord == null) {
                typeRecord = typeData;
                db.put(KeyCompile.compileKey(x, z, TYPE_DATA), typeRecord);
            }

            for (int t = 0; t < y; t++) {

                byte[] subChunk = db.get(KeyCompile.compileNewKey(x, z, NEW_BLOCK_DATA, (byte) t));
                if (subChunk == null) {
                    subChunk = paletted ? new PalettedFormatHelper(null, false).writeDataToSubchunk(createPalettedChunk(t, avHeight))
                            : gen_new_chunk(t, avHeight);
                    db.put(KeyCompile.compileNewKey(x, z, NEW_BLOCK_DATA, (byte) t), subChunk);
                    System.out.println("Generated chunk X: " + x + " Y: " + t + " Z: " + z);
                }
            }
        } catch (Exception e) {
            System.out.println("error in gen_lower_chunk");
        }
    }
}

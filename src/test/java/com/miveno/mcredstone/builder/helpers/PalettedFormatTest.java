/*
 * Builds Pocket Edition paletted sub-chunk bytes by hand and checks PalettedFormatHelper against
 * them in both directions. subChunk writes the header, packed little-endian index words and an NBT
 * palette. indexes gives 4096 indexes with one marked block, so reading, lookup and writing can be
 * compared as exact arrays. Later tests check how setBlockInChunk and removeUnusedBlocks renumber
 * entries, then the schematic id mapping.
 */
package com.miveno.mcredstone.builder.helpers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.miveno.mcredstone.builder.classes.PaletteEntry;
import com.miveno.mcredstone.builder.classes.PalettedChunkData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PalettedFormatTest {

    private final PalettedFormatHelper helper = new PalettedFormatHelper(RuntimeEnvironment.getApplication(), true);

    /**
     * NBT string: a two-byte little-endian length, then the UTF-8 bytes; write keeps only the low
     * byte of its argument.
     */
    private static void str(ByteArrayOutputStream out, String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        out.write(b.length);
        out.write(b.length >> 8);
        out.write(b, 0, b.length);
    }

    /** A sub-chunk as the game writes it: indexes x*256+z*16+y in little-endian words, palette "minecraft:wool" val p (0 = air). */
    private static byte[] subChunk(int version, int bits, int[] indexes, int paletteSize, boolean onesInPadding) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(version);
        if (version == 8) out.write(1);
        out.write(bits << 1);
        int perWord = 32 / bits;
        // ceil(4096 / perWord) words: with 3 bits, 10 indexes fit per word, giving 410 words.
        ByteBuffer words = ByteBuffer.allocate((4095 / perWord + 1) * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 4096; i++) {
            // Index i sits in word i/perWord at bit (i%perWord)*bits; at 3 bits, index 13 takes
            // bits 9 to 11 of word 1.
            int at = i / perWord * 4;
            words.putInt(at, words.getInt(at) | indexes[i] << (i % perWord * bits));
        }
        // Sets the unused top bits 30 and 31 of each word, which the reader must ignore.
        for (int at = 0; onesInPadding && at < words.capacity(); at += 4) words.putInt(at, words.getInt(at) | -1 << (perWord * bits));
        out.write(words.array(), 0, words.capacity());
        out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(paletteSize).array(), 0, 4);
        for (int p = 0; p < paletteSize; p++) {
            out.write(10);
            str(out, "");
            out.write(8);
            str(out, "name");
            str(out, p == 0 ? "minecraft:air" : "minecraft:wool");
            out.write(2);
            str(out, "val");
            // val is a little-endian short, p then 0, as p stays below 256 here; the last zero
            // ends the compound.
            out.write(p);
            out.write(0);
            out.write(0);
        }
        return out.toByteArray();
    }

    /** Indexes below last everywhere but at x 1, y 2, z 3, which holds last. */
    private static int[] indexes(int last) {
        int[] idx = new int[4096];
        for (int i = 0; i < 4096; i++) idx[i] = (i * 7 + i / 100) % last;
        // Index 256 + 3*16 + 2 is x 1, z 3, y 2, the only place that uses the highest palette
        // entry.
        idx[256 + 3 * 16 + 2] = last;
        return idx;
    }

    // guards reading both sub-chunk versions, bit widths that leave padding bits, and the palette NBT
    @Test
    public void decodesVersion8And1WithPaddedWords() {
        // Each case is {version, bit width, palette size}: 5 entries need 3 bits and 17 need 5,
        // and each width leaves two padding bits per word.
        int[][] cases = {{8, 3, 5}, {1, 5, 17}};
        for (int[] c : cases) {
            int[] idx = indexes(c[2] - 1);
            PalettedChunkData d = helper.getDataFromSubChunk(subChunk(c[0], c[1], idx, c[2], true));
            assertArrayEquals(idx, d.blockIndexes);
            assertEquals(c[2], d.palette.size());
            assertEquals("minecraft:air", d.palette.get(0).id);
            // Arguments go x, y, z, so this reads the marked index.
            PaletteEntry marked = helper.getBlockInChunk(d, 1, 2, 3);
            assertEquals("minecraft:wool", marked.id);
            assertEquals(c[2] - 1, marked.data);
            assertEquals(idx[3 * 256 + 16 + 2], d.palette.indexOf(helper.getBlockInChunk(d, 3, 2, 1)));
        }
    }

    // guards the written bytes: version 8, one storage, smallest bit width, packed words, palette NBT {name, val}
    @Test
    public void writesTheGameFormat() {
        PalettedChunkData d = new PalettedChunkData(true);
        for (int p = 1; p < 5; p++) d.palette.add(new PaletteEntry("minecraft:wool", p));
        d.blockIndexes = indexes(4);
        // The expected palette has five entries with air first, so the new data must already hold
        // air before the four wool entries; padding is expected as zeros.
        assertArrayEquals(subChunk(8, 3, d.blockIndexes, 5, false), helper.writeDataToSubchunk(d));

        // A palette of 1 entry still takes 1 bit, and palettes of 65 and 257 entries expect 8 and
        // 16 bits, not the 7 and 9 bits that would fit.
        int[][] sizeToBits = {{1, 1}, {2, 1}, {3, 2}, {9, 4}, {17, 5}, {33, 6}, {65, 8}, {257, 16}};
        for (int[] c : sizeToBits) {
            PalettedChunkData big = new PalettedChunkData(true);
            for (int p = 1; p < c[0]; p++) big.palette.add(new PaletteEntry("minecraft:wool", p));
            assertEquals("palette of " + c[0], c[1] << 1, helper.writeDataToSubchunk(big)[2]);
        }
    }

    // guards placing a block: a new palette entry once, reuse after, and renumbering when entries fall out of use
    @Test
    public void setBlockAddsEntriesAndRemoveUnusedRenumbers() {
        PalettedChunkData d = new PalettedChunkData(true);
        d.palette.add(new PaletteEntry("minecraft:stone", 0));
        d.palette.add(new PaletteEntry("minecraft:dirt", 0));
        // The palette starts as air, stone, dirt. Chest val 2 is added at 3 and reused by the next
        // call, chest val 3 differs only in data and becomes 4, and stone reuses 1.
        helper.setBlockInChunk(d, new PaletteEntry("minecraft:chest", 2), 4, 5, 6);
        helper.setBlockInChunk(d, new PaletteEntry("minecraft:chest", 2), 4, 6, 6);
        helper.setBlockInChunk(d, new PaletteEntry("minecraft:chest", 3), 0, 0, 1);
        helper.setBlockInChunk(d, new PaletteEntry("minecraft:stone", 0), 15, 15, 15);
        assertEquals(5, d.palette.size());
        assertEquals(3, d.blockIndexes[4 * 256 + 6 * 16 + 5]);
        assertEquals(3, d.blockIndexes[4 * 256 + 6 * 16 + 6]);
        assertEquals(4, d.blockIndexes[16]);
        assertEquals(1, d.blockIndexes[4095]);

        // The unused dirt at 2 is dropped and later entries shift down: chest val 2 moves from 3
        // to 2 and chest val 3 from 4 to 3.
        PalettedChunkData clean = helper.removeUnusedBlocks(d);
        assertEquals(4, clean.palette.size());
        assertEquals("minecraft:chest", clean.palette.get(2).id);
        assertEquals(2, clean.blockIndexes[4 * 256 + 6 * 16 + 5]);
        assertEquals(3, helper.getBlockInChunk(clean, 0, 0, 1).data);
        assertEquals("minecraft:stone", helper.getBlockInChunk(clean, 15, 15, 15).id);
        assertEquals("minecraft:air", helper.getBlockInChunk(clean, 7, 7, 7).id);
    }

    // guards the desktop schematic ids/data to Pocket Edition names and the name back to an id
    @Test
    public void convertsSchematicIdsToNamesAndBack() {
        byte[] ids = {54, 29, 33, 0, 36, (byte) 126};
        byte[] data = {2, 5, 10, 3, 4, 1};
        // Data is not copied as it stands: sticky piston data 5 gives val 4, piston data 10 gives
        // 3, and ids 0 and 36 both give air with val 0.
        ArrayList<PaletteEntry> p = helper.schematicToPalette(ids, data);
        String[] names = {"minecraft:chest", "minecraft:sticky_piston", "minecraft:piston", "minecraft:air", "minecraft:air", "minecraft:wooden_slab"};
        int[] vals = {2, 4, 3, 0, 0, 1};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(names[i], p.get(i).id);
            assertEquals(names[i], vals[i], p.get(i).data);
        }
        assertEquals(29, helper.stringIdToByteId("minecraft:sticky_piston"));
        // The slab maps back to 158 as a byte, not to the 126 it came from; an unknown name gives
        // 0.
        assertEquals((byte) 158, helper.stringIdToByteId("minecraft:wooden_slab"));
        assertEquals(0, helper.stringIdToByteId("minecraft:no_such_block"));
    }
}

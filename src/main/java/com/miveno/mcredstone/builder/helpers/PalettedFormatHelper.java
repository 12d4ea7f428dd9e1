/*
 * Reads and writes the paletted sub-chunk record of the world database: 4096 block slots packed
 * into little-endian 32-bit words, each slot an index into a palette of NBT compounds that hold a
 * block name and a data value. getDataFromSubChunk decodes a record into PalettedChunkData, and
 * the get/set methods address a slot as x*256 + z*16 + y. removeUnusedBlocks compacts the palette,
 * and writeDataToSubchunk packs it back using the narrowest width from the list that fits. A CSV
 * table of numeric ids and names, loaded lazily, converts schematic id arrays to names.
 */
package com.miveno.mcredstone.builder.helpers;

import android.content.Context;

import com.miveno.mcredstone.builder.classes.PaletteEntry;
import com.miveno.mcredstone.builder.classes.PalettedChunkData;

import org.spout.nbt.CompoundTag;
import org.spout.nbt.ShortTag;
import org.spout.nbt.StringTag;
import org.spout.nbt.Tag;
import org.spout.nbt.stream.NBTInputStream;
import org.spout.nbt.stream.NBTOutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PalettedFormatHelper {

    /**
     * Widths the writer may choose from, in ascending order. 7 is not among them, so a palette of
     * 65 to 256 entries uses 8 bits.
     */
    private static final int[] BITS_PER_BLOCK = {1, 2, 3, 4, 5, 6, 8, 16};

    /**
     * Needed only by loadIds to open the asset. Methods that call loadIds therefore need a
     * non-null context.
     */
    public Context context;
    /**
     * Used only by schematicToPalette.
     */
    BuilderIdConversionHelper idConversionHelper = new BuilderIdConversionHelper();
    /**
     * Filled together with nameToId by loadIds, and null until then.
     */
    HashMap<Integer, String> idToName;
    HashMap<String, Integer> nameToId;

    public PalettedFormatHelper(Context context, boolean loadIds) {
        this.context = context;
        if (loadIds) {
            loadIds();
        }
    }

    // Bedrock numeric block id <-> name table, assets/block_ids.csv ("id,name" per line)
    private void loadIds() {
        // Guards so the table loads at most once per instance. If reading fails, the maps keep
        // what was read so far and are not reloaded later.
        if (idToName != null) {
            return;
        }
        idToName = new HashMap<>();
        nameToId = new HashMap<>();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.getAssets().open("block_ids.csv")));
            String line;
            while ((line = reader.readLine()) != null) {
                // Each line must have at least an id and a name; the id is parsed as a decimal
                // int.
                String[] parts = line.split(",");
                idToName.put(Integer.parseInt(parts[0]), parts[1]);
                nameToId.put(parts[1], Integer.parseInt(parts[0]));
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public PalettedChunkData getDataFromSubChunk(byte[] data) {
        PalettedChunkData result = new PalettedChunkData();
        ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        // If the first byte is 8, the next byte (storage count) is skipped as well. Any other
        // first byte is skipped alone, and the following byte is taken as the header.
        if (buffer.get() == 8) {
            buffer.get(); // storage count; only the first storage is read
        }
        // The header's upper seven bits are the width; the low bit is dropped. For example, 0x08
        // gives 4 bits, 16 blocks per word and 512 words.
        int bitsPerBlock = (buffer.get() & 0xff) >> 1;
        // Slots never cross a word. With 5 bits, 6 slots fit and the top 2 bits of each word go
        // unused, so ceil(4096 / 6) = 683 words follow.
        int blocksPerWord = 32 / bitsPerBlock;
        int mask = (1 << bitsPerBlock) - 1;
        int wordsStart = buffer.position();
        for (int i = 0; i < 4096; i++) {
            // Absolute reads leave the buffer position at the start of the words, which is why it
            // is moved past them explicitly afterwards.
            int word = buffer.getInt(wordsStart + (i / blocksPerWord) * 4);
            result.blockIndexes[i] = (word >>> ((i % blocksPerWord) * bitsPerBlock)) & mask;
        }
        buffer.position(wordsStart + ((4096 + blocksPerWord - 1) / blocksPerWord) * 4);
        // Little-endian count of NBT compounds that follow the words.
        int paletteSize = buffer.getInt();
        try {
            NBTInputStream nbt = new NBTInputStream(new ByteArrayInputStream(data, buffer.position(), data.length - buffer.position()), false, true);
            for (int p = 0; p < paletteSize; p++) {
                // Tags other than name and val are ignored. On a read error, the palette keeps the
                // entries read so far and the result is still returned.
                CompoundTag tag = (CompoundTag) nbt.readTag();
                PaletteEntry entry = new PaletteEntry();
                for (Tag t : tag.getValue()) {
                    if (t.getName().equals("name"))
                        entry.id = ((StringTag) t).getValue();
                    if (t.getName().equals("val"))
                        entry.data = ((ShortTag) t).getValue();
                }
                result.palette.add(entry);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public byte[] writeDataToSubchunk(PalettedChunkData data) {
        int bitsPerBlock = 16;
        for (int bits : BITS_PER_BLOCK) {
            // Picks the first width whose 2^bits covers the palette. For 5 entries, 2 bits hold
            // only 4, so 3 bits are used, with 10 slots per word.
            if (1 << bits >= data.palette.size()) {
                bitsPerBlock = bits;
                break;
            }
        }
        int blocksPerWord = 32 / bitsPerBlock;
        // allocate zero-fills the buffer, which the OR below relies on.
        ByteBuffer words = ByteBuffer.allocate(((4096 + blocksPerWord - 1) / blocksPerWord) * 4).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < 4096; i++) {
            int offset = (i / blocksPerWord) * 4;
            // ORs each index into its slot. This relies on every index being below the palette
            // size, so it fits within bitsPerBlock bits.
            words.putInt(offset, words.getInt(offset) | data.blockIndexes[i] << ((i % blocksPerWord) * bitsPerBlock));
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // Writes version 8, one storage and the width shifted left with the low bit clear: the
        // layout getDataFromSubChunk expects.
        bos.write(8);
        bos.write(1);
        bos.write(bitsPerBlock << 1);
        bos.write(words.array(), 0, words.capacity());
        // Palette count as a 4-byte little-endian int, matching the reader.
        bos.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(data.palette.size()).array(), 0, 4);
        try {
            NBTOutputStream nbt = new NBTOutputStream(bos, false, true);
            for (PaletteEntry entry : data.palette) {
                List<Tag> tags = new ArrayList<>();
                tags.add(new StringTag("name", entry.id));
                tags.add(new ShortTag("val", (short) entry.data));
                nbt.writeTag(new CompoundTag("", tags));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return bos.toByteArray();
    }

    public PaletteEntry getBlockInChunk(PalettedChunkData data, int x, int y, int z) {
        // Slot order is x, then z, then y, so (1, 2, 3) is 256 + 32 + 3 = 291.
        return data.palette.get(data.blockIndexes[x * 256 + z * 16 + y]);
    }

    public PalettedChunkData setBlockInChunk(PalettedChunkData data, PaletteEntry entry, int x, int y, int z) {
        int index = 0;
        // Linear search for an entry equal in both id and data, so this method never adds a
        // duplicate. Palette ids must be non-null for the equals call.
        while (index < data.palette.size() && !(data.palette.get(index).id.equals(entry.id) && data.palette.get(index).data == entry.data)) {
            index++;
        }
        if (index == data.palette.size()) {
            // Appended at the end, so the new entry's index is the old size that the search
            // stopped at.
            data.palette.add(entry);
        }
        data.blockIndexes[x * 256 + z * 16 + y] = index;
        // Returns the same object it changed.
        return data;
    }

    /**
     * Builds a new chunk whose palette keeps only referenced entries, in their old order, and
     * remaps every slot. With a palette [air, stone, dirt] where stone is unused, newIndexes
     * becomes [0, _, 1] and dirt slots go from 2 to 1. The remap relies on result.palette starting
     * empty.
     */
    public PalettedChunkData removeUnusedBlocks(PalettedChunkData data) {
        PalettedChunkData result = new PalettedChunkData();
        int[] newIndexes = new int[data.palette.size()];
        boolean[] used = new boolean[data.palette.size()];
        for (int index : data.blockIndexes) {
            used[index] = true;
        }
        for (int p = 0; p < used.length; p++) {
            if (used[p]) {
                newIndexes[p] = result.palette.size();
                result.palette.add(data.palette.get(p));
            }
        }
        for (int i = 0; i < 4096; i++) {
            // Only indexes marked used are looked up, so the unset zeros in newIndexes for dropped
            // entries are never read.
            result.blockIndexes[i] = newIndexes[data.blockIndexes[i]];
        }
        return result;
    }

    // Desktop-edition schematic ids/data -> Pocket Edition block names
    public ArrayList<PaletteEntry> schematicToPalette(byte[] ids, byte[] data) {
        // Produces one entry per schematic block, parallel to ids and not deduplicated, so the
        // result is not a compact palette.
        loadIds();
        ArrayList<PaletteEntry> palette = new ArrayList<>();
        for (int i = 0; i < ids.length; i++) {
            byte id = idConversionHelper.convertBlockId(ids[i]);
            // Air always gets data 0, whatever the schematic holds.
            byte blockData = id == 0 ? 0 : idConversionHelper.convertDataId(id, data[i]);
            // & 0xff reads the byte as unsigned to match the CSV's ints; an id missing from the
            // table gives a null name.
            palette.add(new PaletteEntry(idToName.get(id & 0xff), blockData));
        }
        return palette;
    }

    public byte stringIdToByteId(String name) {
        loadIds();
        Integer id = nameToId.get(name);
        // Unknown names give 0. byteValue keeps only the low 8 bits, so id 200 comes back as -56,
        // which & 0xff turns back into 200.
        return id == null ? 0 : id.byteValue();
    }
}

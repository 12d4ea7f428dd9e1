/*
 * Holds 4096 int indexes next to a palette list of entries. Java zero-fills the new index array,
 * so every index starts at 0 whichever constructor runs.
 */
package com.miveno.mcredstone.builder.classes;

import java.util.ArrayList;

public class PalettedChunkData {
    public int[] blockIndexes = new int[4096];
    public ArrayList<PaletteEntry> palette = new ArrayList<>();
    public PalettedChunkData() {
    }
    /**
     * This form places minecraft:air at palette position 0, which all the zeroed indexes point to.
     * The no-argument form leaves the palette empty.
     */
    public PalettedChunkData(boolean firstChunk) {
        for (int i = 0; i < blockIndexes.length; i++) {
            blockIndexes[i] = 0;
        }
        PaletteEntry paletteEntry = new PaletteEntry("minecraft:air", 0);
        this.palette.add(paletteEntry);
    }
}

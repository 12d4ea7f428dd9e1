package com.miveno.mcredstone.builder.classes;

import java.util.ArrayList;

public class PalettedChunkData {
    public int[] blockIndexes = new int[16 * 16 * 16];
    public ArrayList<PaletteEntry> palette = new ArrayList<>();

    public PalettedChunkData(){}

    public PalettedChunkData(boolean force){
        for (int indexes = 0;indexes < (16 * 16 * 16);indexes++){
            blockIndexes[indexes] = 0;
        }
        PaletteEntry _newPalette = new PaletteEntry("minecraft:air",0);
        palette.add(_newPalette);
    }
}

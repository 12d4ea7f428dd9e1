package com.miveno.mcredstone.builder.classes;

public class Schematic {

    public Schematic(){
        byte[] empty = new byte[]{0};
        width = 0;
        height = 0;
        length = 0;
        blocksId = empty;
        blocksData = empty;
    }

    public Schematic(short width, short height, short length, byte[] blocksId, byte[] blocksData){
        this.width = width;
        this.height = height;
        this.length = length;
        this.blocksId = blocksId;
        this.blocksData = blocksData;
    }

    public short width;
    public short height;
    public short length;
    public byte[] blocksId;
    public byte[] blocksData;

}

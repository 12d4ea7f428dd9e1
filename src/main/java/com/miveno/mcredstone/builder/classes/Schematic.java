/*
 * Carries three short dimensions together with two byte arrays of ids and data values.
 */
package com.miveno.mcredstone.builder.classes;

public class Schematic {
    public short width, height, length;
    public byte[] blocksId, blocksData;

    {
        byte[] empty = {0};
        this.width = 0;
        this.height = 0;
        this.length = 0;
        this.blocksId = empty;
        this.blocksData = empty;
    }

    public Schematic() {
    }

    public Schematic(short w, short h, short l, byte[] ids, byte[] data) {
        this.width = w;
        this.height = h;
        this.length = l;
        this.blocksId = ids;
        this.blocksData = data;
    }
}

/*
 * Pairs a string id with an integer data value. The no-argument constructor leaves id null and
 * data 0.
 */
package com.miveno.mcredstone.builder.classes;

public class PaletteEntry {
    public String id;
    public int data;

    public PaletteEntry() {
    }

    public PaletteEntry(String id, int data) {
        this.id = id;
        this.data = data;
    }
}

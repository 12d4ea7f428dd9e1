/*
 * Mutable integer block position; the two-argument constructor leaves y at 0.
 */
package com.miveno.mcredstone.builder.classes;

public class Coordinates {
    public int x;
    public int y;
    public int z;

    public Coordinates() {
    }

    public Coordinates(int x, int z) {
        this.x = x;
        this.z = z;
    }
}

package com.miveno.mcredstone.builder.classes;

/**
 * Small mutable int triple that rotateDimensions returns rotated sizes in; rotatePos reads them
 * through the getters.
 */
public class Vec3i {

    public int x;
    public int y;
    public int z;

    public Vec3i() {
        this(0, 0, 0);
    }

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getZ() {
        return this.z;
    }
}

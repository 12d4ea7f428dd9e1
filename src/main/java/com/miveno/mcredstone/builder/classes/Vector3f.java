/*
 * Mutable float position whose getBlock methods turn each axis into the integer block that
 * contains it.
 */
package com.miveno.mcredstone.builder.classes;

public class Vector3f {
    public float x;
    public float y;
    public float z;

    public Vector3f() {
        this(0, 0, 0);
    }

    public Vector3f(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getBlockX() {
        // Math.floor rather than a plain cast, so -0.5 lands in block -1, where a cast would give
        // 0.
        return (int) Math.floor(x);
    }

    public int getBlockY() {
        return (int) Math.floor(y);
    }

    public int getBlockZ() {
        return (int) Math.floor(z);
    }

    public void setX(float x) {
        this.x = x;
    }

    public void setY(float y) {
        this.y = y;
    }

    public void setZ(float z) {
        this.z = z;
    }
}

/*
 * Stores three integer coordinates. The constructor takes them in x, z, y order, matching the
 * fields xx, zz, yy.
 */
package com.miveno.mcredstone;

public class Point_Coords {
    int xx = 0;
    int zz = 0;
    int yy = 0;

    Point_Coords() {
        this.xx = 0;
        this.zz = 0;
        this.yy = 0;
    }

    Point_Coords(int x, int z, int y) {
        this.xx = x;
        this.zz = z;
        this.yy = y;
    }

}

/*
 * Carries one find-and-replace job: chunk coordinates, ids to find and to replace with (either may
 * be null), a y range and a radius, each copied unchanged by the package-private constructor.
 */
package com.miveno.mcredstone;

public class Find_Replace_Request {
    int chunk_coord_x;
    int chunk_coord_z;
    Integer find_id;
    Integer replace_id;
    int y_start;
    int y_end;
    int radius;

    Find_Replace_Request(int chunk_coord_x, int chunk_coord_z, Integer find_id, Integer replace_id, int y_start, int y_end, int radius) {
        this.chunk_coord_x = chunk_coord_x;
        this.chunk_coord_z = chunk_coord_z;
        this.find_id = find_id;
        this.replace_id = replace_id;
        this.y_start = y_start;
        this.y_end = y_end;
        this.radius = radius;
    }
}

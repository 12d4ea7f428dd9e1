/*
 * Carries one fill job: chunk coordinates, start and end bounds on x, y and z, and a block id that
 * may be null. The package-private constructor copies each argument into its field unchanged.
 */
package com.miveno.mcredstone;

public class Fill_Chunk_Request {
    int chunk_coord_x;
    int chunk_coord_z;
    int x_start;
    int x_end;
    int y_start;
    int y_end;
    int z_start;
    int z_end;
    Integer block_id;

    Fill_Chunk_Request(int chunk_coord_x, int chunk_coord_z, int x_start, int x_end, int y_start, int y_end, int z_start, int z_end, Integer block_id) {
        this.chunk_coord_x = chunk_coord_x;
        this.chunk_coord_z = chunk_coord_z;
        this.x_start = x_start;
        this.x_end = x_end;
        this.y_start = y_start;
        this.y_end = y_end;
        this.z_start = z_start;
        this.z_end = z_end;
        this.block_id = block_id;
    }
}

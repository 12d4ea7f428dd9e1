/*
 * Turns a schematic's block grid a quarter turn about one axis picked by an EnumFacing, and for
 * DOWN and UP also rewrites the data byte of blocks whose data encodes a direction.
 * rotateSchematic is the entry point. rotateDimensions gives the new box size, rotatePos maps each
 * old flat index to its new one, and the moved arrays and new sizes are written back into the
 * Schematic that was passed in. The DOWN and UP data tables run only after the move, on the new
 * arrays, and each UP table is the inverse of its DOWN counterpart. NONE leaves the schematic as
 * it was.
 */
package com.miveno.mcredstone.builder.helpers;

import com.miveno.mcredstone.builder.classes.EnumFacing;
import com.miveno.mcredstone.builder.classes.Schematic;
import com.miveno.mcredstone.builder.classes.Vec3i;

/**
 * Has no fields, so every result depends only on the arguments. The Schematic handed to
 * rotateSchematic is changed in place and returned, not copied.
 */
public class SchematicRotationHelper {
    /**
     * Gives the box size after the turn as (x, y, z). DOWN and UP swap width and length and keep
     * height. NORTH and SOUTH swap width and height and keep length. WEST and EAST swap height and
     * length and keep width. The two facings of each pair share a size because rotatePos turns
     * them about the same axis in opposite senses. Example: width 3, height 2 and length 5 with
     * DOWN give (5, 2, 3).
     */
    private Vec3i rotateDimensions(final EnumFacing facing, int width, int height, int length) {
        // Returned as built here only when facing matches none of the cases below. rotateSchematic
        // filters out NONE before calling, so it never relies on this value.
        Vec3i dimensions = new Vec3i();
        switch (facing) {
            case DOWN:
            case UP:
                // New x is the old length and new z is the old width, which matches the x and z
                // exchange that rotatePos performs for DOWN and UP.
                dimensions = new Vec3i(length, height, width);
                break;
            case NORTH:
            case SOUTH:
                // New x is the old height and new y is the old width. rotatePos for NORTH and
                // SOUTH puts old y into new x and old x into new y, keeping z.
                dimensions = new Vec3i(height, width, length);
                break;
            case WEST:
            case EAST:
                // New y is the old length and new z is the old height. rotatePos for WEST and EAST
                // puts old z into new y and old y into new z, leaving x alone.
                dimensions = new Vec3i(width, length, height);
                break;
        }
        return dimensions;
    }

    /**
     * Maps a flat index of the old grid to the flat index the same cell takes after the turn. Both
     * grids use the order index = (y * length + z) * width + x, so x varies fastest, then z, then
     * y. The old box is read from width and length here, and the new box from dimensions, which
     * must come from rotateDimensions for the same facing. For each of the six facings the map is
     * one-to-one onto 0 .. volume - 1, so no two cells land on the same slot.
     */
    private int rotatePos(int index, final EnumFacing facing, Vec3i dimensions, int width, int length) {
        int result = 0;

        // Example with width 3 and length 2: index 10 gives x = 10 % 3 = 1.
        int x = index % width;
        // One whole y layer holds length * width cells, so integer division yields the layer: 10 /
        // 6 = 1.
        int y = index / (length * width);
        // Removing x and dividing by width counts whole rows from the bottom, which is y * length
        // + z. Taking away y * length leaves z: (10 - 1) / 3 - 1 * 2 = 1, so index 10 is cell (1,
        // 1, 1).
        int z = (index - x) / width - (y * length);
 
        // Each case builds the new index as (y' * dimensions.getZ() + z') * dimensions.getX() +
        // x', the same order as above but on the new box. The examples below turn cell (1, 1, 1),
        // which is index 10, of a box 3 wide, 2 high and 2 long.
        switch (facing) {
            case DOWN:
                // DOWN: x' = z, y' = y, z' = width - 1 - x, on a box length wide and width long.
                // Example: dimensions (2, 2, 3) give (3 * 1 + 2 - 1) * 2 + 1 = 9, which is cell
                // (1, 1, 1) of the new box.
                result = (dimensions.getZ() * y + (dimensions.getZ() - 1) - x) * dimensions.getX() + z;
                break;
			case UP:
                // UP: x' = length - 1 - z, y' = y, z' = x, the reverse turn of DOWN on the same
                // new box. Example: (3 * 1 + 1) * 2 + (2 - 1) - 1 = 8, which is cell (0, 1, 1).
                result = (dimensions.getZ() * y + x) * dimensions.getX() + (dimensions.getX() - 1) - z;
                break;
            case NORTH:
                // NORTH: x' = height - 1 - y, y' = x, z' = z, on a box height wide and width high.
                // Example: dimensions (2, 3, 2) give (2 * 1 + 1) * 2 + (2 - 1) - 1 = 6, which is
                // cell (0, 1, 1).
                result = (dimensions.getZ() * x + z) * dimensions.getX() + (dimensions.getX() - 1) - y;
                break;
            case SOUTH:
                // SOUTH: x' = y, y' = width - 1 - x, z' = z, the reverse turn of NORTH on the same
                // new box. Example: ((3 - 1 - 1) * 2 + 1) * 2 + 1 = 7, which is cell (1, 1, 1).
                result = ((dimensions.getY() - 1 - x) * dimensions.getZ() + z) * dimensions.getX() + y;
                break;
            case WEST:
                // WEST: x' = x, y' = length - 1 - z, z' = y, on a box length high and height long.
                // Example: dimensions (3, 2, 2) give ((2 - 1 - 1) * 2 + 1) * 3 + 1 = 4, which is
                // cell (1, 0, 1).
                result = ((dimensions.getY() - 1 - z) * dimensions.getZ() + y) * dimensions.getX() + x;
                break;
			case EAST:
                // EAST: x' = x, y' = z, z' = height - 1 - y, the reverse turn of WEST on the same
                // new box. Example: (2 * 1 + (2 - 1) - 1) * 3 + 1 = 7, which is cell (1, 1, 0).
                result = (dimensions.getZ() * z + (dimensions.getZ() - 1) - y) * dimensions.getX() + x;
                break;
        }

        // For a facing outside the six cases, result stays 0 and every cell maps to index 0.
        // rotateSchematic never passes NONE here.
        return result;
    }

    /**
     * Turns schematic in place and returns that same object. The width, height and length
     * arguments size the new arrays through rotateDimensions, while rotatePos reads the old box
     * from the schematic's own width and length, so both must describe the same box. blocksId must
     * hold width * height * length entries, and blocksData at least as many as blocksId. Otherwise
     * rotatePos can produce an index outside the new arrays, and an ArrayIndexOutOfBoundsException
     * is thrown before any field of schematic has been changed.
     */
    public Schematic rotateSchematic(final EnumFacing facing, int width, int height, int length, Schematic schematic) {
        // NONE skips every step, so the schematic comes back with its arrays and sizes untouched.
        if(facing != EnumFacing.NONE) {
            // Computed once, then used by rotatePos for every cell and by the size fields written
            // back below.
            Vec3i dimensions = rotateDimensions(facing, width, height, length);
            // The turn only permutes cells, so the new volume equals the old one. Separate arrays
            // are needed because writing into the old ones while looping would overwrite cells
            // that have not yet been moved.
            byte[] newBlocksId = new byte[dimensions.getX() * dimensions.getY() * dimensions.getZ()];
            byte[] newBlocksData = new byte[dimensions.getX() * dimensions.getY() * dimensions.getZ()];

            // Each old cell is read once and written once. Because rotatePos is one-to-one onto
            // the new volume, every slot of both new arrays is filled, and none keeps its initial
            // zero when the old arrays match the box.
            for (int i = 0; i < schematic.blocksId.length; i++) {
                // The id and the data byte go through the same index, so a cell's id and data stay
                // paired after the move. The index is computed twice, once per array, from the
                // same inputs and therefore with the same value.
                newBlocksId[rotatePos(i, facing, dimensions, schematic.width, schematic.length)] = schematic.blocksId[i];
                newBlocksData[rotatePos(i, facing, dimensions, schematic.width, schematic.length)] = schematic.blocksData[i];
            }

            // Sizes are written only after the loop, because the loop passes the old
            // schematic.width and schematic.length to rotatePos. The fields are short, so each
            // size has to fit in 32767 for the cast to keep it.
            schematic.width = (short) dimensions.getX();
            schematic.height = (short) dimensions.getY();
            schematic.length = (short) dimensions.getZ();
            // From here on, blocksId and blocksData hold the turned grid, and that grid is what
            // the data tables below rewrite in place.
            schematic.blocksId = newBlocksId;
            schematic.blocksData = newBlocksData;

            // Only DOWN and UP rewrite data bytes. The other four facings return with the cells
            // moved and every data byte as it was. Each table is a switch with break, so a byte
            // moves by exactly one step and is never fed through the table twice. A value with no
            // case keeps its old value.
            if(facing == EnumFacing.DOWN) {
                // Walks the new arrays by index. The block id picks at most one branch of the
                // else-if chain, and ids matching no branch keep their data. The conditions join
                // with the non-short-circuit |, which gives the same result as || here because
                // each operand only reads the array. Negative literals match stored bytes whose
                // unsigned value is 128 or more, since Java's byte is signed.
                for (int i = 0; i < schematic.blocksId.length; i++) {
                    // Dispensers, pistons
                    if (schematic.blocksId[i] == 23 
                    |   schematic.blocksId[i] == 29 
                    |   schematic.blocksId[i] == 33 
                    |   schematic.blocksId[i] == 34 
                    |   schematic.blocksId[i] == -98) {
                        // DOWN for this group steps 2 → 4 → 3 → 5 → 2. The values 10 to 13 are
                        // those four plus 8 and follow the same cycle with the 8 kept. Example: 11
                        // (3 + 8) becomes 13 (5 + 8). Values without a case, such as 0, 1 or 6 to
                        // 9, stay as they are.
                        switch (schematic.blocksData[i]) {
                            case 2:
                                schematic.blocksData[i] = 4;
                                break;
                            case 3:
                                schematic.blocksData[i] = 5;
                                break;
                            case 4:
                                schematic.blocksData[i] = 3;
                                break;
                            case 5:
                                schematic.blocksData[i] = 2;
                                break;
                            case 10:
                                schematic.blocksData[i] = 12;
                                break;
                            case 11:
                                schematic.blocksData[i] = 13;
                                break;
                            case 12:
                                schematic.blocksData[i] = 11;
                                break;
                            case 13:
                                schematic.blocksData[i] = 10;
                                break;
                        }

                    // Bed
                    } else if (schematic.blocksId[i] == 26) {
                        // DOWN subtracts one from the low two bits, with 0 wrapping to 3: 1 → 0, 2
                        // → 1, 3 → 2, 0 → 3. The values 8 to 11 do the same while keeping the 8.
                        // Example: 9 becomes 8. Values 4 to 7 and those above 11 are left alone.
                        switch (schematic.blocksData[i]) {
                            case 0:
                                schematic.blocksData[i] = 3;
                                break;    
                            case 1:
                                schematic.blocksData[i] = 0;
                                break;       
                            case 2:
                                schematic.blocksData[i] = 1;
                                break;       
                            case 3:
                                schematic.blocksData[i] = 2;
                                break;                         
                            case 8:
                                schematic.blocksData[i] = 11;
                                break;    
                            case 9:
                                schematic.blocksData[i] = 8;
                                break;       
                            case 10:
                                schematic.blocksData[i] = 9;
                                break;       
                            case 11:
                                schematic.blocksData[i] = 10;
                                break;  
                        }

                    // Rails
                    } else if (schematic.blocksId[i] == 27 
                            |  schematic.blocksId[i] == 28 
                            |  schematic.blocksId[i] == -99) {
                        // 0 and 1 swap, and 2 to 5 follow the cycle 2 → 4 → 3 → 5 → 2. 8 and 9
                        // swap, and 10 to 13 follow the same cycle plus 8. Example: 12 becomes 11.
                        // The values 6 and 7, and those above 13, have no case and keep their
                        // value.
                        switch (schematic.blocksData[i]) {
                            case 0:
                                schematic.blocksData[i] = 1;
                                break;    
                            case 1:
                                schematic.blocksData[i] = 0;
                                break;       
                            case 2:
                                schematic.blocksData[i] = 4;
                                break;       
                            case 3:
                                schematic.blocksData[i] = 5;
                                break;
                            case 4:
                                schematic.blocksData[i] = 3;
                                break;    
                            case 5:
                                schematic.blocksData[i] = 2;
                                break;                          
                            case 8:
                                schematic.blocksData[i] = 9;
                                break;       
                            case 9:
                                schematic.blocksData[i] = 8;
                                break;  
                            case 10:
                                schematic.blocksData[i] = 12;
                                break;       
                            case 11:
                                schematic.blocksData[i] = 13;
                                break;
                            case 12:
                                schematic.blocksData[i] = 11;
                                break;    
                            case 13:
                                schematic.blocksData[i] = 10;
                                break;  
                        }   
                        
                    // Torches
                    } else if (schematic.blocksId[i] == 50
                            |  schematic.blocksId[i] == 75
                            |  schematic.blocksId[i] == 76) {
                        // DOWN cycles 1 → 4 → 2 → 3 → 1. Example: 3 becomes 1. The value 0, 5 and
                        // any other value without a case stay as they are.
                        switch (schematic.blocksData[i]) {
                            case 1:
                                schematic.blocksData[i] = 4;
                                break;    
                            case 2:
                                schematic.blocksData[i] = 3;
                                break;       
                            case 3:
                                schematic.blocksData[i] = 1;
                                break;       
                            case 4:
                                schematic.blocksData[i] = 2;
                                break;                         
                        }
                        
                    // Stairs
                    } else if (schematic.blocksId[i] == 53
                            |  schematic.blocksId[i] == 67
                            |  schematic.blocksId[i] == 108
                            |  schematic.blocksId[i] == 109
                            |  schematic.blocksId[i] == 114
                            |  schematic.blocksId[i] == -128
                            |  schematic.blocksId[i] == -122
                            |  schematic.blocksId[i] == -121
                            |  schematic.blocksId[i] == -120
                            |  schematic.blocksId[i] == -76) {
                        // DOWN cycles the low two bits 0 → 3 → 1 → 2 → 0, and 4 to 7 repeat that
                        // cycle with the 4 kept. Example: 5 (4 + 1) becomes 6 (4 + 2). Values 8
                        // and up have no case and stay.
                        switch (schematic.blocksData[i]) {
                            case 0:
                                schematic.blocksData[i] = 3;
                                break;    
                            case 1:
                                schematic.blocksData[i] = 2;
                                break;       
                            case 2:
                                schematic.blocksData[i] = 0;
                                break;       
                            case 3:
                                schematic.blocksData[i] = 1;
                                break;                        
                            case 4:
                                schematic.blocksData[i] = 7;
                                break;    
                            case 5:
                                schematic.blocksData[i] = 6;
                                break;       
                            case 6:
                                schematic.blocksData[i] = 4;
                                break;       
                            case 7:
                                schematic.blocksData[i] = 5;
                                break; 
                        } 
                        
                    // Chests, ladders, furnaces
                    } else if (schematic.blocksId[i] == 54
                            |  schematic.blocksId[i] == 65
                            |  schematic.blocksId[i] == 61
                            |  schematic.blocksId[i] == 62) {
                        // Same 2 → 4 → 3 → 5 → 2 cycle as the first group, but without the plus-8
                        // values. 0, 1 and anything above 5 are kept.
                        switch (schematic.blocksData[i]) {
                            case 2:
                                schematic.blocksData[i] = 4;
                                break;
                            case 3:
                                schematic.blocksData[i] = 5;
                                break;
                            case 4:
                                schematic.blocksData[i] = 3;
                                break;
                            case 5:
                                schematic.blocksData[i] = 2;
                                break;
                        } 
                    
                    // Rail
                    } else if (schematic.blocksId[i] == 66) {
                        // Swaps 0 and 1 and applies the 2 → 4 → 3 → 5 → 2 cycle, like the rails
                        // group above. It also steps 6 to 9 down by one, with 6 wrapping to 9.
                        // Example: 7 becomes 6. Values above 9 stay.
                        switch (schematic.blocksData[i]) {
                            case 0:
                                schematic.blocksData[i] = 1;
                                break;    
                            case 1:
                                schematic.blocksData[i] = 0;
                                break;       
                            case 2:
                                schematic.blocksData[i] = 4;
                                break;       
                            case 3:
                                schematic.blocksData[i] = 5;
                                break;
                            case 4:
                                schematic.blocksData[i] = 3;
                                break;
                            case 5:
                                schematic.blocksData[i] = 2;
                                break;
                            case 6:
                                schematic.blocksData[i] = 9;
                                break;
                            case 7:
                                schematic.blocksData[i] = 6;
                                break;
                            case 8:
                                schematic.blocksData[i] = 7;
                                break;
                            case 9:
                                schematic.blocksData[i] = 8;
                                break;
                        } 
                    
                    // Doors
                    } else if (schematic.blocksId[i] == 64
                            |  schematic.blocksId[i] == 71
                            |  schematic.blocksId[i] == -63
                            |  schematic.blocksId[i] == -62
                            |  schematic.blocksId[i] == -61
                            |  schematic.blocksId[i] == -60
                            |  schematic.blocksId[i] == -59) {
                        // Same step as the bed table: the low two bits go down by one, with 0
                        // wrapping to 3, for 0 to 3 and again for 4 to 7 with the 4 kept. Example:
                        // 4 becomes 7. Values 8 and above are not touched.
                        switch (schematic.blocksData[i]) {
                            case 0:
                                schematic.blocksData[i] = 3;
                                break;    
                            case 1:
                                schematic.blocksData[i] = 0;
                                break;       
                            case 2:
                                schematic.blocksData[i] = 1;
                                break;       
                            case 3:
                                schematic.blocksData[i] = 2;
                                break;                    
                            case 4:
                                schematic.blocksData[i] = 7;
                                break;    
                            case 5:
                                schematic.blocksData[i] = 4;
                                break;       
                            case 6:
                                schematic.blocksData[i] = 5;
                                break;       
                            case 7:
                                schematic.blocksData[i] = 6;
                                break;
                        } 

                    // Lever, buttons
                    } else if (schematic.blocksId[i] == 69
                            |  schematic.blocksId[i] == 77
                            |  schematic.blocksId[i] == -113) {
                        // 1 to 4 follow the torch cycle 1 → 4 → 2 → 3 → 1, and 9 to 12 follow it
                        // again shifted by 8. Example: 10 (2 + 8) becomes 11 (3 + 8). The values
                        // 0, 5 to 8 and 13 to 15 are left as they are.
                        switch (schematic.blocksData[i]) {
                            case 1:
                                schematic.blocksData[i] = 4;
                                break;    
                            case 2:
                                schematic.blocksData[i] = 3;
                                break;       
                            case 3:
                                schematic.blocksData[i] = 1;
                                break;       
                            case 4:
                                schematic.blocksData[i] = 2;
                                break;                        
                            case 9:
                                schematic.blocksData[i] = 12;
                                break;    
                            case 10:
                                schematic.blocksData[i] = 11;
                                break;       
                            case 11:
                                schematic.blocksData[i] = 9;
                                break;       
                            case 12:
                                schematic.blocksData[i] = 10;
                                break;                         
                        } 

                    // Pumpkins
                    } else if (schematic.blocksId[i] == 86
                            |  schematic.blocksId[i] == 91) {
                        // The low two bits go down by one, with 0 wrapping to 3, for 0 to 3 only.
                        // Example: 0 becomes 3. Values 4 and above keep their value.
                        switch (schematic.blocksData[i]) {
                            case 0:
                                schematic.blocksData[i] = 3;
                                break;    
                            case 1:
                                schematic.blocksData[i] = 0;
                                break;       
                            case 2:
                                schematic.blocksData[i] = 1;
                                break;       
                            case 3:
                                schematic.blocksData[i] = 2;
                                break;                       
                        }

                    // Repeaters
                    } else if (schematic.blocksId[i] == 93
                            |  schematic.blocksId[i] == 94) {
                        // Covers all sixteen values: the low two bits step down by one, with 0
                        // wrapping to 3, and the upper bits stay. Example: 13 (12 + 1) becomes 12,
                        // and 12 becomes 15.
                        switch (schematic.blocksData[i]) {
                            case 0:
                                schematic.blocksData[i] = 3;
                                break;    
                            case 1:
                                schematic.blocksData[i] = 0;
                                break;       
                            case 2:
                                schematic.blocksData[i] = 1;
                                break;       
                            case 3:
                                schematic.blocksData[i] = 2;
                                break;                  
                            case 4:
                                schematic.blocksData[i] = 7;
                                break;    
                            case 5:
                                schematic.blocksData[i] = 4;
                                break;       
                            case 6:
                                schematic.blocksData[i] = 5;
                                break;       
                            case 7:
                                schematic.blocksData[i] = 6;
                                break;                        
                            case 8:
                                schematic.blocksData[i] = 11;
                                break;    
                            case 9:
                                schematic.blocksData[i] = 8;
                                break;       
                            case 10:
                                schematic.blocksData[i] = 9;
                                break;       
                            case 11:
                                schematic.blocksData[i] = 10;
                                break;                       
                            case 12:
                                schematic.blocksData[i] = 15;
                                break;    
                            case 13:
                                schematic.blocksData[i] = 12;
                                break;       
                            case 14:
                                schematic.blocksData[i] = 13;
                                break;       
                            case 15:
                                schematic.blocksData[i] = 14;
                                break;
                        }  

                    // Trap doors
                    } else if (schematic.blocksId[i] == 96
                            |  schematic.blocksId[i] == -89) {
                        // All sixteen values are covered. The low two bits cycle 0 → 2 → 1 → 3 → 0
                        // and the upper bits are kept. Example: 9 (8 + 1) becomes 11 (8 + 3).
                        switch (schematic.blocksData[i]) {
                            case 0:
                                schematic.blocksData[i] = 2;
                                break;    
                            case 1:
                                schematic.blocksData[i] = 3;
                                break;       
                            case 2:
                                schematic.blocksData[i] = 1;
                                break;       
                            case 3:
                                schematic.blocksData[i] = 0;
                                break;                  
                            case 4:
                                schematic.blocksData[i] = 6;
                                break;    
                            case 5:
                                schematic.blocksData[i] = 7;
                                break;       
                            case 6:
                                schematic.blocksData[i] = 5;
                                break;       
                            case 7:
                                schematic.blocksData[i] = 4;
                                break;                   
                            case 8:
                                schematic.blocksData[i] = 10;
                                break;    
                            case 9:
                                schematic.blocksData[i] = 11;
                                break;       
                            case 10:
                                schematic.blocksData[i] = 9;
                                break;       
                            case 11:
                                schematic.blocksData[i] = 8;
                                break;                    
                            case 12:
                                schematic.blocksData[i] = 14;
                                break;    
                            case 13:
                                schematic.blocksData[i] = 15;
                                break;       
                            case 14:
                                schematic.blocksData[i] = 13;
                                break;       
                            case 15:
                                schematic.blocksData[i] = 12;
                                break;
                        }  
                        
                    // Fence gates
                    } else if (schematic.blocksId[i] == 107
                            |  schematic.blocksId[i] == -73
                            |  schematic.blocksId[i] == -72
                            |  schematic.blocksId[i] == -71
                            |  schematic.blocksId[i] == -70
                            |  schematic.blocksId[i] == -69) {
                        // 0 to 3 step down by one, with 0 wrapping to 3. Values 4 and above are
                        // not listed and keep their value.
                        switch (schematic.blocksData[i]) {
                            case 0:
                                schematic.blocksData[i] = 3;
                                break;    
                            case 1:
                                schematic.blocksData[i] = 0;
                                break;       
                            case 2:
                                schematic.blocksData[i] = 1;
                                break;       
                            case 3:
                                schematic.blocksData[i] = 2;
                                break;   
                        }

                    // Vines
                    } else if (schematic.blocksId[i] == 106) {
                        // Only single-bit values change, each moving one bit lower, with 1
                        // wrapping to 8. Example: 4 becomes 2. A byte with two or more bits set,
                        // such as 3, or a byte of 0 has no case and stays as it is.
                        switch (schematic.blocksData[i]) {
                            case 1:
                                schematic.blocksData[i] = 8;
                                break;    
                            case 2:
                                schematic.blocksData[i] = 1;
                                break;       
                            case 4:
                                schematic.blocksData[i] = 2;
                                break;       
                            case 8:
                                schematic.blocksData[i] = 4;
                                break;   
                        }

                    // Tripwire hook
                    } else if (schematic.blocksId[i] == -125) {
                        // Same table as the repeaters: the low two bits go down by one, with 0
                        // wrapping to 3, and the upper bits are kept, for all sixteen values.
                        // Example: 6 becomes 5.
                        switch (schematic.blocksData[i]) {
                            case 0:
                                schematic.blocksData[i] = 3;
                                break;    
                            case 1:
                                schematic.blocksData[i] = 0;
                                break;       
                            case 2:
                                schematic.blocksData[i] = 1;
                                break;       
                            case 3:
                                schematic.blocksData[i] = 2;
                                break;                    
                            case 4:
                                schematic.blocksData[i] = 7;
                                break;    
                            case 5:
                                schematic.blocksData[i] = 4;
                                break;       
                            case 6:
                                schematic.blocksData[i] = 5;
                                break;       
                            case 7:
                                schematic.blocksData[i] = 6;
                                break;                  
                            case 8:
                                schematic.blocksData[i] = 11;
                                break;    
                            case 9:
                                schematic.blocksData[i] = 8;
                                break;       
                            case 10:
                                schematic.blocksData[i] = 9;
                                break;       
                            case 11:
                                schematic.blocksData[i] = 10;
                                break;   
                            case 12:
                                schematic.blocksData[i] = 15;
                                break;
                            case 13:
                                schematic.blocksData[i] = 12;
                                break;
                            case 14:
                                schematic.blocksData[i] = 13;
                                break;
                            case 15:
                                schematic.blocksData[i] = 14;
                                break;
                        }

                    // Anvil
                    } else if (schematic.blocksId[i] == -111) {
                        // Flips the lowest bit of 0 to 11, pairing 0 with 1, 2 with 3 and so on up
                        // to 10 with 11. A swap is its own inverse, so the UP branch uses exactly
                        // the same table. 12 to 15 are not listed and stay.
                        switch (schematic.blocksData[i]) {
                            case 0:
                                schematic.blocksData[i] = 1;
                                break;    
                            case 1:
                                schematic.blocksData[i] = 0;
                                break;       
                            case 2:
                                schematic.blocksData[i] = 3;
                                break;       
                            case 3:
                                schematic.blocksData[i] = 2;
                                break;                    
                            case 4:
                                schematic.blocksData[i] = 5;
                                break;    
                            case 5:
                                schematic.blocksData[i] = 4;
                                break;       
                            case 6:
                                schematic.blocksData[i] = 7;
                                break;       
                            case 7:
                                schematic.blocksData[i] = 6;
                                break;               
                            case 8:
                                schematic.blocksData[i] = 9;
                                break;    
                            case 9:
                                schematic.blocksData[i] = 8;
                                break;       
                            case 10:
                                schematic.blocksData[i] = 11;
                                break;       
                            case 11:
                                schematic.blocksData[i] = 10;
                                break;
                        }  
                        
                    // Comparators
                    } else if (schematic.blocksId[i] == -106
                            |  schematic.blocksId[i] == -107) {
                        // Same shape as the repeaters: the low two bits go down by one, with 0
                        // wrapping to 3, and the upper bits are kept, for all sixteen values.
                        // Example: 0 becomes 3, and 15 becomes 14.
                        switch (schematic.blocksData[i]) {
                            case 0:
                                schematic.blocksData[i] = 3;
                                break;    
                            case 1:
                                schematic.blocksData[i] = 0;
                                break;       
                            case 2:
                                schematic.blocksData[i] = 1;
                                break;       
                            case 3:
                                schematic.blocksData[i] = 2;
                                break;                    
                            case 4:
                                schematic.blocksData[i] = 7;
                                break;    
                            case 5:
                                schematic.blocksData[i] = 4;
                                break;       
                            case 6:
                                schematic.blocksData[i] = 5;
                                break;       
                            case 7:
                                schematic.blocksData[i] = 6;
                                break;                 
                            case 8:
                                schematic.blocksData[i] = 11;
                                break;    
                            case 9:
                                schematic.blocksData[i] = 8;
                                break;       
                            case 10:
                                schematic.blocksData[i] = 9;
                                break;       
                            case 11:
                                schematic.blocksData[i] = 10;
                                break;                      
                            case 12:
                                schematic.blocksData[i] = 15;
                                break;    
                            case 13:
                                schematic.blocksData[i] = 12;
                                break;       
                            case 14:
                                schematic.blocksData[i] = 13;
                                break;       
                            case 15:
                                schematic.blocksData[i] = 14;
                                break;
                        }         
                    }
                }
            } else if (facing == EnumFacing.UP) { // The other turn about the vertical axis

            // UP runs the same else-if chain of ids as DOWN, over the already turned arrays. Each
            // table is the inverse of its DOWN counterpart, so an UP rewrite followed by a DOWN
            // rewrite of the same byte gives back the starting value.
            for (int i = 0; i < schematic.blocksId.length; i++) {
                // Dispensers, pistons
                if (schematic.blocksId[i] == 23 
                |   schematic.blocksId[i] == 29 
                |   schematic.blocksId[i] == 33 
                |   schematic.blocksId[i] == 34 
                |   schematic.blocksId[i] == -98) {
                    // Cycles 2 → 5 → 3 → 4 → 2, the reverse of DOWN's cycle, and 10 to 13 do the
                    // same with the 8 kept. Example: 13 becomes 11, where DOWN sent 11 to 13.
                    switch (schematic.blocksData[i]) {
                        case 2:
                            schematic.blocksData[i] = 5;
                            break;
                        case 3:
                            schematic.blocksData[i] = 4;
                            break;
                        case 4:
                            schematic.blocksData[i] = 2;
                            break;
                        case 5:
                            schematic.blocksData[i] = 3;
                            break;
                        case 10:
                            schematic.blocksData[i] = 13;
                            break;
                        case 11:
                            schematic.blocksData[i] = 12;
                            break;
                        case 12:
                            schematic.blocksData[i] = 10;
                            break;
                        case 13:
                            schematic.blocksData[i] = 11;
                            break;
                    }

                // Bed
                } else if (schematic.blocksId[i] == 26) {
                    // Adds one to the low two bits, with 3 wrapping to 0, for 0 to 3 and for 8 to
                    // 11. Example: 11 becomes 8, and DOWN sends 8 back to 11.
                    switch (schematic.blocksData[i]) {
                        case 0:
                            schematic.blocksData[i] = 1;
                            break;    
                        case 1:
                            schematic.blocksData[i] = 2;
                            break;       
                        case 2:
                            schematic.blocksData[i] = 3;
                            break;       
                        case 3:
                            schematic.blocksData[i] = 0;
                            break;                         
                        case 8:
                            schematic.blocksData[i] = 9;
                            break;    
                        case 9:
                            schematic.blocksData[i] = 10;
                            break;       
                        case 10:
                            schematic.blocksData[i] = 11;
                            break;       
                        case 11:
                            schematic.blocksData[i] = 8;
                            break;  
                    }

                // Rails
                } else if (schematic.blocksId[i] == 27 
                        |  schematic.blocksId[i] == 28 
                        |  schematic.blocksId[i] == -99) {
                    // 0 and 1, and 8 and 9, swap just as in DOWN, since a swap undoes itself. 2 to
                    // 5 cycle 2 → 5 → 3 → 4 → 2, and 10 to 13 follow the same cycle plus 8.
                    // Example: 10 becomes 13.
                    switch (schematic.blocksData[i]) {
                        case 0:
                            schematic.blocksData[i] = 1;
                            break;    
                        case 1:
                            schematic.blocksData[i] = 0;
                            break;       
                        case 2:
                            schematic.blocksData[i] = 5;
                            break;       
                        case 3:
                            schematic.blocksData[i] = 4;
                            break;
                        case 4:
                            schematic.blocksData[i] = 2;
                            break;    
                        case 5:
                            schematic.blocksData[i] = 3;
                            break;                          
                        case 8:
                            schematic.blocksData[i] = 9;
                            break;       
                        case 9:
                            schematic.blocksData[i] = 8;
                            break;  
                        case 10:
                            schematic.blocksData[i] = 13;
                            break;       
                        case 11:
                            schematic.blocksData[i] = 12;
                            break;
                        case 12:
                            schematic.blocksData[i] = 10;
                            break;    
                        case 13:
                            schematic.blocksData[i] = 11;
                            break;  
                    }   
                    
                // Torches
                } else if (schematic.blocksId[i] == 50
                        |  schematic.blocksId[i] == 75
                        |  schematic.blocksId[i] == 76) {
                    // Cycles 1 → 3 → 2 → 4 → 1, undoing DOWN's 1 → 4 → 2 → 3. Example: 4 becomes
                    // 1. Other values stay.
                    switch (schematic.blocksData[i]) {
                        case 1:
                            schematic.blocksData[i] = 3;
                            break;    
                        case 2:
                            schematic.blocksData[i] = 4;
                            break;       
                        case 3:
                            schematic.blocksData[i] = 2;
                            break;       
                        case 4:
                            schematic.blocksData[i] = 1;
                            break;                         
                    }
                    
                // Stairs
                } else if (schematic.blocksId[i] == 53
                        |  schematic.blocksId[i] == 67
                        |  schematic.blocksId[i] == 108
                        |  schematic.blocksId[i] == 109
                        |  schematic.blocksId[i] == 114
                        |  schematic.blocksId[i] == -128
                        |  schematic.blocksId[i] == -122
                        |  schematic.blocksId[i] == -121
                        |  schematic.blocksId[i] == -120
                        |  schematic.blocksId[i] == -76) {
                    // The low two bits cycle 0 → 2 → 1 → 3 → 0, the reverse of DOWN, and 4 to 7 do
                    // the same with the 4 kept. Example: 7 (4 + 3) becomes 4.
                    switch (schematic.blocksData[i]) {
                        case 0:
                            schematic.blocksData[i] = 2;
                            break;    
                        case 1:
                            schematic.blocksData[i] = 3;
                            break;       
                        case 2:
                            schematic.blocksData[i] = 1;
                            break;       
                        case 3:
                            schematic.blocksData[i] = 0;
                            break;                        
                        case 4:
                            schematic.blocksData[i] = 6;
                            break;    
                        case 5:
                            schematic.blocksData[i] = 7;
                            break;       
                        case 6:
                            schematic.blocksData[i] = 5;
                            break;       
                        case 7:
                            schematic.blocksData[i] = 4;
                            break; 
                    } 
                    
                // Chests, ladders, furnaces
                } else if (schematic.blocksId[i] == 54
                        |  schematic.blocksId[i] == 65
                        |  schematic.blocksId[i] == 61
                        |  schematic.blocksId[i] == 62) {
                    // Reverse of DOWN's table for this group: 2 → 5 → 3 → 4 → 2. Other values are
                    // kept.
                    switch (schematic.blocksData[i]) {
                        case 2:
                            schematic.blocksData[i] = 5;
                            break;
                        case 3:
                            schematic.blocksData[i] = 4;
                            break;
                        case 4:
                            schematic.blocksData[i] = 2;
                            break;
                        case 5:
                            schematic.blocksData[i] = 3;
                            break;
                    } 
                
                // Rail
                } else if (schematic.blocksId[i] == 66) {
                    // 0 and 1 swap, 2 to 5 follow 2 → 5 → 3 → 4 → 2, and 6 to 9 step up by one
                    // with 9 wrapping to 6. Example: 9 becomes 6.
                    switch (schematic.blocksData[i]) {
                        case 0:
                            schematic.blocksData[i] = 1;
                            break;    
                        case 1:
                            schematic.blocksData[i] = 0;
                            break;       
                        case 2:
                            schematic.blocksData[i] = 5;
                            break;       
                        case 3:
                            schematic.blocksData[i] = 4;
                            break;
                        case 4:
                            schematic.blocksData[i] = 2;
                            break;
                        case 5:
                            schematic.blocksData[i] = 3;
                            break;
                        case 6:
                            schematic.blocksData[i] = 7;
                            break;
                        case 7:
                            schematic.blocksData[i] = 8;
                            break;
                        case 8:
                            schematic.blocksData[i] = 9;
                            break;
                        case 9:
                            schematic.blocksData[i] = 6;
                            break;
                    } 
                
                // Doors
                } else if (schematic.blocksId[i] == 64
                        |  schematic.blocksId[i] == 71
                        |  schematic.blocksId[i] == -63
                        |  schematic.blocksId[i] == -62
                        |  schematic.blocksId[i] == -61
                        |  schematic.blocksId[i] == -60
                        |  schematic.blocksId[i] == -59) {
                    // The low two bits go up by one, with 3 wrapping to 0, for 0 to 3 and for 4 to
                    // 7 with the 4 kept. Example: 7 becomes 4. Values 8 and above stay.
                    switch (schematic.blocksData[i]) {
                        case 0:
                            schematic.blocksData[i] = 1;
                            break;    
                        case 1:
                            schematic.blocksData[i] = 2;
                            break;       
                        case 2:
                            schematic.blocksData[i] = 3;
                            break;       
                        case 3:
                            schematic.blocksData[i] = 0;
                            break;                    
                        case 4:
                            schematic.blocksData[i] = 5;
                            break;    
                        case 5:
                            schematic.blocksData[i] = 6;
                            break;       
                        case 6:
                            schematic.blocksData[i] = 7;
                            break;       
                        case 7:
                            schematic.blocksData[i] = 4;
                            break;
                    } 

                // Lever, buttons
                } else if (schematic.blocksId[i] == 69
                        |  schematic.blocksId[i] == 77
                        |  schematic.blocksId[i] == -113) {
                    // Cycles 1 → 3 → 2 → 4 → 1, and 9 to 12 follow the same cycle plus 8. Example:
                    // 12 (4 + 8) becomes 9 (1 + 8).
                    switch (schematic.blocksData[i]) {
                        case 1:
                            schematic.blocksData[i] = 3;
                            break;    
                        case 2:
                            schematic.blocksData[i] = 4;
                            break;       
                        case 3:
                            schematic.blocksData[i] = 2;
                            break;       
                        case 4:
                            schematic.blocksData[i] = 1;
                            break;                        
                        case 9:
                            schematic.blocksData[i] = 11;
                            break;    
                        case 10:
                            schematic.blocksData[i] = 12;
                            break;       
                        case 11:
                            schematic.blocksData[i] = 10;
                            break;       
                        case 12:
                            schematic.blocksData[i] = 9;
                            break;                         
                    } 

                // Pumpkins
                } else if (schematic.blocksId[i] == 86
                        |  schematic.blocksId[i] == 91) {
                    // 0 to 3 step up by one, with 3 wrapping to 0. Values 4 and above are kept.
                    switch (schematic.blocksData[i]) {
                        case 0:
                            schematic.blocksData[i] = 1;
                            break;    
                        case 1:
                            schematic.blocksData[i] = 2;
                            break;       
                        case 2:
                            schematic.blocksData[i] = 3;
                            break;       
                        case 3:
                            schematic.blocksData[i] = 0;
                            break;                       
                    }

                // Repeaters
                } else if (schematic.blocksId[i] == 93
                        |  schematic.blocksId[i] == 94) {
                    // Covers all sixteen values: the low two bits go up by one, with 3 wrapping to
                    // 0, and the upper bits are kept. Example: 7 (4 + 3) becomes 4.
                    switch (schematic.blocksData[i]) {
                        case 0:
                            schematic.blocksData[i] = 1;
                            break;    
                        case 1:
                            schematic.blocksData[i] = 2;
                            break;       
                        case 2:
                            schematic.blocksData[i] = 3;
                            break;       
                        case 3:
                            schematic.blocksData[i] = 0;
                            break;                  
                        case 4:
                            schematic.blocksData[i] = 5;
                            break;    
                        case 5:
                            schematic.blocksData[i] = 6;
                            break;       
                        case 6:
                            schematic.blocksData[i] = 7;
                            break;       
                        case 7:
                            schematic.blocksData[i] = 4;
                            break;                        
                        case 8:
                            schematic.blocksData[i] = 9;
                            break;    
                        case 9:
                            schematic.blocksData[i] = 10;
                            break;       
                        case 10:
                            schematic.blocksData[i] = 11;
                            break;       
                        case 11:
                            schematic.blocksData[i] = 8;
                            break;                       
                        case 12:
                            schematic.blocksData[i] = 13;
                            break;    
                        case 13:
                            schematic.blocksData[i] = 14;
                            break;       
                        case 14:
                            schematic.blocksData[i] = 15;
                            break;       
                        case 15:
                            schematic.blocksData[i] = 12;
                            break;
                    }  

                // Trap doors
                } else if (schematic.blocksId[i] == 96
                        |  schematic.blocksId[i] == -89) {
                    // The low two bits cycle 0 → 3 → 1 → 2 → 0, undoing DOWN's 0 → 2 → 1 → 3, in
                    // all four groups of four. Example: 14 (12 + 2) becomes 12.
                    switch (schematic.blocksData[i]) {
                        case 0:
                            schematic.blocksData[i] = 3;
                            break;    
                        case 1:
                            schematic.blocksData[i] = 2;
                            break;       
                        case 2:
                            schematic.blocksData[i] = 0;
                            break;       
                        case 3:
                            schematic.blocksData[i] = 1;
                            break;                  
                        case 4:
                            schematic.blocksData[i] = 7;
                            break;    
                        case 5:
                            schematic.blocksData[i] = 6;
                            break;       
                        case 6:
                            schematic.blocksData[i] = 4;
                            break;       
                        case 7:
                            schematic.blocksData[i] = 5;
                            break;                     
                        case 8:
                            schematic.blocksData[i] = 11;
                            break;    
                        case 9:
                            schematic.blocksData[i] = 10;
                            break;       
                        case 10:
                            schematic.blocksData[i] = 8;
                            break;       
                        case 11:
                            schematic.blocksData[i] = 9;
                            break;                     
                        case 12:
                            schematic.blocksData[i] = 15;
                            break;    
                        case 13:
                            schematic.blocksData[i] = 14;
                            break;       
                        case 14:
                            schematic.blocksData[i] = 12;
                            break;       
                        case 15:
                            schematic.blocksData[i] = 13;
                            break;
                    }  
                    
                // Fence gates
                } else if (schematic.blocksId[i] == 107
                        |  schematic.blocksId[i] == -73
                        |  schematic.blocksId[i] == -72
                        |  schematic.blocksId[i] == -71
                        |  schematic.blocksId[i] == -70
                        |  schematic.blocksId[i] == -69) {
                    // 0 to 3 step up by one, with 3 wrapping to 0. Other values stay.
                    switch (schematic.blocksData[i]) {
                        case 0:
                            schematic.blocksData[i] = 1;
                            break;    
                        case 1:
                            schematic.blocksData[i] = 2;
                            break;       
                        case 2:
                            schematic.blocksData[i] = 3;
                            break;       
                        case 3:
                            schematic.blocksData[i] = 0;
                            break;   
                    }

                // Vines
                } else if (schematic.blocksId[i] == 106) {
                    // Each single-bit value moves one bit higher, with 8 wrapping to 1. Combined
                    // bit values and 0 have no case. Example: 4 becomes 8.
                    switch (schematic.blocksData[i]) {
                        case 1:
                            schematic.blocksData[i] = 2;
                            break;    
                        case 2:
                            schematic.blocksData[i] = 4;
                            break;       
                        case 4:
                            schematic.blocksData[i] = 8;
                            break;       
                        case 8:
                            schematic.blocksData[i] = 1;
                            break;   
                    }

                // Tripwire hook
                } else if (schematic.blocksId[i] == -125) {
                    // The low two bits go up by one, with 3 wrapping to 0, and the upper bits are
                    // kept, for all sixteen values. Example: 11 becomes 8.
                    switch (schematic.blocksData[i]) {
                        case 0:
                            schematic.blocksData[i] = 1;
                            break;    
                        case 1:
                            schematic.blocksData[i] = 2;
                            break;       
                        case 2:
                            schematic.blocksData[i] = 3;
                            break;       
                        case 3:
                            schematic.blocksData[i] = 0;
                            break;                    
                        case 4:
                            schematic.blocksData[i] = 5;
                            break;    
                        case 5:
                            schematic.blocksData[i] = 6;
                            break;       
                        case 6:
                            schematic.blocksData[i] = 7;
                            break;       
                        case 7:
                            schematic.blocksData[i] = 4;
                            break;                  
                        case 8:
                            schematic.blocksData[i] = 9;
                            break;    
                        case 9:
                            schematic.blocksData[i] = 10;
                            break;       
                        case 10:
                            schematic.blocksData[i] = 11;
                            break;       
                        case 11:
                            schematic.blocksData[i] = 8;
                            break;   
                        
                        // 12 to 15 form the last group of four and cycle the same way as the
                        // groups above.
                        case 12:
                            schematic.blocksData[i] = 13;
                            break;    
                        case 13:
                            schematic.blocksData[i] = 14;
                            break;       
                        case 14:
                            schematic.blocksData[i] = 15;
                            break;       
                        case 15:
                            schematic.blocksData[i] = 12;
                            break;   
                    }

                // Anvil
                } else if (schematic.blocksId[i] == -111) {
                    // Identical to the DOWN table for this id, because flipping the lowest bit of
                    // 0 to 11 is its own inverse.
                    switch (schematic.blocksData[i]) {
                        case 0:
                            schematic.blocksData[i] = 1;
                            break;    
                        case 1:
                            schematic.blocksData[i] = 0;
                            break;       
                        case 2:
                            schematic.blocksData[i] = 3;
                            break;       
                        case 3:
                            schematic.blocksData[i] = 2;
                            break;                    
                        case 4:
                            schematic.blocksData[i] = 5;
                            break;    
                        case 5:
                            schematic.blocksData[i] = 4;
                            break;       
                        case 6:
                            schematic.blocksData[i] = 7;
                            break;       
                        case 7:
                            schematic.blocksData[i] = 6;
                            break;               
                        case 8:
                            schematic.blocksData[i] = 9;
                            break;    
                        case 9:
                            schematic.blocksData[i] = 8;
                            break;       
                        case 10:
                            schematic.blocksData[i] = 11;
                            break;       
                        case 11:
                            schematic.blocksData[i] = 10;
                            break;
                    }  
                    
                // Comparators
                } else if (schematic.blocksId[i] == -106
                        |  schematic.blocksId[i] == -107) {
                    // The low two bits go up by one, with 3 wrapping to 0, and the upper bits are
                    // kept, for all sixteen values. Example: 3 becomes 0, and 14 becomes 15.
                    switch (schematic.blocksData[i]) {
                        case 0:
                            schematic.blocksData[i] = 1;
                            break;    
                        case 1:
                            schematic.blocksData[i] = 2;
                            break;       
                        case 2:
                            schematic.blocksData[i] = 3;
                            break;       
                        case 3:
                            schematic.blocksData[i] = 0;
                            break;                    
                        case 4:
                            schematic.blocksData[i] = 5;
                            break;    
                        case 5:
                            schematic.blocksData[i] = 6;
                            break;       
                        case 6:
                            schematic.blocksData[i] = 7;
                            break;       
                        case 7:
                            schematic.blocksData[i] = 4;
                            break;                 
                        case 8:
                            schematic.blocksData[i] = 9;
                            break;    
                        case 9:
                            schematic.blocksData[i] = 10;
                            break;       
                        case 10:
                            schematic.blocksData[i] = 11;
                            break;       
                        case 11:
                            schematic.blocksData[i] = 8;
                            break;                      
                        case 12:
                            schematic.blocksData[i] = 13;
                            break;    
                        case 13:
                            schematic.blocksData[i] = 14;
                            break;       
                        case 14:
                            schematic.blocksData[i] = 15;
                            break;       
                        case 15:
                            schematic.blocksData[i] = 12;
                            break;
                    }         
                }
            }
        }
        }
        // Returns the argument itself, changed in place for any facing other than NONE, so a
        // caller that holds the same reference already sees the turned grid.
        return schematic;
    }
}

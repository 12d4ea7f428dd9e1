/*
 * Converts a flat array of block id bytes into an array of packed colours, one output element per
 * input element, ready to be drawn as pixels with Android graphics code. The single method walks
 * the output by index, reads the byte at the same index and picks a fixed colour through one
 * switch, keeping no state between calls. Ids with no case get the same grey as id 1 and are
 * reported on standard output, so an unmapped value can be spotted only in the log, not in the
 * picture.
 */
package com.miveno.mcredstone;

import android.graphics.Color;

/**
 * There are no fields, so each call depends only on its argument and one instance can serve any
 * number of calls.
 */
public class Map_Generator {

    /**
     * The output length is fixed at 16*16*49 = 12544 and does not follow ids.length. ids must hold
     * at least 12544 bytes or the loop throws ArrayIndexOutOfBoundsException, a null array throws
     * NullPointerException at the first read, and bytes past index 12543 are never read. Each
     * result[i] comes only from ids[i], so input and output keep the same element order.
     */
    int[] generate(byte[] ids) {
        // A new array is allocated on every call, so the caller owns the returned array and no two
        // calls share output.
        int[] result = new int[16*16*49];
        for (int i = 0; i < result.length; i++) {
            // The switch reads a signed byte, so only -128..127 can arrive here. A stored value
            // above 127 shows up negative, and every case label must fit that range.
            switch (ids[i]) {
                // -98 is how the unsigned byte 158 reads as a signed Java byte (256 - 98 = 158).
                // Stacked labels share one assignment, so -98 and 5 can only be recoloured
                // together.
                case -98:
                case 5:     // planks
                    // Color.rgb always sets alpha to 255, so every colour here is opaque. For
                    // example, (80, 66, 42) packs to 0xFF50422A.
                    result[i] = Color.rgb(80, 66, 42);
                    break;
                // Every zero byte lands here, including bytes a caller never wrote in a new Java
                // byte array. Such unfilled input shows in this blue, not in the default grey.
                case 0:     // air
                    result[i] = Color.rgb(102, 117, 239);
                    break;
                // Ids 1, 16 and 67 and the default branch all use (59, 59, 60). An unmapped id
                // therefore looks the same as these in the output, and recolouring one leaves the
                // others unchanged.
                case 1:     // stone
                    result[i] = Color.rgb(59, 59, 60);
                    break;
                case 2:     // grass
                    result[i] = Color.rgb(60, 90, 38);
                    break;
                case 3:     // dirt
                    result[i] = Color.rgb(69, 49, 36);
                    break;
                case 4:     // cobblestone
                    result[i] = Color.rgb(61, 61, 62);
                    break;
                case 6:     // sapling
                    result[i] = Color.rgb(61, 61, 62);
                    break;
                case 7:     // bedrock
                    result[i] = Color.rgb(43, 44, 44);
                    break;
                // 8 and 9, like 10 and 11, are separate cases holding equal colours. Editing only
                // one of a pair makes the two render differently.
                case 8:     // flowing_water
                    result[i] = Color.rgb(20, 47, 129);
                    break;
                case 9:     // water
                    result[i] = Color.rgb(20, 47, 129);
                    break;
                case 10:    // flowing_lava
                    result[i] = Color.rgb(128, 46, 1);
                    break;
                case 11:    // lava
                    result[i] = Color.rgb(128, 46, 1);
                    break;
                case 12:    // sand
                    result[i] = Color.rgb(110, 107, 82);
                    break;
                case 13:    // gravel
                    result[i] = Color.rgb(70, 64, 65);
                    break;
                case 14:    // gold_ore
                    result[i] = Color.rgb(73, 72, 65);
                    break;
                case 15:    // iron_ore
                    result[i] = Color.rgb(70, 67, 66);
                    break;
                case 16:    // coal_ore
                    result[i] = Color.rgb(59, 59, 60);
                    break;
                case 17:    // wood
                    result[i] = Color.rgb(52, 43, 27);
                    break;
                case 18:    // leaves
                    result[i] = Color.rgb(38, 67, 35);
                    break;
                case 19:
                    result[i] = Color.rgb(98, 99, 30);
                    break;
                case 20:    // glass
                    result[i] = Color.rgb(122, 133, 237);
                    break;
                case 21:
                    result[i] = Color.rgb(14, 37, 83);
                    break;
                case 22:
                    result[i] = Color.rgb(19, 39, 110);
                    break;
                case 24:    // sandstone
                    result[i] = Color.rgb(110, 107, 82);
                    break;
                case 25:    // noteblock
                    result[i] = Color.rgb(58, 46, 30);
                    break;
                // Ids 26 and 38 both give (128, 2, 2), so they cannot be told apart in the output.
                case 26:    // bed
                    result[i] = Color.rgb(128, 2, 2);
                    break;
                case 27:
                case 126:
                    result[i] = Color.rgb(61, 27, 16);
                    break;
                case 28:
                    result[i] = Color.rgb(101, 96, 96);
                    break;
                case 30:    // web
                    result[i] = Color.rgb(129, 130, 130);
                    break;
                case 31:    // grass
                    result[i] = Color.rgb(53, 79, 28);
                    break;
                case 32:    // deadbush
                    result[i] = Color.rgb(75, 51, 22);
                    break;
                case 35:    // wool
                    result[i] = Color.rgb(112, 113, 113);
                    break;
                case 37:    // flower
                    result[i] = Color.rgb(128, 129, 2);
                    break;
                case 38:    // flower
                    result[i] = Color.rgb(128, 2, 2);
                    break;
                case 39:    // brown_mushroom
                case 99:    // brown_mushroom_block
                    result[i] = Color.rgb(74, 56, 44);
                    break;
                case 40:
                case 100:   // red_mushroom_block
                    result[i] = Color.rgb(114, 11, 11);
                    break;
                case 41:    // gold_block
                    result[i] = Color.rgb(117, 84, 24);
                    break;
                case 42:    // block_of_iron
                    result[i] = Color.rgb(97, 97, 98);
                    break;
                case 43:    // double_slabs
                    result[i] = Color.rgb(101, 102, 102);
                    break;
                // Case 44 repeats the colour of 43 in its own case, so the two must be edited
                // separately to stay equal.
                case 44:
                    result[i] = Color.rgb(101, 102, 102);
                    break;
                case 45:
                case 108:
                    result[i] = Color.rgb(87, 45, 33);
                    break;
                case 46:    // tnt
                    result[i] = Color.rgb(82, 44, 35);
                    break;
                case 47:    // bookshelf
                    result[i] = Color.rgb(96, 78, 51);
                    break;
                case 48:
                    result[i] = Color.rgb(59, 86, 60);
                    break;
                // The same (14, 7, 23) also appears in cases 52, 90 and 120. A change here affects
                // only 49 and 122.
                case 49:    // obsidian
                case 122:
                    result[i] = Color.rgb(14, 7, 23);
                    break;
                // With channels 252, 252 and 149, this is the brightest colour in the table. Every
                // other entry stays at 133 or below in red and green.
                case 50:
                    result[i] = Color.rgb(252, 252, 149);
                    break;
                case 51:    // fire
                    result[i] = Color.rgb(129, 87, 17);
                    break;
                case 52:    // monster_spawner
                    result[i] = Color.rgb(14, 7, 23);
                    break;
                case 53:    // oak_stairs
                    result[i] = Color.rgb(80, 66, 42);
                    break;
                case 54:    // chest
                    result[i] = Color.rgb(102, 62, 21);
                    break;
                case 55:    // redstone wire
                    result[i] = Color.rgb(123, 26, 27);
                    break;
                case 56:
                    result[i] = Color.rgb(66, 72, 74);
                    break;
                case 57:
                    result[i] = Color.rgb(23, 85, 79);
                    break;
                case 58:    // crafting_table
                    result[i] = Color.rgb(58, 46, 30);
                    break;
                case 59:    // wheat
                    result[i] = Color.rgb(74, 98, 2);
                    break;
                case 60:
                    result[i] = Color.rgb(49, 30, 17);
                    break;
                case 61:    // furnace
                case 62:    // furnace
                    result[i] = Color.rgb(49, 49, 50);
                    break;
                case 63:
                    result[i] = Color.rgb(57, 47, 29);
                    break;
                case 64:    // oak door
                    result[i] = Color.rgb(69, 56, 35);
                    break;
                case 65:
                    result[i] = Color.rgb(69, 56, 35);
                    break;
                case 66:
                    result[i] = Color.rgb(76, 68, 53);
                    break;
                case 67:    // cobblestone_stairs
                    result[i] = Color.rgb(59, 59, 60);
                    break;
                case 68:
                    result[i] = Color.rgb(69, 56, 35);
                    break;
                case 69:    // lever
                    result[i] = Color.rgb(63, 50, 33);
                    break;
                case 70:
                    result[i] = Color.rgb(61, 61, 62);
                    break;
                case 71:    // iron door
                    result[i] = Color.rgb(96, 97, 97);
                    break;
                case 72:    // oak_pressure_plate
                    result[i] = Color.rgb(80, 65, 41);
                    break;
                case 73:
                case 74:
                    result[i] = Color.rgb(67, 55, 56);
                    break;
                case 75:
                case 76:
                    result[i] = Color.rgb(104, 0, 0);
                    break;
                case 77:    // stone_button
                    result[i] = Color.rgb(61, 61, 61);
                    break;
                case 78:    // snow
                    result[i] = Color.rgb(128, 129, 129);
                    break;
                case 79:    // ice
                    result[i] = Color.rgb(43, 58, 84);
                    break;
                case 80:    // snow
                    result[i] = Color.rgb(126, 127, 127);
                    break;
                case 81:    // cactus
                    result[i] = Color.rgb(13, 61, 14);
                    break;
                case 82:    // clay
                    result[i] = Color.rgb(77, 80, 87);
                    break;
                case 83:    // sugar
                    result[i] = Color.rgb(74, 98, 2);
                    break;
                case 85:    // fence
                    result[i] = Color.rgb(80, 65, 41);
                    break;
                case 86:    // pumpkin
                case 91:    // pumpkin
                    result[i] = Color.rgb(115, 74, 16);
                    break;
                case 87:    // netherrack
                    result[i] = Color.rgb(53, 6, 6);
                    break;
                case 88:
                    result[i] = Color.rgb(54, 43, 36);
                    break;
                case 89:    // glowstone
                    result[i] = Color.rgb(126, 108, 81);
                    break;
                case 90:
                    result[i] = Color.rgb(14, 7, 23);
                    break;
                case 92:
                    result[i] = Color.rgb(118, 118, 119);
                    break;
                // These four ids share (61, 61, 62) with ids 4, 6 and 70, which set it in their
                // own cases. Case 77 is one step darker in blue, at (61, 61, 61).
                case 95:
                case 97:
                case 98:
                case 109:
                    result[i] = Color.rgb(61, 61, 62);
                    break;
                case 96:
                    result[i] = Color.rgb(72, 54, 27);
                    break;
                case 101:
                    result[i] = Color.rgb(39, 39, 41);
                    break;
                case 102:
                    result[i] = Color.rgb(128, 129, 129);
                    break;
                case 103:   // melon_block
                    result[i] = Color.rgb(97, 94, 22);
                    break;
                case 104:
                case 105:
                    result[i] = Color.rgb(96, 94, 22);
                    break;
                case 106:
                    result[i] = Color.rgb(59, 89, 37);
                    break;
                case 107:   // fence gate
                    result[i] = Color.rgb(80, 65, 41);
                    break;
                case 110:   // mycelium
                    result[i] = Color.rgb(72, 59, 62);
                    break;
                case 111:   // waterlily
                    result[i] = Color.rgb(60, 90, 38);
                    break;
                case 112:
                case 113:
                case 114:
                    result[i] = Color.rgb(28, 14, 17);
                    break;
                case 115:
                    result[i] = Color.rgb(57, 6, 16);
                    break;
                case 116:   // enchanting_table
                    result[i] = Color.rgb(45, 13, 13);
                    break;
                case 117:
                    result[i] = Color.rgb(95, 83, 43);
                    break;
                case 118:
                    result[i] = Color.rgb(40, 40, 41);
                    break;
                case 119:
                    result[i] = Color.rgb(95, 83, 43);
                    break;
                case 120:
                    result[i] = Color.rgb(14, 7, 23);
                    break;
                case 121:   // ender_stone
                    result[i] = Color.rgb(119, 126, 94);
                    break;
                case 123:
                case 124:
                    result[i] = Color.rgb(80, 53, 29);
                    break;

                // Every id without a case lands here, such as 23, 29, 33, 34, 36, 84, 93, 94, 125,
                // 127 and every negative value except -98.
                default:    // other - stone
                    result[i] = Color.rgb(59, 59, 60);
                    // One line is printed per unmapped element, so an input made entirely of
                    // unmapped ids writes 12544 lines in a single call.
                    System.out.println("ID ERR: "+ids[i]);
                    break;
            }
        }
        // Every index has been assigned by one of the cases or the default, so no element keeps
        // the array's initial zero.
        return result;
    }
}

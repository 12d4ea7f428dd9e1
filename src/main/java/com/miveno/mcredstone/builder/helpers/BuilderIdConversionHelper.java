/*
 * Translates single-byte block ids and their data values for the builder. convertBlockId swaps
 * listed ids through a switch and turns any other id that lies in the signed range -69..-1, or
 * equals a dis_blocks entry, into 0. convertDataId takes an id and a data value and adjusts the
 * data by swapping or mirroring values for some ids, and clears it for ids that the same range and
 * list test drops. Both methods share dis_blocks and repeat that test, so adding or moving an id
 * means keeping the two switches in step.
 */
package com.miveno.mcredstone.builder.helpers;

public class BuilderIdConversionHelper {

    /**
     * Extra ids that the default branches of both methods drop, compared by value with the byte id
     * widened to int; the field is shared by both methods and is not final.
     */
    int[] dis_blocks = new int[]{36, 84, 130, -126, 137, -119, 166, -90, -26};

    /**
     * Bytes are signed, so hex literals above 0x7f are cast, for example (byte) 0xeb is -21. An
     * explicit case returns its replacement without passing it through the drop test in the
     * default branch.
     */
    public byte convertBlockId(byte id){

        switch (id){
            case (byte) 126:
                id = (byte) -98;
                break;
            case (byte) 125:
                id = (byte) -99;
                break;
            case 95:
                id = 20;
                break;
            case (byte) 0x8a:
                id = 20;
                break;
            case 19:
                id = (byte) -86;
                break;
            case (byte) 0xc6:
                id = (byte) 0xd0;
                break;
            case (byte) 0x9e:
                id = (byte) 0x7d;
                break;
            case (byte) 0xa0:
                id = (byte) 0x66;
                break;
            // The five ids 0xbc to 0xc0 all collapse onto 0x55, and convertDataId clears their
            // data to match.
            case (byte) 0xbc:
                id = (byte) 0x55;
                break;
            case (byte) 0xbd:
                id = (byte) 0x55;
                break;
            case (byte) 0xbe:
                id = (byte) 0x55;
                break;
            case (byte) 0xbf:
                id = (byte) 0x55;
                break;
            case (byte) 0xc0:
                id = (byte) 0x55;
                break;
            // From 0xeb to 0xf4 each id moves down by 15 (0xeb to 0xdc, 0xf4 to 0xe5); 0xf5 breaks
            // the run with 0xdb, and 0xf6 to 0xfc move down by 15 again.
            case (byte) 0xeb:
                id = (byte) 0xdc;
                break;
            case (byte) 0xec:
                id = (byte) 0xdd;
                break;
            case (byte) 0xed:
                id = (byte) 0xde;
                break;
            case (byte) 0xee:
                id = (byte) 0xdf;
                break;
            case (byte) 0xef:
                id = (byte) 0xe0;
                break;
            case (byte) 0xf0:
                id = (byte) 0xe1;
                break;
            case (byte) 0xf1:
                id = (byte) 0xe2;
                break;
            case (byte) 0xf2:
                id = (byte) 0xe3;
                break;
            case (byte) 0xf3:
                id = (byte) 0xe4;
                break;
            case (byte) 0xf4:
                id = (byte) 0xe5;
                break;
            case (byte) 0xf5:
                id = (byte) 0xdb;
                break;
            case (byte) 0xf6:
                id = (byte) 0xe7;
                break;
            case (byte) 0xf7:
                id = (byte) 0xe8;
                break;
            case (byte) 0xf8:
                id = (byte) 0xe9;
                break;
            case (byte) 0xf9:
                id = (byte) 0xea;
                break;
            case (byte) 0xfa:
                id = (byte) 0xeb;
                break;
            case (byte) 0xfb:
                id = (byte) 0xec;
                break;
            case (byte) 0xfc:
                id = (byte) 0xed;
                break;
            default:
                // Any id that reaches this branch and lies in -69..-1 (unsigned 0xbb..0xff) or
                // equals an entry becomes 0: 36 becomes 0, (byte) 0xbb = -69 becomes 0, and (byte)
                // 0xba = -70 is returned unchanged. The range test does not use block, so it
                // repeats on every pass; once id is 0 no later pass changes it, and an empty
                // dis_blocks would zero nothing.
                for (int block : dis_blocks) {
                    // & and | are the non-short-circuit boolean operators here; since neither side
                    // has side effects the result equals that of && and ||.
                    if ((id < 0 & id >= -69) | id == block) {
                        id = 0;
                    }
                }
                break;
        }

        return id;

    }

    /**
     * Byte comparisons are signed as in convertBlockId; in every inner switch, data values not
     * listed, negatives included, pass through unchanged.
     */
    public byte convertDataId(byte id, byte data){

        switch (id){
            // Swaps 6 and 7; every other data value is kept.
            case (byte) 0x2b:
                switch (data){
                    case 6:
                        data = 7;
                        break;
                    case 7:
                        data = 6;
                        break;
                }
                break;
            // Swaps 6 with 7 and 14 with 15, the same pair swap repeated 8 higher.
            case (byte) 0x2c:
                switch (data){
                    case 6:
                        data = 7;
                        break;
                    case 7:
                        data = 6;
                        break;
                    case 14:
                        data = 15;
                        break;
                    case 15:
                        data = 14;
                        break;
                }
                break;
            // Values 8..15 lose 8 before the swap and it is not added back, so 10 becomes 2 and
            // then 3, and 13 becomes 5 and then 4, while 8, 9 and 0, 1, 6, 7 come out as 0, 1, 0,
            // 1, 6, 7.
            case (byte) 0x1d:
                if (data >= 8) {
                    data -= 8;
                }

                switch (data){
                    case 2:
                        data = 3;
                        break;
                    case 3:
                        data = 2;
                        break;
                    case 4:
                        data = 5;
                        break;
                    case 5:
                        data = 4;
                        break;
                }
                break;
            // Same subtract-8 step and 2/3, 4/5 swap as the 0x1d case; the three copies are
            // separate, so editing one does not change the others.
            case (byte) 0x21:
                if (data >= 8) {
                    data -= 8;
                }

                switch (data){
                    case 2:
                        data = 3;
                        break;
                    case 3:
                        data = 2;
                        break;
                    case 4:
                        data = 5;
                        break;
                    case 5:
                        data = 4;
                        break;
                }
                break;
            case (byte) 0x22:
                if (data >= 8) {
                    data -= 8;
                }


                switch (data){
                    case 2:
                        data = 3;
                        break;
                    case 3:
                        data = 2;
                        break;
                    case 4:
                        data = 5;
                        break;
                    case 5:
                        data = 4;
                        break;
                }
                break;
            // Maps 1..5 to 6 minus the value, so 1 and 5 trade places, 2 and 4 trade, and 3 stays;
            // 0 and values above 5 are kept. The 0x8f case below repeats this table.
            case (byte) 0x4d:
                switch (data){
                    case 1:
                        data = 5;
                        break;
                    case 2:
                        data = 4;
                        break;
                    case 3:
                        data = 3;
                        break;
                    case 4:
                        data = 2;
                        break;
                    case 5:
                        data = 1;
                        break;
                }
                break;
            case (byte) 0x8f:
                switch (data){
                    case 1:
                        data = 5;
                        break;
                    case 2:
                        data = 4;
                        break;
                    case 3:
                        data = 3;
                        break;
                    case 4:
                        data = 2;
                        break;
                    case 5:
                        data = 1;
                        break;
                }
                break;
            // Mirrors inside three groups: 0..3 become 3 minus the value, 4..11 become 15 minus
            // the value (5 becomes 10), and 12..15 become 27 minus the value (13 becomes 14);
            // applying it twice gives back the input. The 0xa7 case repeats this table.
            case (byte) 0x60:
                switch (data){
                    case 0:
                        data = 3;
                        break;
                    case 1:
                        data = 2;
                        break;
                    case 2:
                        data = 1;
                        break;
                    case 3:
                        data = 0;
                        break;
                    case 4:
                        data = 11;
                        break;
                    case 5:
                        data = 10;
                        break;
                    case 6:
                        data = 9;
                        break;
                    case 7:
                        data = 8;
                        break;
                    case 8:
                        data = 7;
                        break;
                    case 9:
                        data = 6;
                        break;
                    case 10:
                        data = 5;
                        break;
                    case 11:
                        data = 4;
                        break;
                    case 12:
                        data = 15;
                        break;
                    case 13:
                        data = 14;
                        break;
                    case 14:
                        data = 13;
                        break;
                    case 15:
                        data = 12;
                        break;
                }
                break;
            case (byte) 0xa7:
                switch (data) {
                    case 0:
                        data = 3;
                        break;
                    case 1:
                        data = 2;
                        break;
                    case 2:
                        data = 1;
                        break;
                    case 3:
                        data = 0;
                        break;
                    case 4:
                        data = 11;
                        break;
                    case 5:
                        data = 10;
                        break;
                    case 6:
                        data = 9;
                        break;
                    case 7:
                        data = 8;
                        break;
                    case 8:
                        data = 7;
                        break;
                    case 9:
                        data = 6;
                        break;
                    case 10:
                        data = 5;
                        break;
                    case 11:
                        data = 4;
                        break;
                    case 12:
                        data = 15;
                        break;
                    case 13:
                        data = 14;
                        break;
                    case 14:
                        data = 13;
                        break;
                    case 15:
                        data = 12;
                        break;
                }
                break;
            // Matches convertBlockId collapsing 0xbc..0xc0 into 0x55 by clearing the data of these
            // five ids.
            case (byte) 0xbc:
                data = 0;
                break;
            case (byte) 0xbd:
                data = 0;
                break;
            case (byte) 0xbe:
                data = 0;
                break;
            case (byte) 0xbf:
                data = 0;
                break;
            case (byte) 0xc0:
                data = 0;
                break;
            default:
                // Uses the same range and dis_blocks test as convertBlockId's default branch, so
                // the data of a dropped id is cleared unless the id falls in the kept set below.
                for (int block : dis_blocks) {
                    if ((id < 0 & id >= -69) | id == block) {
                        // ids 0xdc..0xed and 0xd0 keep their data
                        if (!(id >= (byte) 0xdc & id <= (byte) 0xed || id == (byte) 0xd0)){
                            // & binds tighter than ||, so the test reads (id in -36..-19) or id
                            // equals -48: (byte) 0xe0 = -32 keeps its data, while (byte) 0xc1 =
                            // -63 has it cleared.
                            data = 0;
                        }
                    }
                }
                break;
        }

        // For an id that no case matches and the drop test passes over, such as 1, the data is
        // returned as given.
        return data;

    }

}

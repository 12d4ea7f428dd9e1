package com.miveno.mcredstone.builder.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.miveno.mcredstone.builder.classes.EnumFacing;
import com.miveno.mcredstone.builder.classes.Schematic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RotationTest {

    private static final int W = 3, H = 2, L = 2;

    /** Block i holds id i + 1, but a piston facing east (29:5) at x 2, y 0, z 0 and a repeater facing east (93:1) at x 0, y 1, z 1. */
    private static Schematic plan() {
        byte[] ids = new byte[W * H * L], data = new byte[W * H * L];
        for (int i = 0; i < ids.length; i++) ids[i] = (byte) (i + 1);
        ids[2] = 29;
        data[2] = 5;
        ids[(L + 1) * W] = 93;
        data[(L + 1) * W] = 1;
        return new Schematic((short) W, (short) H, (short) L, ids, data);
    }

    private static int at(Schematic s, int x, int y, int z) {
        return (y * s.length + z) * s.width + x;
    }

    // guards the rotations the place screen offers: sizes, every block's new place and the facings turned with it
    @Test
    public void turnsPlanAndFacings() {
        SchematicRotationHelper helper = new SchematicRotationHelper();
        Schematic same = plan();
        assertSame(same, helper.rotateSchematic(EnumFacing.NONE, W, H, L, same));

        for (EnumFacing f : new EnumFacing[]{EnumFacing.DOWN, EnumFacing.UP}) {
            Schematic before = plan();
            Schematic s = helper.rotateSchematic(f, W, H, L, plan());
            assertEquals(L, s.width);
            assertEquals(H, s.height);
            assertEquals(W, s.length);
            assertEquals(W * H * L, s.blocksId.length);
            assertEquals(W * H * L, s.blocksData.length);
            boolean down = f == EnumFacing.DOWN;
            for (int x = 0; x < W; x++)
                for (int y = 0; y < H; y++)
                    for (int z = 0; z < L; z++)
                        assertEquals(f + " " + x + y + z, before.blocksId[at(before, x, y, z)],
                                s.blocksId[down ? at(s, z, y, W - 1 - x) : at(s, L - 1 - z, y, x)]);
            // east turns north (DOWN) or south (UP): piston 5 -> 2 / 3, repeater 1 -> 0 / 2
            assertEquals(down ? 2 : 3, s.blocksData[down ? at(s, 0, 0, 0) : at(s, 1, 0, 2)]);
            assertEquals(down ? 0 : 2, s.blocksData[down ? at(s, 1, 1, 2) : at(s, 0, 1, 0)]);
        }
    }

    // guards the turns about the east-west axis: blocks move, and the piston facing along that axis keeps its facing
    @Test
    public void horizontalTurnsKeepFacingsAlongTheAxis() {
        for (EnumFacing f : new EnumFacing[]{EnumFacing.WEST, EnumFacing.EAST}) {
            Schematic s = new SchematicRotationHelper().rotateSchematic(f, W, H, L, plan());
            assertEquals(W * L * H, s.blocksId.length);
            int piston = at(s, 2, f == EnumFacing.WEST ? 1 : 0, f == EnumFacing.WEST ? 0 : 1);
            assertEquals(29, s.blocksId[piston]);
            assertEquals(5, s.blocksData[piston]);
        }
    }
}

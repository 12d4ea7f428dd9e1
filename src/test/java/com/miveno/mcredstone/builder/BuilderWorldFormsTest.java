package com.miveno.mcredstone.builder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.litl.leveldb.DB;
import com.miveno.mcredstone.AppTestSupport;
import com.miveno.mcredstone.builder.classes.Coordinates;
import com.miveno.mcredstone.builder.classes.EnumFacing;
import com.miveno.mcredstone.builder.classes.KeyCompile;
import com.miveno.mcredstone.builder.classes.PaletteEntry;
import com.miveno.mcredstone.builder.helpers.MapVersionHelper;
import com.miveno.mcredstone.builder.helpers.PalettedFormatHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.spout.nbt.CompoundTag;
import org.spout.nbt.Tag;
import org.spout.nbt.stream.NBTInputStream;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import game.StandInWorld;

@RunWith(RobolectricTestRunner.class)
public class BuilderWorldFormsTest {

    /** A desktop .schematic 3 wide, 2 high, 2 long: stone below; a chest (data 2) at x 0, z 0 and a sticky piston (data 5) at x 2, z 1 above. */
    private static String plan(File world) throws Exception {
        File f = new File(world, "plan.schematic");
        try (DataOutputStream o = new DataOutputStream(new GZIPOutputStream(new FileOutputStream(f)))) {
            o.writeByte(10);
            o.writeUTF("Schematic");
            String[] sizes = {"Width", "Height", "Length"};
            for (int i = 0; i < 3; i++) {
                o.writeByte(2);
                o.writeUTF(sizes[i]);
                o.writeShort(i == 0 ? 3 : 2);
            }
            byte[][] arrays = {{1, 1, 1, 1, 1, 1, 54, 0, 0, 0, 0, 29}, {0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 5}};
            for (int i = 0; i < 2; i++) {
                o.writeByte(7);
                o.writeUTF(i == 0 ? "Blocks" : "Data");
                o.writeInt(12);
                o.write(arrays[i]);
            }
            o.writeByte(0);
        }
        return f.getPath();
    }

    private static Builder checked(File world) {
        Builder b = new Builder(world + "/db/", RuntimeEnvironment.getApplication());
        b.check_chunks();
        return b;
    }

    /** "id:data" of the block at x, y, z as the world's db holds it (a name in paletted worlds). */
    private static String block(DB db, int form, int x, int y, int z) {
        int lx = x & 15, lz = z & 15;
        if (form == StandInWorld.COLUMNS) {
            byte[] d = db.get(KeyCompile.compileKey(x >> 4, z >> 4, (byte) 0x30));
            int i = lx << 11 | lz << 7 | y;
            return d[i] + ":" + ((d[32768 + i / 2] >> (i & 1) * 4) & 15);
        }
        byte[] d = db.get(KeyCompile.compileNewKey(x >> 4, z >> 4, (byte) 0x2f, (byte) (y >> 4)));
        int i = lx * 256 + lz * 16 + (y & 15);
        if (form == StandInWorld.SUBCHUNKS) return d[1 + i] + ":" + ((d[4097 + i / 2] >> (i & 1) * 4) & 15);
        PalettedFormatHelper h = new PalettedFormatHelper(null, false);
        PaletteEntry e = h.getBlockInChunk(h.getDataFromSubChunk(d), lx, y & 15, lz);
        return e.id + ":" + e.data;
    }

    /** The tile entities of a chunk (key type 0x31) as "id x y z". */
    private static List<String> tiles(DB db, int cx, int cz) throws Exception {
        List<String> out = new ArrayList<>();
        byte[] d = db.get(KeyCompile.compileKey(cx, cz, (byte) 0x31));
        ByteArrayInputStream in = new ByteArrayInputStream(d == null ? new byte[0] : d);
        while (in.available() > 0) {
            StringBuilder s = new StringBuilder();
            for (Tag t : ((CompoundTag) new NBTInputStream(in, false, true).readTag()).getValue()) {
                if (t.getName().matches("id|x|y|z")) s.append(s.length() > 0 ? " " : "").append(t.getValue());
            }
            out.add(s.toString());
        }
        return out;
    }

    /** Reads the player, builds the plan across chunk borders at x 15, y 64, z -1 and reads it back. */
    private static void buildsIn(int form, String chest, String piston, String stone, String grass) throws Exception {
        File world = AppTestSupport.world("form" + form, form, false, 0);
        Builder b = checked(world);
        assertFalse(b.player_in_mcpe_ex);
        assertFalse(b.player_in_nether_ex);
        assertFalse(b.isworldf);
        assertEquals(form != StandInWorld.COLUMNS, b.newversion);
        assertEquals(form == StandInWorld.PALETTED, b.palettedVersion);
        assertEquals(9, b.player_coords.x);
        assertEquals(63, b.player_coords.y);
        assertEquals(8, b.player_coords.z);
        assertEquals(2, b.minimap()[112 * 60 + 50]);

        Coordinates at = new Coordinates(15, -1);
        at.y = 64;
        b.build_house(plan(world), at, false);
        assertFalse(b.player_in_mcpe_ex);
        DB db = new DB(new File(world, "db"));
        db.open();
        try {
            assertEquals(stone, block(db, form, 17, 64, 0));
            assertEquals(chest, block(db, form, 15, 65, -1));
            assertEquals(piston, block(db, form, 17, 65, 0));
            assertEquals(grass, block(db, form, 15, 63, -1));
            assertTrue(tiles(db, 0, -1).contains("Chest 15 65 -1"));
            assertTrue(tiles(db, 1, 0).contains("PistonArm 17 65 0"));
        } finally {
            db.close();
        }
    }

    // guards reading and building into paletted sub-chunks (1.2.13 on)
    @Test
    public void palettedWorld() throws Exception {
        buildsIn(StandInWorld.PALETTED, "minecraft:chest:2", "minecraft:sticky_piston:4", "minecraft:stone:0", "minecraft:grass:0");
    }

    // guards reading and building into 10241-byte sub-chunks (1.0 to 1.2.12)
    @Test
    public void subChunkWorld() throws Exception {
        buildsIn(StandInWorld.SUBCHUNKS, "54:2", "29:4", "1:0", "2:0");
    }

    // guards reading and building into 83200-byte columns (before 1.0)
    @Test
    public void columnWorld() throws Exception {
        buildsIn(StandInWorld.COLUMNS, "54:2", "29:4", "1:0", "2:0");
    }

    // guards the rotation the place screen sets before build_house, and a rebuild replacing the tile entities in its area
    @Test
    public void rotatedRebuildTurnsBlocksAndReplacesTiles() throws Exception {
        File world = AppTestSupport.world("turned", StandInWorld.PALETTED, false, 0);
        for (EnumFacing f : new EnumFacing[]{EnumFacing.NONE, EnumFacing.DOWN}) {
            Builder b = checked(world);
            b.rotation_state = f;
            Coordinates at = new Coordinates(15, -1);
            at.y = 64;
            b.build_house(plan(world), at, false);
        }
        DB db = new DB(new File(world, "db"));
        db.open();
        try {
            assertEquals("minecraft:chest:4", block(db, StandInWorld.PALETTED, 15, 65, 1));
            assertEquals("minecraft:sticky_piston:3", block(db, StandInWorld.PALETTED, 16, 65, -1));
            assertFalse(tiles(db, 0, -1).contains("Chest 15 65 -1"));
            assertTrue(tiles(db, 0, 0).contains("Chest 15 65 1"));
            assertTrue(tiles(db, 1, -1).contains("PistonArm 16 65 -1"));
        } finally {
            db.close();
        }
    }

    // guards the key scan for the first chunk: a world whose only chunk is the first key in the database
    @Test
    public void worldOfOneChunkIsRead() throws Exception {
        File world = AppTestSupport.world("onechunk", StandInWorld.COLUMNS, false, 0);
        DB db = new DB(new File(world, "db"));
        db.open();
        try {
            for (int x = -4; x < 4; x++)
                for (int z = -4; z < 4; z++)
                    if (x != 0 || z != 0) db.delete(KeyCompile.compileKey(x, z, (byte) 0x30));
        } finally {
            db.close();
        }
        Builder b = checked(world);
        assertFalse(b.player_in_mcpe_ex);
        assertEquals(0, b.first_chunk.x);
        assertEquals(0, b.first_chunk.z);
    }

    // guards a plan that can't be read: the build stops with an error, and a Builder's earlier plan is not built in its place
    @Test
    public void unreadablePlanStopsTheBuild() throws Exception {
        File world = AppTestSupport.world("noplan", StandInWorld.PALETTED, false, 0);
        Builder b = checked(world);
        Coordinates at = new Coordinates(15, -1);
        at.y = 64;
        b.build_house(plan(world), at, false);
        Coordinates other = new Coordinates(40, 40);
        other.y = 64;
        assertThrows(RuntimeException.class, () -> b.build_house(new File(world, "missing.schematic").getPath(), other, false));
        DB db = new DB(new File(world, "db"));
        db.open();
        try {
            assertNull(db.get(KeyCompile.compileNewKey(40 >> 4, 40 >> 4, (byte) 0x2f, (byte) (64 >> 4))));
        } finally {
            db.close();
        }
    }

    // guards the flat-world detection (Generator 2) that lays generated ground at height 3
    @Test
    public void flatWorldIsDetected() throws Exception {
        Builder b = checked(AppTestSupport.world("flat", StandInWorld.PALETTED, true, 0));
        assertTrue(b.isworldf);
        assertEquals(3, b.player_coords.y);
        Coordinates at = new Coordinates(100, 100);
        at.y = 4;
        b.build_house("plan_0_0.schematic", at, true);
        assertEquals(3, b.av_height);
    }

    // guards the error flag the place screen turns into its dialog when the world has no database
    @Test
    public void worldWithoutDatabaseIsAnError() throws Exception {
        File world = AppTestSupport.world("nodb", StandInWorld.SUBCHUNKS, false, 0);
        for (File f : new File(world, "db").listFiles()) assertTrue(f.delete());
        assertTrue(checked(world).player_in_mcpe_ex);
    }

    // guards the version read from level.dat's lastOpenedWithVersion, whose thresholds pick the storage paths, by one helper world after world
    @Test
    public void versionDigitsFromLevelDat() throws Exception {
        int[] expected = {871021308, 871010000, 870160000};
        MapVersionHelper helper = new MapVersionHelper();
        for (int form = 0; form < 3; form++) {
            File world = AppTestSupport.world("version" + form, form, false, 0);
            assertEquals(expected[form], helper.getWorldVersion(world + "/db/"));
        }
    }
}

package com.miveno.mcredstone.builder;

import static org.junit.Assert.*;

import android.content.Context;
import android.os.Environment;

import com.litl.leveldb.DB;
import com.miveno.mcredstone.builder.classes.Coordinates;
import com.miveno.mcredstone.builder.classes.KeyCompile;
import com.miveno.mcredstone.builder.classes.PalettedChunkData;
import com.miveno.mcredstone.builder.helpers.PalettedFormatHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import game.StandInWorld;

@RunWith(RobolectricTestRunner.class)
public class WorldTmpTest {
    static final String SCHEM = "/tmp/world-test/test.schematic";

    Context ctx() {
        return RuntimeEnvironment.getApplication();
    }

    String block(DB db, int form, int x, int y, int z) {
        int cx = Math.floorDiv(x, 16), cz = Math.floorDiv(z, 16), lx = x & 15, lz = z & 15;
        if (form == StandInWorld.COLUMNS) {
            byte[] d = db.get(KeyCompile.compileKey(cx, cz, (byte) 0x30));
            int i = lx << 11 | lz << 7 | y;
            return (d[i] & 255) + ":" + ((d[32768 + i / 2] >> ((i & 1) * 4)) & 15);
        }
        byte[] d = db.get(KeyCompile.compileNewKey(cx, cz, (byte) 0x2f, (byte) (y >> 4)));
        if (form == StandInWorld.SUBCHUNKS) {
            int i = lx * 256 + lz * 16 + (y & 15);
            assertEquals(10241, d.length);
            return (d[1 + i] & 255) + ":" + ((d[4097 + i / 2] >> ((i & 1) * 4)) & 15);
        }
        PalettedFormatHelper h = new PalettedFormatHelper(ctx(), true);
        PalettedChunkData p = h.getDataFromSubChunk(d);
        return h.getBlockInChunk(p, lx, y & 15, lz).id + ":" + h.getBlockInChunk(p, lx, y & 15, lz).data;
    }

    List<String> tiles(DB db, int cx, int cz) throws Exception {
        List<String> out = new ArrayList<>();
        byte[] d = db.get(KeyCompile.compileKey(cx, cz, (byte) 0x31));
        if (d == null) return out;
        ByteArrayInputStream in = new ByteArrayInputStream(d);
        while (in.available() > 0) {
            org.spout.nbt.CompoundTag t = (org.spout.nbt.CompoundTag) new org.spout.nbt.stream.NBTInputStream(in, false, true).readTag();
            String s = "";
            for (org.spout.nbt.Tag tag : t.getValue()) {
                if (tag.getName().matches("id|x|y|z")) s += tag.getName() + "=" + tag.getValue() + " ";
            }
            out.add(s.trim());
        }
        return out;
    }

    void run(int form, boolean flat) throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File world = StandInWorld.create(root, "w" + form + flat, "World " + form, form, flat, 10.5f, flat ? 5.62f : 65.62f, -20.3f, 0);
        assertTrue(new File(world, "level.dat").isFile());
        Builder b = new Builder(world + "/db/", ctx());
        b.check_chunks();
        assertFalse(b.player_in_mcpe_ex);
        assertFalse(b.player_in_nether_ex);
        assertEquals(flat, b.isworldf);
        assertEquals(form != StandInWorld.COLUMNS, b.newversion);
        assertEquals(form == StandInWorld.PALETTED, b.palettedVersion);
        assertEquals(11, b.player_coords.x);
        assertEquals(flat ? 3 : 63, b.player_coords.y);
        assertEquals(-21, b.player_coords.z);
        byte[] map = b.minimap();
        int ground = 0;
        for (byte m : map) if (m != 0) ground++;
        System.out.println("WORLDTEST minimap form " + form + " nonzero " + ground);
        assertTrue(ground > 64 * 64);

        int y0 = flat ? 4 : 64;
        Coordinates at = new Coordinates(5, -20);
        at.y = y0;
        b.build_house(SCHEM, at, false);
        assertFalse(b.player_in_mcpe_ex);

        DB db = new DB(new File(world, "db"));
        db.open();
        try {
            boolean pal = form == StandInWorld.PALETTED;
            for (int x = 5; x < 8; x++)
                for (int z = -20; z < -16; z++)
                    assertEquals(pal ? "minecraft:stone:0" : "1:0", block(db, form, x, y0, z));
            assertEquals(pal ? "minecraft:chest:2" : "54:2", block(db, form, 5, y0 + 1, -20));
            assertEquals(pal ? "minecraft:sticky_piston:1" : "29:1", block(db, form, 6, y0 + 1, -19));
            assertEquals(pal ? "minecraft:wool:14" : "35:14", block(db, form, 7, y0 + 1, -18));
            assertEquals(pal ? "minecraft:redstone_wire:0" : "55:0", block(db, form, 7, y0 + 1, -17));
            assertEquals(pal ? "minecraft:air:0" : "0:0", block(db, form, 6, y0 + 1, -20));
            // ground outside the build is untouched
            assertEquals(pal ? "minecraft:grass:0" : "2:0", block(db, form, 9, y0 - 1, -20));
            assertEquals(pal ? "minecraft:grass:0" : "2:0", block(db, form, 6, y0 - 1, -19));
            List<String> t = tiles(db, 0, -2);
            System.out.println("WORLDTEST tiles form " + form + " " + t);
            assertTrue(t.contains("id=Chest x=5 y=" + (y0 + 1) + " z=-20"));
            assertTrue(t.toString().contains("id=PistonArm"));
            if (form != StandInWorld.COLUMNS) {
                assertNotNull(db.get(KeyCompile.compileKey(0, -2, (byte) 0x76)));
                byte[] d2 = db.get(KeyCompile.compileKey(0, -2, (byte) 0x2d));
                assertEquals(768, d2.length);
                assertEquals(y0 + 1, d2[(5 + 12 * 16) * 2]);
            }
        } finally {
            db.close();
        }
        Builder again = new Builder(world + "/db/", ctx());
        again.check_chunks();
        assertFalse(again.player_in_mcpe_ex);
    }

    @Test
    public void paletted() throws Exception {
        run(StandInWorld.PALETTED, false);
    }

    @Test
    public void subChunks() throws Exception {
        run(StandInWorld.SUBCHUNKS, false);
    }

    @Test
    public void columns() throws Exception {
        run(StandInWorld.COLUMNS, false);
    }

    @Test
    public void flatPaletted() throws Exception {
        run(StandInWorld.PALETTED, true);
    }

    @Test
    public void flatSubChunks() throws Exception {
        run(StandInWorld.SUBCHUNKS, true);
    }

    void far(int form) throws Exception {
        File world = StandInWorld.create(Environment.getExternalStorageDirectory(), "f" + form, "Far", form, false, 10.5f, 65.62f, -20.3f, 0);
        Builder b = new Builder(world + "/db/", ctx());
        b.check_chunks();
        Coordinates at = new Coordinates(100, -20);
        at.y = 64;
        b.build_house(SCHEM, at, false);
        DB db = new DB(new File(world, "db"));
        db.open();
        try {
            boolean pal = form == StandInWorld.PALETTED;
            int top = form == StandInWorld.COLUMNS ? 63 : 15;
            assertEquals(pal ? "minecraft:stone:0" : "1:0", block(db, form, 101, 64, -19));
            assertEquals(pal ? "minecraft:chest:2" : "54:2", block(db, form, 100, 65, -20));
            assertEquals(pal ? "minecraft:grass:0" : "2:0", block(db, form, 101, top, -19));
            assertEquals(pal ? "minecraft:dirt:0" : "3:0", block(db, form, 101, top - 1, -19));
            assertEquals(pal ? "minecraft:air:0" : "0:0", block(db, form, 99, top + 1, -19));
            assertEquals(pal ? "minecraft:bedrock:0" : "7:0", block(db, form, 101, 0, -19));
            assertEquals(pal ? "minecraft:stone:0" : "1:0", block(db, form, 101, 5, -19));
            if (form != StandInWorld.COLUMNS) {
                assertNotNull(db.get(KeyCompile.compileKey(6, -2, (byte) 0x76)));
                assertEquals(pal ? 8 : 0, db.get(KeyCompile.compileNewKey(6, -2, (byte) 0x2f, (byte) 0))[0]);
            }
        } finally {
            db.close();
        }
    }

    @Test
    public void farPaletted() throws Exception {
        far(StandInWorld.PALETTED);
    }

    @Test
    public void farSubChunks() throws Exception {
        far(StandInWorld.SUBCHUNKS);
    }

    @Test
    public void farColumns() throws Exception {
        far(StandInWorld.COLUMNS);
    }

    @Test
    public void nether() throws Exception {
        File world = StandInWorld.create(Environment.getExternalStorageDirectory(), "n", "Nether", StandInWorld.SUBCHUNKS, false, 1f, 70f, 1f, 1);
        Builder b = new Builder(world + "/db/", ctx());
        b.check_chunks();
        assertTrue(b.player_in_nether_ex);
    }
}

/*
 * Places a structure read from an NBT schematic into a world stored in a LevelDB database, and
 * keeps the records around it consistent. check_chunks runs first. It reads the installed game
 * version, the flat-world flag from level.dat, the local player record and a template chunk found
 * by scanning keys, and it sets newmcpe and newversion. Every later step uses those flags to
 * choose the database open call and the chunk layout. build_house or build_house1 then loads a
 * schematic, rotates it with rotateS, estimates ground height and splits the footprint into
 * per-chunk slices; a lightner method rewrites each slice's blocks, data nibbles and tile entities
 * and stores the chunk. minimap draws a 7 by 7 chunk area around the player, and all methods share
 * the static db handle and instance fields, so they assume one caller running them in that order.
 */
package com.miveno.mcredstone;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;

import com.litl.leveldb.DB;
import com.litl.leveldb.WriteBatch;
import com.miveno.mcredstone.builder.classes.Vector3f;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jnbt.ByteArrayTag;
import org.jnbt.ListTag;
import org.spout.nbt.ByteTag;
import org.spout.nbt.CompoundTag;
import org.spout.nbt.FloatTag;
import org.spout.nbt.IntTag;
import org.spout.nbt.ShortTag;
import org.spout.nbt.StringTag;
import org.spout.nbt.Tag;
import org.spout.nbt.stream.NBTInputStream;
import org.spout.nbt.stream.NBTOutputStream;

/**
 * Holds one loaded schematic (blocks, data1, width, height, length) plus the world state read by
 * check_chunks, and writes the schematic into the database chunk by chunk. Nothing here is
 * synchronized, and fields such as coords, x_start and test are used as scratch state between
 * calls, so one Builder must not run two builds at once.
 */
public class Builder {

    /**
     * Length of a chunk-column key built by compileKey: 4 bytes of x, 4 bytes of z and one
     * record-type byte. check_chunks tells this kind of key from the longer one by length alone.
     */
    private static final int KEY_SIZE = 9;
    /**
     * Length of a sub-chunk key built by compileNewKey: the 9 bytes of a column key followed by
     * one sub-chunk index byte.
     */
    private static final int NEW_KEY_SIZE = 10;

    /**
     * Record-type byte stored at index 8 of a column key; this one marks the single whole-column
     * block record of the older layout, which check_heigth, mongolian_chunk_lightner and minimap
     * read and write.
     */
    private static final byte BLOCK_DATA = (byte) 48;
    /**
     * Record-type byte of a column's tile-entity record, whose value is a plain concatenation of
     * NBT compounds, one per tile entity, with no count or separator.
     */
    private static final byte TILE_DATA = (byte) 49;
    private static final byte ENTITY_DATA = (byte) 50;
    /**
     * Record-type byte of a per-column record that is never built from scratch here: check_chunks
     * keeps the template chunk's copy in typeData and gen_lower_chunks stores that copy into columns
     * lacking it.
     */
    private static final byte TYPE_DATA = (byte)118;
    /**
     * Record-type byte of a sub-chunk in the 16-high layout; it always appears in a 10-byte key
     * followed by the sub-chunk index.
     */
    private static final byte NEW_BLOCK_DATA = (byte) 47;
    /**
     * Shared database handle, static and so shared by every Builder. Each entry point
     * (check_chunks, the height estimators, build_house, build_house1, minimap) replaces it with a
     * freshly opened DB and closes it at the end. Helpers such as the lightners, gen_lower_chunks
     * and getData2D use whatever is currently open, so they may only run inside one of those entry
     * points.
     */
    private static DB db;

    /**
     * Rotation applied to a loaded schematic by rotateS. NONE skips rotation, DOWN has its own
     * table of block-data remaps, and every other value shares the second table; rotateDimensions
     * and rotatePos decide how the axes are permuted for each value.
     */
    enum EnumFacing{
        NONE, DOWN, UP, NORTH, SOUTH, WEST, EAST
    }

    /**
     * Per-block data values of the loaded schematic, indexed like blocks as (y * length + z) *
     * width + x. The lightners rewrite entries in place while converting, so placing again from
     * the same arrays would apply the conversions a second time; both build methods reload the
     * file first.
     */
    byte data1[];
    /**
     * Block ids of the loaded schematic as signed bytes, so ids above 127 appear negative (130 is
     * stored as -126). Every switch and comparison in this class uses those signed values.
     */
    byte blocks[];
    /**
     * Ground height used by gen_new_chunk and gen_chunk when they synthesise missing chunks. The
     * build methods set it to 3 for flat worlds and otherwise to the estimate from check_heigth or
     * new_check_heigth; minimap uses whatever value it last held.
     */
    int av_height;
    /**
     * Number of 16-block chunks the rotated schematic spans on each axis, rounded up; they only
     * size the temporary slice arrays in the build methods.
     */
    int x_chunk, y_chunk, z_chunk;
    ListTag cpp;
    /**
     * Schematic sizes as read from the file, replaced by rotateS with the rotated sizes and also
     * overwritten by get_size.
     */
    Short width, height, length;
    /**
     * x_start, y_start and z_start are the offsets of the placement point inside its chunk.
     * start_height is the absolute y of the placement point, the first row written in the older
     * layout and the height above which gen_chunk clears terrain.
     */
    int x_start, z_start, y_start, start_height;
    /**
     * Path of the world's db directory; check_world cuts it at "/db" to find level.dat, so it must
     * contain that part.
     */
    String map_path;
    /**
     * File name of the schematic being placed. build_house sets it and resets it to a single space
     * when done, and both lightners test it whenever they meet id 23.
     */
    String kostil_filename = " ";
    /**
     * Coordinates of the first block-data key check_chunks met; firstChunkData, typeData and extraData come from that
     * same chunk.
     */
    Coords first_chunk;
    /**
     * Chunk coordinates of the placement point, set by the build methods. Every lightner,
     * tile-entity and getData2D key is coords plus a per-slice chunk offset.
     */
    Coords coords;
    /**
     * Block record of the template chunk: the whole column record in the older layout or one
     * sub-chunk record in the newer one. gen_chunk copies its tail into synthesised columns and
     * the height estimators fall back on it when their scan finds nothing.
     */
    byte firstChunkData[];
    /**
     * TYPE_DATA record of the template column; gen_lower_chunks stores this same array into
     * columns that lack one.
     */
    byte typeData[];
    /**
     * Record of type 45 of the template column; getData2D copies its bytes from 512 onward into
     * every rebuilt record of that type, so it must be at least 768 bytes long.
     */
    byte extraData[];
    /**
     * Rotation that both build methods hand to rotateS right after loading; it starts as NONE.
     */
    EnumFacing rotation_state;
    /**
     * Ids that the lightners replace with air (id 0, data 0) after tile-entity handling. Each
     * entry is compared with the signed byte from blocks after both are promoted to int.
     */
    int dis_blocks[] = {36, 84, 130, -126, 137, -119,
            166, -90, 168, -88, 169, -87, 176, -80,
            177, -79};
    //Context
    Context myContext;
    /**
     * Block position of the local player read by check_chunks, shifted by +1 in x and -2 in y.
     * minimap centres its 7 by 7 view on the chunk holding it.
     */
    Point_Coords player_coords = new Point_Coords();
    /**
     * Set from the player record: true for any DimensionId other than 0.
     */
    boolean player_in_nether_ex;
    /**
     * Error flag: set false when check_chunks or a build finishes and true when one of them ends
     * in an exception.
     */
    boolean player_in_mcpe_ex;
    /**
     * Chooses DB.open over DB.open_old in every method that opens the database; only
     * getVersionInfo sets it, and only to true.
     */
    boolean newmcpe = false;
    /**
     * Name and code of the installed package queried by getVersionInfo; versionCode stays -1 if
     * that package is missing, which leaves newmcpe false.
     */
    String versionName = "";
    int versionCode = -1;
    /**
     * True when level.dat has Generator equal to 2; the build methods then use a fixed ground
     * height of 3 instead of scanning chunks.
     */
    boolean isworldf = false;
    /**
     * True when the template chunk check_chunks found used 10-byte sub-chunk keys. It selects the
     * 16-high sub-chunk layout in the build methods and minimap, and makes createPiston leave out
     * two tags.
     */
    boolean newversion = false;

    /**
     * Only stores the path and context; nothing is opened until check_chunks or another entry
     * point runs. Rotation starts at NONE and the placement chunk at (0, 0).
     */
    Builder(String i_map_path, Context i_myContext) {
        myContext = i_myContext;
        map_path = i_map_path;
        coords = new Coords(0, 0);
        rotation_state = EnumFacing.NONE;
    }

    /**
     * Mutable integer triple used for chunk coordinates; the two-argument constructor leaves yy at
     * 0, which the older layout never reads.
     */
    public class Coords {
        int xx, yy, zz;

        Coords(int x, int z) {
            xx = x;
            zz = z;
        }

        Coords(int x, int y, int z) {
            xx = x;
            yy = y;
            zz = z;
        }
    }

    /**
     * Scratch Integer shared by the lightners for adjusted piston data and packed nibble bytes;
     * its value never carries from one block to the next.
     */
    Integer test = 0;

    /**
     * Removes from the tile-entity record of chunk column (x_chunkk, z_chunkk) every entry whose
     * position lies inside the box about to be overwritten, so a placement leaves no stale entries
     * behind. Each compound's x, y and z int tags give its position. For x and z the bounds may
     * come in either order: with start < end the box is [start, end), otherwise (end, start]. y is
     * always [y_s, y_end). A missing record means nothing to do; an emptied one is deleted.
     */
    public void checkTileEntities(DB db, int x_chunkk, int z_chunkk, int x_s,
                                  int x_end, int y_s, int y_end, int z_s, int z_end)
    {

        int t;
        ByteArrayOutputStream bos;
        // Positions and compounds are kept in two parallel lists with the same index, so the
        // filter below writes back exactly the compound it tested.
        List<Vector3f> tileentities = new ArrayList<Vector3f>();
        List<CompoundTag> tileentities_cp = new ArrayList<CompoundTag>();
        try {
            // Tile entities are looked up per chunk column with the 9-byte key, and the lightners
            // of both layouts call this method.
            byte[] oldData = db.get(compileKey(x_chunkk, z_chunkk, TILE_DATA));
            if (oldData != null) {

                bos = new ByteArrayOutputStream();
                ByteArrayInputStream bis = new ByteArrayInputStream(oldData);

                // Each pass consumes exactly one NBT compound from the stream, so the loop ends
                // when the concatenated record is used up. A truncated or malformed compound
                // throws, and the outer catch then abandons the update with the stored record
                // unchanged.
                while (bis.available() > 0) {
                    Vector3f position = new Vector3f();
                    // The reader is built with the same constructor flags as the writers below, so
                    // a rewritten record keeps the encoding of the one read.
                    CompoundTag cpOld = (CompoundTag) new NBTInputStream(bis, false, true).readTag();

                    for (Iterator iter = cpOld.getValue().iterator(); iter.hasNext(); ) {
                        Tag cp1 = (Tag) iter.next();
                        String s1 = cp1.getName();
                        // Only tags named x, y and z are read and they must be IntTag, or the cast
                        // throws; every other tag stays in cpOld and is written back unchanged
                        // with it.
                        if (s1.equals("x")) {
                            position.setX(((IntTag) cp1).getValue());
                        }
                        if (s1.equals("y")) {
                            position.setY(((IntTag) cp1).getValue());
                        }
                        if (s1.equals("z")) {
                            position.setZ(((IntTag) cp1).getValue());
                        }
                    }
                    tileentities.add(position);
                    tileentities_cp.add(cpOld);
                }
            // Each compound is tested on its own, so several entries at one position are each
            // dropped or kept by the same rule.
            for (t = 0; t < tileentities.size(); t++) {
                boolean inside_box, inside_z;


                // Example: x_s = 16, x_end = 21 covers x 16..20; with x_s = 21 and x_end = 16 it
                // covers x 17..21 instead.
                if (x_s < x_end) {
                    inside_box = ((tileentities.get(t).getBlockX() >= x_s) & (tileentities.get(t).getBlockX() < x_end));
                } else {
                    inside_box = ((tileentities.get(t).getBlockX() <= x_s) & (tileentities.get(t).getBlockX() > x_end));
                }
                // y has no reversed form, so callers must pass y_s <= y_end or nothing is ever
                // inside the box.
                inside_box&=((tileentities.get(t).getBlockY() >= y_s) & (tileentities.get(t).getBlockY() < y_end));

                if (z_s < z_end) {
                    inside_z = ((tileentities.get(t).getBlockZ() >= z_s) & (tileentities.get(t).getBlockZ() < z_end));
                } else {
                    inside_z = ((tileentities.get(t).getBlockZ() <= z_s) & (tileentities.get(t).getBlockZ() > z_end));
                }
                // inside_box is now true only when x, y and z are all inside the box.
                inside_box &= inside_z;

                // keep only tile entities outside the area being overwritten
                if (!(inside_box )) {
                    new NBTOutputStream(bos, false, true).writeTag(tileentities_cp.get(t));
                }

            }

            // The write-back sits inside the oldData != null block because bos only exists when a
            // record was read. An empty result deletes the key instead of storing a zero-length
            // value.
            if (bos.size() == 0) {
                db.delete(compileKey(x_chunkk, z_chunkk, TILE_DATA));
            } else {
                // The single put replaces the whole previous record with the surviving compounds
                // in their original order.
                WriteBatch batch = new WriteBatch();
                ByteBuffer keyBuf = ByteBuffer.wrap(compileKey(x_chunkk, z_chunkk, TILE_DATA));
                ByteBuffer valueBuf = ByteBuffer.wrap(bos.toByteArray());
                batch.put(keyBuf, valueBuf);
                db.write(batch);
            }
        }
        } catch (Exception e) {
            // Any failure, including a bad cast on x, y or z, ends here with the record left as it
            // was.
            System.out.println("Error in clearTileEntity");
        }
    }

    /**
     * Same filtering as checkTileEntities, for a tile-entity record keyed per sub-chunk with
     * compileNewKey, using y_chunkk cast to a byte as the sub-chunk index. The box rules, the
     * empty-result delete and the in-order rewrite are identical, and failures also leave the
     * record unchanged.
     */
    public void checkNewTileEntities(DB db, int x_chunkk, int y_chunkk, int z_chunkk, int x_s,
                                     int x_end, int y_s, int y_end, int z_s, int z_end){

        int t;
        ByteArrayOutputStream bos;
        List<Vector3f> tileentities = new ArrayList<Vector3f>();
        List<CompoundTag> tileentities_cp = new ArrayList<CompoundTag>();
        try {
            // The (byte) cast keeps only the low 8 bits of y_chunkk, so it must lie in the byte
            // range for the key to name the intended sub-chunk.
            byte[] oldData = db.get(compileNewKey(x_chunkk, z_chunkk, TILE_DATA ,(byte)y_chunkk));
            if (oldData != null) {

                bos = new ByteArrayOutputStream();
                ByteArrayInputStream bis = new ByteArrayInputStream(oldData);

                // Parses the concatenated compounds exactly as the column version does, one
                // compound per pass.
                while (bis.available() > 0) {
                    Vector3f position = new Vector3f();
                    CompoundTag cpOld = (CompoundTag) new NBTInputStream(bis, false, true).readTag();

                    for (Iterator iter = cpOld.getValue().iterator(); iter.hasNext(); ) {
                        Tag cp1 = (Tag) iter.next();
                        String s1 = cp1.getName();
                        if (s1.equals("x")) {
                            position.setX(((IntTag) cp1).getValue());
                        }
                        if (s1.equals("y")) {
                            position.setY(((IntTag) cp1).getValue());
                        }
                        if (s1.equals("z")) {
                            position.setZ(((IntTag) cp1).getValue());
                        }
                    }
                    tileentities.add(position);
                    tileentities_cp.add(cpOld);
                }
                for (t = 0; t < tileentities.size(); t++) {
                    boolean inside_box, inside_z;


                    // Box test identical to checkTileEntities, including the reversed-bound form
                    // for x and z and the ascending-only y.
                    if (x_s < x_end) {
                        inside_box = ((tileentities.get(t).getBlockX() >= x_s) & (tileentities.get(t).getBlockX() < x_end));
                    } else {
                        inside_box = ((tileentities.get(t).getBlockX() <= x_s) & (tileentities.get(t).getBlockX() > x_end));
                    }
                    inside_box&=((tileentities.get(t).getBlockY() >= y_s) & (tileentities.get(t).getBlockY() < y_end));

                    if (z_s < z_end) {
                        inside_z = ((tileentities.get(t).getBlockZ() >= z_s) & (tileentities.get(t).getBlockZ() < z_end));
                    } else {
                        inside_z = ((tileentities.get(t).getBlockZ() <= z_s) & (tileentities.get(t).getBlockZ() > z_end));
                    }
                    inside_box &= inside_z;

                    // keep only tile entities outside the area being overwritten
                    if (!(inside_box )) {
                        new NBTOutputStream(bos, false, true).writeTag(tileentities_cp.get(t));
                    }

                }

                // An emptied record deletes the sub-chunk key; otherwise the kept compounds are
                // stored in order under the same key.
                if (bos.size() == 0) {
                    db.delete(compileNewKey(x_chunkk, z_chunkk, TILE_DATA,(byte)y_chunkk));
                } else {
                    WriteBatch batch = new WriteBatch();
                    ByteBuffer keyBuf = ByteBuffer.wrap(compileNewKey(x_chunkk, z_chunkk, TILE_DATA ,(byte)y_chunkk));
                    ByteBuffer valueBuf = ByteBuffer.wrap(bos.toByteArray());
                    batch.put(keyBuf, valueBuf);
                    db.write(batch);
                }
            }
        } catch (Exception e) {
            System.out.println("Error in clearTileEntity");
        }

    }


    /**
     * Appends one tile-entity compound to the record of chunk column (coords.xx + x_count,
     * coords.zz + z_count). x_count and z_count are slice offsets from the placement chunk, not
     * world coordinates, so coords must already be set. No check for an entry at the same position
     * is made here; earlier entries in the region are removed by checkTileEntities, which the
     * lightners run before writing any.
     */
    public void writeTileEntitity(DB db, CompoundTag cp, int x_count, int z_count) {
        try {
            byte[] oldData = db.get(compileKey(coords.xx + x_count, coords.zz + z_count, TILE_DATA));
            // No record yet: the new compound alone becomes the value.
            if (oldData == null) {

                WriteBatch batch = new WriteBatch();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                new NBTOutputStream(bos, false, true).writeTag(cp);
                ByteBuffer keyBuf = ByteBuffer.wrap(compileKey(coords.xx + x_count, coords.zz + z_count, TILE_DATA));
                ByteBuffer valueBuf = ByteBuffer.wrap(bos.toByteArray());
                batch.put(keyBuf, valueBuf);
                db.write(batch);
                oldData = db.get(compileKey(coords.xx + x_count, coords.zz + z_count, TILE_DATA));

                System.out.println("hello");

            } else {
                CompoundTag cpOld;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ByteArrayInputStream bis = new ByteArrayInputStream(oldData);
                // Existing compounds are decoded and re-encoded one at a time rather than copied
                // as raw bytes; one that fails to decode is left out of the rewritten record.
                while (bis.available() > 0) {
                    try {
                        cpOld = (CompoundTag) new NBTInputStream(bis, false, true).readTag();
                        new NBTOutputStream(bos, false, true).writeTag(cpOld);
                    } catch (Exception e) {
                    }
                }

                WriteBatch batch = new WriteBatch();
                // The new compound goes last, after every surviving old one.
                new NBTOutputStream(bos, false, true).writeTag(cp);
                ByteBuffer keyBuf = ByteBuffer.wrap(compileKey(coords.xx + x_count, coords.zz + z_count, TILE_DATA));
                ByteBuffer valueBuf = ByteBuffer.wrap(bos.toByteArray());
                batch.put(keyBuf, valueBuf);
                db.write(batch);
            }
        } catch (Exception e) {
            System.out.println("Error in writeTileEntity");
        }
    }

    /**
     * Sub-chunk variant of writeTileEntitity: the key carries coords.yy + y_count cast to a byte
     * as the sub-chunk index, and the append behaviour is the same, including the re-encoding of
     * old compounds.
     */
    public void writeNewTileEntitity(DB db, CompoundTag cp, int x_count, int y_count, int z_count) {
        try {
            // The sub-chunk index is truncated to a byte, so only the low 8 bits of coords.yy +
            // y_count select the key.
            byte[] oldData = db.get(compileNewKey(coords.xx + x_count, coords.zz + z_count, TILE_DATA,
                    (byte) (coords.yy + y_count)));
            if (oldData == null) {

                WriteBatch batch = new WriteBatch();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                new NBTOutputStream(bos, false, true).writeTag(cp);
                ByteBuffer keyBuf = ByteBuffer.wrap(compileNewKey(coords.xx + x_count, coords.zz + z_count, TILE_DATA,
                        (byte) (coords.yy + y_count)));
                ByteBuffer valueBuf = ByteBuffer.wrap(bos.toByteArray());
                batch.put(keyBuf, valueBuf);
                db.write(batch);

            } else {
                CompoundTag cpOld;
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ByteArrayInputStream bis = new ByteArrayInputStream(oldData);
                // Old compounds are re-encoded one by one; undecodable ones are left out.
                while (bis.available() > 0) {
                    try {
                        cpOld = (CompoundTag) new NBTInputStream(bis, false, true).readTag();
                        new NBTOutputStream(bos, false, true).writeTag(cpOld);
                    } catch (Exception e) {
                    }
                }

                WriteBatch batch = new WriteBatch();
                // The new compound is appended after the old ones, as in the column version.
                new NBTOutputStream(bos, false, true).writeTag(cp);
                ByteBuffer keyBuf = ByteBuffer.wrap(compileNewKey(coords.xx + x_count, coords.zz + z_count, TILE_DATA,
                        (byte) (coords.yy + y_count)));
                ByteBuffer valueBuf = ByteBuffer.wrap(bos.toByteArray());
                batch.put(keyBuf, valueBuf);
                db.write(batch);
            }
        } catch (Exception e) {
            System.out.println("Error in writeTileEntity");
        }
    }

    /**
     * Builds the 9-byte column key: x and z as little-endian ints followed by the record-type
     * byte. Example: compileKey(1, -1, BLOCK_DATA) gives 01 00 00 00 FF FF FF FF 30. Each call
     * allocates a new buffer, so the returned array is never shared between calls.
     */
    public static byte[] compileKey(int x, int z, byte data) {
        return ByteBuffer
                .allocate(KEY_SIZE)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(x)
                .putInt(z)
                .put(data).array();

    }

    /**
     * Same as compileKey with one extra trailing byte for the sub-chunk index. Example:
     * compileNewKey(2, 3, NEW_BLOCK_DATA, (byte) 4) is 02 00 00 00 03 00 00 00 2F 04.
     */
    public static byte[] compileNewKey(int x, int z, byte data, byte number) {
        return ByteBuffer
                .allocate(NEW_KEY_SIZE)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt(x)
                .putInt(z)
                .put(data)
                .put(number).array();
    }

    /**
     * Turns a three-element list of FloatTags into a Vector3f in x, y, z order; a shorter list or
     * non-float elements throw, which check_chunks treats as a failed load.
     */
    public static Vector3f readVector(org.spout.nbt.ListTag listtag) {
        List d = listtag.getValue();
        return new Vector3f(((FloatTag) d.get(0)).getValue(), ((FloatTag) d.get(1)).getValue(), ((FloatTag) d.get(2)).getValue());
    }

    /**
     * Reports whether level.dat beside the db directory has a Generator int tag equal to 2. The
     * path is cut at "/db" and level.dat appended, e.g. /worlds/abc/db becomes
     * /worlds/abc/level.dat; this cut runs before the try, so map_path must contain "/db". Read or
     * parse errors are printed and yield false, as does a file without the tag.
     */
    public boolean check_world() {
        String levelDat = map_path.substring(0, map_path.indexOf("/db")) + "/level.dat";
        boolean isWorldFlat = false;
        try {
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(levelDat));
            // The first 8 bytes of the file precede the NBT compound and are skipped unread.
            in.skip(8L);
            CompoundTag root = (CompoundTag) (new NBTInputStream(in, false, true)).readTag();
            in.close();
            for (Iterator iter = root.getValue().iterator(); iter.hasNext(); ) {
                Tag tag = (Tag) iter.next();
                if (tag.getName().equals("Generator")) {
                    // The cast assumes Generator is an IntTag; another tag type throws and the
                    // method returns false through the catch.
                    if (((IntTag) tag).getValue() == 2) {
                        isWorldFlat = true;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println(e);
        }
        return isWorldFlat;
    }

    /**
     * Reads name and code of the installed package with the given id. When that package is missing
     * the exception is only printed, so versionCode keeps its previous value (-1 on a fresh
     * Builder) and newmcpe is not set. Nothing here switches newmcpe back off.
     */
    private void getVersionInfo() {
        try {
            PackageInfo packageInfo = myContext.getPackageManager().getPackageInfo("com.mojang.minecraftpe", 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (versionCode > 871010501) {
            newmcpe = true;
        }

        System.out.println(String.format("Version name = %s \nVersion code = %d", versionName, versionCode));
    }

    /**
     * Prepares everything later builds depend on: version flags, the flat-world flag, the player's
     * position and dimension, the template chunk records firstChunkData, typeData and extraData, and newversion. It must
     * run before build_house, build_house1, minimap or gen_chunk, because those read the fields
     * set here. Success ends with player_in_mcpe_ex = false and the database closed; an exception
     * is logged through logger, stored as the saved error text and sets player_in_mcpe_ex = true.
     */
    public void check_chunks() {

        // getVersionInfo must come first, because newmcpe decides which open call below is used.
        getVersionInfo();

        // The flat-world flag is read straight from level.dat before the database is opened.
        isworldf = check_world();
        boolean tag_first = false;
        byte[] xBytes = new byte[4];
        byte[] zBytes = new byte[4];

        try {
            db = new DB(new File(map_path));
            // The open call has to match the format the installed version writes; newmcpe picks
            // between the two library entry points.
            if (newmcpe) {
                db.open();
            } else {
                db.open_old();
            }
            // One iterator serves the whole key scan and is closed in the finally block below,
            // even when the scan throws.
            com.litl.leveldb.Iterator iterator = db.iterator();
            try {

                // The local player lives under a plain ASCII key, not a coordinate key; a world
                // without it fails at the NBT read below and ends in the outer catch.
                String s1 = "~local_player";
                byte[] key;
                key = s1.getBytes("US-ASCII");
                byte[] player_dm = db.get(key);
                // The player record is one NBT compound, and of its tags only Pos and DimensionId
                // are used.
                CompoundTag cp = (CompoundTag) (new NBTInputStream(new ByteArrayInputStream(player_dm), false, true)).readTag();
                List cp1 = cp.getValue();
                Iterator<Tag> iter1 = cp1.iterator();
                while (iter1.hasNext()) {
                    Tag obj1 = iter1.next();
                    if (obj1.getName().equals("Pos")) {
                        Player pl = new Player();
                        pl.setLocation(readVector((org.spout.nbt.ListTag) obj1));
                        // Pos becomes block coordinates nudged by x + 1, y - 2 unless y is below
                        // 2, and z unchanged. Example: a block y of 70 gives 68, while a block y
                        // of 1 stays 1.
                        player_coords.xx = pl.getLocation().getBlockX() + 1;

                        if (pl.getLocation().getBlockY() < 2) {
                            player_coords.yy = pl.getLocation().getBlockY();
                        } else {
                            player_coords.yy = pl.getLocation().getBlockY() - 2;
                        }
                        player_coords.zz = pl.getLocation().getBlockZ();
                    } else if (obj1.getName().equals("DimensionId")) {
                        // Any DimensionId other than 0 sets player_in_nether_ex; only 0 clears it.
                        if (!(((IntTag) obj1).getValue() == 0)) {
                            player_in_nether_ex = true;
                        } else {
                            player_in_nether_ex = false;
                        }
                    }

                }

                // Walks keys from the start until a template chunk is found. Keys of any other
                // length are passed over, and so are block keys once one has been taken.
                iterator.seekToFirst();
                while (!tag_first) {
                    // A 9-byte key is split into little-endian ints; the variable named y holds
                    // the key's z. Only a BLOCK_DATA type byte selects it, which marks the world
                    // as the older layout (newversion = false).
                    if (iterator.getKey().length == KEY_SIZE) {
                        for (int i = 0; i < 4; i++) {
                            xBytes[i] = iterator.getKey()[i];
                        }
                        // Bytes 0..3 and 4..7 are decoded as little-endian ints, the inverse of
                        // compileKey.
                        int x = ByteBuffer.wrap(xBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                        for (int i = 4; i < 8; i++) {
                            zBytes[i - 4] = iterator.getKey()[i];
                        }
                        int z = ByteBuffer.wrap(zBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                        byte data = iterator.getKey()[8];
                        if (data == BLOCK_DATA) {
                            // The value is fetched again through a rebuilt key; for a 9-byte key
                            // this is the same key the iterator is on.
                            byte[] blockRecord = db.get(compileKey(x, z, BLOCK_DATA));
                            if (tag_first == false) {
                                first_chunk = new Coords(x, z);
                                firstChunkData = blockRecord;
                                tag_first = true;
                                newversion = false;
                            }
                        }
                    } else if (iterator.getKey().length == NEW_KEY_SIZE) {
                        for (int i = 0; i < 4; i++) {
                            xBytes[i] = iterator.getKey()[i];
                        }
                        int x = ByteBuffer.wrap(xBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                        for (int i = 4; i < 8; i++) {
                            zBytes[i - 4] = iterator.getKey()[i];
                        }
                        int z = ByteBuffer.wrap(zBytes).order(ByteOrder.LITTLE_ENDIAN).getInt();
                        byte data = iterator.getKey()[8];
                        // A 10-byte key with NEW_BLOCK_DATA marks the newer layout. Its own value
                        // becomes firstChunkData, and the same column's TYPE_DATA record and type-45 record
                        // become typeData and extraData. Whichever sub-chunk index is met first is used.
                        if (data == NEW_BLOCK_DATA) {
                            byte[] blockRecord = db.get(iterator.getKey());
                            byte[] typeRecord = db.get(compileKey(x, z, TYPE_DATA));
                            byte[] extraRecord = db.get(compileKey(x, z, (byte) 45));
                            if (tag_first == false) {
                                first_chunk = new Coords(x, z);
                                firstChunkData = blockRecord;
                                typeData = typeRecord;
                                extraData = extraRecord;
                                tag_first = true;
                                newversion = true;
                            }

                        }
                    }
                    iterator.next();
                }
                // Reached only after a template chunk was found and the loop has ended normally.
                player_in_mcpe_ex = false;
            } finally {
                iterator.close();
                db.close();
            }
            // Logs check_chunks/OK; without an exception object nothing is saved to preferences.
            logger(0, 0, null);
        } catch (Exception e) {
            logger(0, 2, e);
            player_in_mcpe_ex = true;
        }

    }

    /**
     * Prints a status line built from two fixed tables: i_code indexes code (0..4) and i_status
     * indexes status (0..3), and other values throw ArrayIndexOutOfBoundsException. Only when an
     * exception is passed is the text also stored through save_error. Example: logger(2, 2, e)
     * prints "Logger, module: builder Status: Exception " followed by e.
     */
    public void logger(int i_code, int i_status, Exception e) {
        String code[] = {"check_chunks", "minimap", "builder", "chunk_lightner", "chunk_generator"};
        String status[] = {"OK", "Not found", "Exception", "Check"};
        if (e != null) {
            System.out.println("Logger, module: " + code[i_code] + " Status: " + status[i_status] + " " + e);
            save_error(code[i_code] + " Status: " + status[i_status] + " " + e);
        } else {
            System.out.println("Logger, module: " + code[i_code] + " Status: " + status[i_status]);

        }
    }

    /**
     * Stores the message under key error_code in the private preferences file error_code,
     * replacing any earlier one, so only the latest error is kept. apply writes in the background,
     * so the value may not be on disk when this returns.
     */
    public void save_error(String message) {
        SharedPreferences prefs = myContext.getSharedPreferences("error_code", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("error_code", message);
        editor.apply();
    }

    /**
     * Estimates ground height around chunk (x, z) in the 16-high sub-chunk layout. It reads
     * sub-chunks 0..7 of four columns and records, for each of the 256 x,z positions, the absolute
     * y of a non-zero block; the last of the four columns that has any block at a position decides
     * its height. The result is (5 + sum of heights) / 256 in integer arithmetic. Database errors
     * are ignored and leave whatever map was built so far.
     */
    public int new_check_heigth(int x, int z) {
        int average_heigth = 5;
        int[] heigths = new int[16 * 16];
        try {
            db = new DB(new File(map_path));
            if (newmcpe) {
                db.open();
            } else {
                db.open_old();
            }
            // x1 takes only x - 1 and x (x1 < x + 1), and z1 likewise, so exactly four columns are
            // read, all on the lower side of the target.
            for (int x1 = x - 1; x1 < (x + 1); x1++) {
                for (int z1 = z - 1; z1 < (z + 1); z1++) {
                    for (int y1 = 0; y1 < 8; y1++) {
                        // A missing sub-chunk leaves the map unchanged for its range instead of
                        // counting as air.
                        byte[] chunkerino = db.get(compileNewKey(x1, z1, NEW_BLOCK_DATA, (byte) y1));
                        for (int x2 = 0; x2 < 16; x2++) {
                            for (int z2 = 0; z2 < 16; z2++) {
                                for (int y2 = 0; y2 < 16; y2++) {
                                    if (chunkerino != null) {
                                        // Block index within a sub-chunk record: byte 0 is
                                        // skipped, then x * 256 + z * 16 + y. Example: x2 = 1, z2
                                        // = 2, y2 = 3 gives 256 + 32 + 3 + 1 = 292.
                                        int pos = x2 * 256 + y2 + z2 * 16 + 1;
                                        if (chunkerino[pos] != 0) {
                                            // y1 and y2 both run upward, so the highest non-zero
                                            // block in a column wins; the stored value is
                                            // absolute, e.g. sub-chunk 4 with y2 = 3 gives 67.
                                            heigths[z2 * 16 + x2] = y1 * 16 + y2;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            db.close();
        } catch (Exception ignored) {
            db.close();
        }

        try {
            for (int i = 0; i < heigths.length; i++) {
                // The sum starts at 5, not 0, so the total is biased by 5 before dividing.
                // Example: all 256 positions at 64 give (5 + 16384) / 256 = 64; an all-empty scan
                // gives 5 / 256 = 0, which triggers the fallback below.
                average_heigth += heigths[i];
            }
            average_heigth = average_heigth / heigths.length;
            // Fallback: measure the template chunk firstChunkData with the same sub-chunk indexing, so only
            // heights 0..15 can come out. If that also averages 0, a fixed 60 is used; if firstChunkData is
            // unset the exception is printed and 0 is returned.
            if (average_heigth == 0) {
                for (int x2 = 0; x2 < 16; x2++) {
                    for (int z2 = 0; z2 < 16; z2++) {
                        for (int y2 = 0; y2 < 16; y2++) {
                            int pos = x2 * 256 + y2 + z2 * 16 + 1;
                            if (firstChunkData[pos] != 0) {
                                heigths[z2 * 16 + x2] = y2;
                            }
                        }
                    }
                }
                // average_heigth is 0 when this branch runs, so this second sum carries no +5
                // bias.
                for (int i = 0; i < heigths.length; i++) {
                    average_heigth += heigths[i];
                }
                average_heigth = average_heigth / heigths.length;
                if (average_heigth == 0) average_heigth = 60;
            }
        } catch (Exception e) {
            System.out.println(e);
        }

        return average_heigth;
    }


    /**
     * Older-layout counterpart of new_check_heigth: each column record holds 128 heights per x,z
     * position. It uses the same four-column window, the same +5 bias, the same fallback to the
     * template firstChunkData and the same default of 60.
     */
    public int check_heigth(int x, int z) {
        int average_heigth = 5;
        int[] heigths = new int[16 * 16];
        try {
            db = new DB(new File(map_path));
            if (newmcpe) {
                db.open();
            } else {
                db.open_old();
            }
            for (int x1 = x - 1; x1 < (x + 1); x1++) {
                for (int z1 = z - 1; z1 < (z + 1); z1++) {
                    byte[] chunkerino = db.get(compileKey(x1, z1, BLOCK_DATA));
                    for (int x2 = 0; x2 < 16; x2++) {
                        for (int z2 = 0; z2 < 16; z2++) {
                            for (int y2 = 0; y2 < 128; y2++) {
                                if (chunkerino != null) {
                                    // Column-record block index x * 2048 + z * 128 + y. Example:
                                    // x2 = 1, z2 = 2, y2 = 3 gives 2048 + 256 + 3 = 2307.
                                    int pos = x2 << 11 | z2 << 7 | y2;
                                    if (chunkerino[pos] != 0) {
                                        heigths[z2 * 16 + x2] = y2;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            db.close();
        } catch (Exception ignored) {
            db.close();
        }

        try {
            for (int i = 0; i < heigths.length; i++) {
                average_heigth += heigths[i];
            }
            average_heigth = average_heigth / heigths.length;
            if (average_heigth == 0) {
                for (int x2 = 0; x2 < 16; x2++) {
                    for (int z2 = 0; z2 < 16; z2++) {
                        for (int y2 = 0; y2 < 128; y2++) {
                            int pos = x2 << 11 | z2 << 7 | y2;
                            if (firstChunkData[pos] != 0) {
                                heigths[z2 * 16 + x2] = y2;
                            }
                        }
                    }
                }
                for (int i = 0; i < heigths.length; i++) {
                    average_heigth += heigths[i];
                }
                average_heigth = average_heigth / heigths.length;
                if (average_heigth == 0) average_heigth = 60;
            }
        } catch (Exception e) {
            System.out.println(e);
        }

        return average_heigth;
    }


    /**
     * Synthesises one 10241-byte sub-chunk record for sub-chunk index y, layered around av_height.
     * Absolute heights 0 and 1 get md_data, heights below av_height - 3 get soil, then underground
     * up to av_height - 1, grass_data exactly at av_height and air above; byte 0 stays 0. Example
     * with av_height = 64: in sub-chunk 3 (heights 48..63) heights 48..60 are soil and 61..63
     * underground; in sub-chunk 4 height 64 is grass_data and the rest is air.
     */
    public byte[] gen_new_chunk(int y) {
        int pos;
        byte[] chunk = new byte[10241];
        int md_data = 7;
        int grass_data = 2;
        int underground = 3;
        int soil = 1;

        for (int x2 = 0; x2 < 16; x2++) {
            for (int z2 = 0; z2 < 16; z2++) {
                for (int y2 = 0; y2 < 16; y2++) {
                    pos = x2 * 256 + y2 + z2 * 16 + 1;
                    // Tests run in order on the absolute height h = y * 16 + y2, so h <= 1 gets
                    // md_data even when av_height is small or zero.
                    chunk[pos] = (byte) ((y * 16 + y2) > 1 ? ((y * 16 + y2) < (av_height - 3) ? soil : ((y * 16 + y2) < av_height ? underground : ((y * 16 + y2) == av_height ? grass_data : 0)))
                            : (md_data));
                    if ((y * 16 + y2) > av_height) {
                        chunk[pos] = (byte) 0;
                    }
                }
            }
        }

        // data, sky light and block light nibbles
        for (int i = 4097; i < 6145; i++) chunk[i] = (byte) 0;
        // The middle 2048-byte range is filled with 0xFF, every nibble 15, while the ranges on
        // either side stay zero.
        for (int i = 6145; i < 8193; i++) chunk[i] = (byte) 255;
        for (int i = 8193; i < chunk.length; i++) chunk[i] = (byte) 0;

        return chunk;
    }

    /**
     * Synthesises an 83200-byte column record in the older layout: 32768 block bytes (16 x 16 x
     * 128, index x * 2048 + z * 128 + y), 16384 zero bytes, 16384 bytes of 0xFF, then everything
     * from offset 65536 copied from the template firstChunkData. Layering follows gen_new_chunk on y2
     * directly, but blocks above start_height (not av_height) are then cleared, so a placement
     * point below ground level cuts the generated terrain at that height. firstChunkData must have been set
     * by check_chunks.
     */
    public byte[] gen_chunk() {
        int pos;
        byte[] chunk = new byte[83200];

        int md_data = 7;
        int grass_data = 2;
        int underground = 3;
        int soil = 1;

        for (int x2 = 0; x2 < 16; x2++) {
            for (int z2 = 0; z2 < 16; z2++) {
                for (int y2 = 0; y2 < 128; y2++) {
                    pos = x2 << 11 | z2 << 7 | y2;
                    chunk[pos] = (byte) (y2 > 1 ? (y2 < (av_height - 3) ? soil : (y2 < av_height ? underground : (y2 == av_height ? grass_data : 0)))
                            : (md_data));
                    if (y2 > start_height) {
                        chunk[pos] = (byte) 0;
                    }
                }
            }
        }
        for (int i = 32768; i < 49152; i++) chunk[i] = (byte) 0;
        for (int i = 49152; i < 65536; i++) chunk[i] = (byte) 255;

        // The tail from offset 65536 is copied up to firstChunkData.length, so firstChunkData must not be longer than
        // this 83200-byte buffer.
        for (int i = 65536; i < firstChunkData.length; i++) {
            chunk[i] = firstChunkData[i];
        }
        // Logs chunk_generator/OK on every call, including the up to 49 calls from one minimap.
        logger(4, 0, null);
        return chunk;
    }

    /**
     * Makes sure a column has its TYPE_DATA record and sub-chunks 0..y-1, so a placement starting
     * in sub-chunk y does not sit above missing sub-chunks. Missing ones are generated with
     * gen_new_chunk and stored; existing ones are left alone. It uses the shared db, which must
     * already be open. Example: y = 4 checks sub-chunks 0, 1, 2 and 3, and y = 0 checks none.
     */
    public void gen_lower_chunks(int x, int y, int z) {

        try {

            byte[] d = db.get(compileKey(x, z, TYPE_DATA));
            if (d == null) {
                // The stored TYPE_DATA value is the template's typeData array itself, so every column
                // filled this way gets identical bytes.
                d = typeData;
                db.put(compileKey(x, z, TYPE_DATA), d);
            }

            for (int t = 0; t < y; t++) {

                // Each sub-chunk index is cast to a byte for the key, as in every other sub-chunk
                // lookup.
                byte[] f = db.get(compileNewKey(x, z, NEW_BLOCK_DATA, (byte) t));
                if (f == null) {
                    f = gen_new_chunk(t);
                    db.put(compileNewKey(x, z, NEW_BLOCK_DATA, (byte) t), f);
                    System.out.println("Generated chunk X: " + x + " Y: " + t + " Z: " + z);
                }
            }
        } catch (Exception e) {
            System.out.println("error in gen_lower_chunk");
        }
    }

    /**
     * Small mutable int triple that rotateDimensions returns rotated sizes in; rotateS and
     * rotatePos read them through the getters.
     */
    public class Vec3i {

        public int x;
        public int y;
        public int z;

        public Vec3i() {
            this(0, 0, 0);
        }

        public Vec3i(int x, int y, int z) {
            this.set(x, y, z);
        }

        /**
         * Sets the components of this vector.
         */
        public void set(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
        }


        public int getX() {
            return this.x;
        }

        public int getY() {
            return this.y;
        }

        public int getZ() {
            return this.z;
        }

    }

    /**
     * Writes the part of the schematic that falls into one sub-chunk of the newer layout, picked
     * by slice indexes x_count, y_count and z_count relative to coords. x_dim, y_dim and z_dim
     * hold each slice's size, and x_done, y_done and z_done hold its offset into the schematic, as
     * built by the build methods. For every block of the slice it clears stale tile entities,
     * writes new ones, converts ids and data, then packs them into the sub-chunk record b and
     * stores it. An exception inside the try is printed and the sub-chunk is not written.
     */
    public void new_mongolian_chunk_lightner(int width, int length, int height,
                                             int[] x_dim, int[] y_dim, int[] z_dim,
                                             int[] x_done, int[] y_done, int[] z_done,
                                             int x_count, int y_count, int z_count, Point_Coords pc) {
        int x, y, z, curIndex, pos;
        boolean flag2;
        // The existing sub-chunk is read first and modified in place, so positions outside the
        // slice keep their current blocks and data.
        byte b[] = db.get(compileNewKey(coords.xx + x_count, coords.zz + z_count, NEW_BLOCK_DATA, (byte) (coords.yy + y_count)));
        try {
            // Only the bottom slice fills the sub-chunks beneath it; upper slices stand on
            // sub-chunks that lower slices already wrote.
            if (y_count == 0) {
                gen_lower_chunks(coords.xx + x_count, coords.yy + y_count, coords.zz + z_count);
            }
            // A missing sub-chunk is synthesised, so positions the schematic does not cover become
            // generated terrain rather than air.
            if (b == null) {
                b = gen_new_chunk(coords.yy + y_count);
            }
            int x_begin = 0;
            int z_begin = 0;
            int y_begin = 0;
            // Offset of the placement point inside its chunk. Example: pc.xx = 37 gives 5; pc.xx =
            // -5 gives 16 - 5 = 11, which matches chunk -1 chosen for it by the build methods.
            x_start = pc.xx >= 0 ? Math.abs(pc.xx % 16) : (16 - Math.abs(pc.xx % 16));
            y_start = pc.yy >= 0 ? Math.abs(pc.yy % 16) : (16 - Math.abs(pc.yy % 16));
            z_start = pc.zz >= 0 ? Math.abs(pc.zz % 16) : (16 - Math.abs(pc.zz % 16));
            // Only the first slice on an axis starts at the in-chunk offset; every later slice
            // starts at 0, and both else branches give the same 0.
            if (x_count == 0) {
                x_begin = x_start;
            } else if (x_count == (x_dim.length - 1)) {
                x_begin = 0;
            } else if ((x_count != 0) & (x_count != (x_dim.length - 1))) {
                x_begin = 0;
            }
            if (z_count == 0) {
                z_begin = z_start;
            } else if (z_count == (z_dim.length - 1)) {
                z_begin = 0;
            } else if ((z_count != 0) & (z_count != (z_dim.length - 1))) {
                z_begin = 0;
            }
            System.out.println("DEBUG1: X_start:" + x_begin + " Z_start: " + z_start);
            if (y_count == 0) {
                y_begin = y_start;
            } else if (y_count == (y_dim.length - 1)) {
                y_begin = 0;
            } else if ((y_count != 0) & (y_count != (y_dim.length - 1))) {
                y_begin = 0;
            }
            int check_x, check_y, check_z;
            // Exclusive end of the slice on each axis. Inner slices, and a first slice that is not
            // also the last, run to 16. The last slice runs to its own size, except when the whole
            // schematic fits in the first slice, where the start offset is added. Example with
            // x_start = 11: width 20 gives x_dim {5, 15}, so slice 0 covers 11..15 and slice 1
            // covers 0..14; width 3 gives x_dim {3}, covering 11..13.
            if (x_count == (x_dim.length - 1)) {
                if ((width - x_dim[0]) == 0) {
                    check_x = x_begin + x_dim[x_count];
                } else {
                    check_x = x_dim[x_count];
                }
            } else {
                check_x = 16;
            }
            if (y_count == (y_dim.length - 1)) {
                if ((height - y_dim[0]) == 0) {
                    check_y = y_begin + y_dim[y_count];
                } else {
                    check_y = y_dim[y_count];
                }
            } else {
                check_y = 16;
            }
            if (z_count == (z_dim.length - 1)) {
                if ((length - z_dim[0]) == 0) {
                    check_z = z_begin + z_dim[z_count];
                } else {
                    check_z = z_dim[z_count];
                }
            } else {
                check_z = 16;
            }

            // Old tile entities are cleared from the box in world block coordinates before any new
            // one is appended. The record is addressed by column (compileKey), not by sub-chunk,
            // and the box spans only this slice's heights, so entries written by other slices of
            // the same column survive.
            checkTileEntities(db, coords.xx + x_count, coords.zz + z_count, x_begin + (coords.xx + x_count) * 16,
                    check_x + (coords.xx + x_count) * 16, y_begin + (coords.yy + y_count) * 16,
                    check_y + (coords.yy + y_count) * 16, z_begin + (coords.zz + z_count) * 16,
                    check_z + (coords.zz + z_count) * 16);
            // --write tile entities--
            for (x = x_begin; x < check_x; x++) {
                // Loops run x, then z, then y upward; the nibble packing below depends on y
                // increasing inside each x,z column.
                for (z = z_begin; z < check_z; z++) {
                    for (y = y_begin; y < check_y; y++) {
                        // pos is the index in the sub-chunk record; curIndex is the schematic
                        // index built from local coordinates minus the slice start plus the slice
                        // offset. Example: width 20, length 10, x = 3 in a slice starting at 0
                        // with offset 5, and y and z both mapping to row 0, gives curIndex 8.
                        pos = x * 256 + y + z * 16 + 1;
                        curIndex = ((y - y_begin + y_done[y_count]) * length + z - z_begin + z_done[z_count]) * width + (x - x_begin + x_done[x_count]);

                        // Tile-entity step: ids that carry one get a compound at the block's world
                        // position (slice chunk * 16 + local) appended to the column record. The
                        // same switch also rewrites fences and piston-like data before the later
                        // steps look at them.
                        switch (blocks[curIndex]) {
                            case -116:                                    //Flower plot
                                CompoundTag cp13 = createFlowerPlot((coords.xx + x_count) * 16 + x,
                                        (coords.yy + y_count) * 16 + y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp13, x_count, z_count);
                                break;
                            // Ids -110 and 54 both produce an empty chest compound, as do -107 and
                            // -106 a comparator compound.
                            case -110:                                              //chest

                                CompoundTag cp7 = createEmptyChest((coords.xx + x_count) * 16 + x,
                                        (coords.yy + y_count) * 16 + y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp7, x_count, z_count);
                                break;
                            case -107:
                                CompoundTag cp11 = createComparator((coords.xx + x_count) * 16 + x,
                                        (coords.yy + y_count) * 16 + y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp11, x_count, z_count);
                                break;
                            case -106:
                                CompoundTag cp12 = createComparator((coords.xx + x_count) * 16 + x,
                                        (coords.yy + y_count) * 16 + y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp12, x_count, z_count);
                                break;
                            case -105:
                                CompoundTag cp10 = createDaylightDetector((coords.xx + x_count) * 16 + x,
                                        (coords.yy + y_count) * 16 + y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp10, x_count, z_count);
                                break;
                            case -102:                                    //hopper
                                CompoundTag cp4 = createEmptyHopper((coords.xx + x_count) * 16 + x,
                                        (coords.yy + y_count) * 16 + y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp4, x_count, z_count);
                                break;

                            // -98 gets its dropper compound here and is renumbered to 125 only
                            // later by the conversion switch, so both come from the original id.
                            case -98:                                    //dropper
                                CompoundTag cp6 = createEmptyDropper((coords.xx + x_count) * 16 + x,
                                        (coords.yy + y_count) * 16 + y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp6, x_count, z_count);
                                break;
                            // Ids -68 to -64 all become 85 with data 0 here; 85 has no case in the
                            // conversion switch, so it is stored as is.
                            case -68:                                    //fences
                                blocks[curIndex] = (byte) 85;
                                data1[curIndex] = (byte) 0;
                                break;

                            case -67:
                                blocks[curIndex] = (byte) 85;
                                data1[curIndex] = (byte) 0;
                                break;
                            case -66:
                                blocks[curIndex] = (byte) 85;
                                data1[curIndex] = (byte) 0;
                                break;
                            case -65:
                                blocks[curIndex] = (byte) 85;
                                data1[curIndex] = (byte) 0;
                                break;
                            case -64:
                                blocks[curIndex] = (byte) 85;
                                data1[curIndex] = (byte) 0;
                                break;
                            case 23:                                    //dispenser
                                // Id 23 gets an empty dispenser compound unless the schematic name
                                // contains one of the listed plan names. For those names the
                                // conversion switch turns the block into -5 instead, so the two
                                // tests must stay in step.
                                if (!(kostil_filename.contains("plan_4_6.schematic") | kostil_filename.contains("plan_4_7.schematic") | kostil_filename.contains("plan_4_8.schematic") | kostil_filename.contains("plan_4_9.schematic") | kostil_filename.contains("plan_4_10.schematic") | kostil_filename.contains("plan_4_12.schematic"))) {
                                    CompoundTag cp5 = createEmptyDispenser((coords.xx + x_count) * 16 + x,
                                            (coords.yy + y_count) * 16 + y, (coords.zz + z_count) * 16 + z);
                                    writeTileEntitity(db, cp5, x_count, z_count);
                                }
                                break;
                            case 25:                                    //note block
                                CompoundTag cp14 = createMusic((coords.xx + x_count) * 16 + x,
                                        (coords.yy + y_count) * 16 + y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp14, x_count, z_count);
                                break;
                            case 29:                                    //sticky piston

                                // Bit 8 of the data is cleared (8..15 lose 8), then facings 2 and
                                // 3 swap, as do 4 and 5. Example: data 10 becomes 2 and then 3.
                                // The compound is built after the data change, with Sticky set
                                // because id 29 is passed.
                                int stickyData = data1[curIndex];
                                if (stickyData >= 8) {
                                    test = stickyData - 8;
                                    data1[curIndex] = test.byteValue();
                                }
                                switch (data1[curIndex]) {
                                    case 2:
                                        data1[curIndex] = (byte) 3;
                                        break;

                                    case 3:
                                        data1[curIndex] = (byte) 2;
                                        break;

                                    case 4:
                                        data1[curIndex] = (byte) 5;
                                        break;

                                    case 5:
                                        data1[curIndex] = (byte) 4;
                                        break;
                                }
                                CompoundTag cp = createPiston((coords.xx + x_count) * 16 + x, (coords.yy + y_count) * 16 + y, (coords.zz + z_count) * 16 + z, 29);
                                writeTileEntitity(db, cp, x_count, z_count);
                                break;

                            case 33:                                    //piston

                                // Same data handling as the sticky piston; id 33 produces a
                                // compound with Sticky 0.
                                int pistonData = data1[curIndex];
                                if (pistonData >= 8) {
                                    test = pistonData - 8;
                                    data1[curIndex] = test.byteValue();
                                }
                                switch (data1[curIndex]) {
                                    case 2:
                                        data1[curIndex] = (byte) 3;
                                        break;

                                    case 3:
                                        data1[curIndex] = (byte) 2;
                                        break;

                                    case 4:
                                        data1[curIndex] = (byte) 5;
                                        break;

                                    case 5:
                                        data1[curIndex] = (byte) 4;
                                        break;
                                }
                                CompoundTag cp1;
                                cp1 = createPiston((coords.xx + x_count) * 16 + x, (coords.yy + y_count) * 16 + y, (coords.zz + z_count) * 16 + z, 33);
                                writeTileEntitity(db, cp1, x_count, z_count);
                                break;

                            case 34:                                    //piston_head
                                // Same bit clearing and facing swap as the pistons, but no tile
                                // entity is written for this id.
                                int headData = data1[curIndex];
                                if (headData >= 8) {
                                    test = headData - 8;
                                    data1[curIndex] = test.byteValue();
                                }
                                switch (data1[curIndex]) {
                                    case 2:
                                        data1[curIndex] = (byte) 3;
                                        break;

                                    case 3:
                                        data1[curIndex] = (byte) 2;
                                        break;

                                    case 4:
                                        data1[curIndex] = (byte) 5;
                                        break;

                                    case 5:
                                        data1[curIndex] = (byte) 4;
                                        break;
                                }
                                break;

                            case 43:                                //slabs
                                // Data 6 and 7 swap; every other value passes through unchanged.
                                switch (data1[curIndex]) {
                                    case 6:
                                        data1[curIndex] = (byte) 7;
                                        break;
                                    case 7:
                                        data1[curIndex] = (byte) 6;
                                        break;
                                }
                                break;
                            case 44:                                //slabs & stones_slab
                                // Swaps 6 with 7 and 14 with 15, i.e. the same swap with bit 8
                                // kept.
                                switch (data1[curIndex]) {
                                    case 6:
                                        data1[curIndex] = (byte) 7;
                                        break;
                                    case 7:
                                        data1[curIndex] = (byte) 6;
                                        break;
                                    case 14:
                                        data1[curIndex] = (byte) 15;
                                        break;
                                    case 15:
                                        data1[curIndex] = (byte) 14;
                                        break;
                                }
                                break;
                            case 54:                                    //chest

                                CompoundTag cp2 = createEmptyChest((coords.xx + x_count) * 16 + x,
                                        (coords.yy + y_count) * 16 + y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp2, x_count, z_count);
                                break;
                            case 61:                               //furnace

                                CompoundTag cp3 = createEmptyFurnace((coords.xx + x_count) * 16 + x,
                                        (coords.yy + y_count) * 16 + y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp3, x_count, z_count);
                                break;
                            case 116:                               //enchanting table
                                CompoundTag cp9 = createEmptyETable((coords.xx + x_count) * 16 + x,
                                        (coords.yy + y_count) * 16 + y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp9, x_count, z_count);
                                break;
                            case 117:                               //brewing stand
                                CompoundTag cp8 = createEmptyBStand((coords.xx + x_count) * 16 + x,
                                        (coords.yy + y_count) * 16 + y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp8, x_count, z_count);
                                break;

                        }

                        // --delete disabled blocks--
                        for (int jj = 0; jj < dis_blocks.length; jj++) {
                            // Clearing runs after tile entities are written. None of the ids given
                            // a tile entity above lies in the cleared range -78..-1 or in
                            // dis_blocks, so no entry written here is left on a block removed
                            // here. The first hit sets the id to 0, and 0 matches nothing on later
                            // passes of this loop.
                            flag2 = ((blocks[curIndex] == dis_blocks[jj]));
                            flag2 |= (blocks[curIndex] > 178);
                            flag2 |= ((blocks[curIndex] >= -78) & (blocks[curIndex] < 0));
                            if (flag2) {
                                blocks[curIndex] = 0;
                                data1[curIndex] = 0;
                            }
                        }

                        // --convert block ids--
                        switch (blocks[curIndex]) {
                            // Conversion switch: it runs once per block, so an id moves at most
                            // one step. Example: -98 becomes 125 and stays 125, while an original
                            // 125 becomes -99 and 126 becomes -98; case order does not matter.
                            case -118:                  //beacon
                                blocks[curIndex] = 20;
                                break;
                            case -113:                  //wooden button
                                // Data 1..5 are mirrored: 1 and 5 swap, 2 and 4 swap, 3 stays; id
                                // 77 below uses the same mapping.
                                switch (data1[curIndex]) {
                                    case 1:
                                        data1[curIndex] = 5;
                                        break;
                                    case 2:
                                        data1[curIndex] = 4;
                                        break;
                                    case 3:
                                        data1[curIndex] = 3;
                                        break;
                                    case 4:
                                        data1[curIndex] = 2;
                                        break;
                                    case 5:
                                        data1[curIndex] = 1;
                                        break;
                                }
                                break;
                            case -98:                   // dropper
                                blocks[curIndex] = 125;
                                break;
                            case -96:                   // stained glass pane
                                blocks[curIndex] = 102;
                                break;
                            case 19:
                                blocks[curIndex] = -86;
                                break;
                            case 23:
                                // For the listed plan names id 23 becomes -5, which pairs with the
                                // dispenser compound skipped above.
                                if (kostil_filename.contains("plan_4_6.schematic") | kostil_filename.contains("plan_4_7.schematic") | kostil_filename.contains("plan_4_8.schematic") | kostil_filename.contains("plan_4_9.schematic") | kostil_filename.contains("plan_4_10.schematic") | kostil_filename.contains("plan_4_12.schematic")) {
                                    blocks[curIndex] = -5;
                                }
                                break;
                            case 77:
                                switch (data1[curIndex]) {
                                    case 1:
                                        data1[curIndex] = 5;
                                        break;
                                    case 2:
                                        data1[curIndex] = 4;
                                        break;
                                    case 3:
                                        data1[curIndex] = 3;
                                        break;
                                    case 4:
                                        data1[curIndex] = 2;
                                        break;
                                    case 5:
                                        data1[curIndex] = 1;
                                        break;
                                }
                                break;
                            case 95:              //stained glass
                                blocks[curIndex] = (byte) 20;
                                break;
                            case 125:
                                blocks[curIndex] = -99;
                                break;
                            case 126:
                                blocks[curIndex] = -98;
                                break;

                        }
                        // The converted id goes into the record; pos is then reused for the data
                        // byte of the same block.
                        b[pos] = blocks[curIndex];
                        // Data nibbles: two y levels share one byte at 4097 + x * 128 + z * 8 + y
                        // / 2. Example: x = 2, z = 3, y = 5 gives 4097 + 256 + 24 + 2 = 4379.
                        pos = 4097 + y / 2 + x * 128 + z * 8;
                        // An odd y owns the high nibble: its data times 16 plus the schematic data
                        // of the block just below. An even y writes the byte as its own data, and
                        // the odd y above then overwrites the whole byte, so y must run upward for
                        // each pair to come out right.
                        if (y % 2 == 1) {
                            test = 0;
                            if ((y - 1 - y_begin) >= 0) {
                                // Values 8..15 are first reduced by 16 so the product stays in the
                                // signed byte range, with the same low 8 bits. Example: data 9
                                // over data 3 gives (9 - 16) * 16 + 3 = -109, stored as 0x93.
                                if (data1[curIndex] > 7) {
                                    test = ((data1[curIndex] - 16) * 16 + data1[((y - 1 - y_begin + y_done[y_count]) * length + z - z_begin + z_done[z_count]) * width + (x - x_begin + x_done[x_count])]);
                                } else {
                                    test = (data1[curIndex] * 16 + data1[((y - 1 - y_begin + y_done[y_count]) * length + z - z_begin + z_done[z_count]) * width + (x - x_begin + x_done[x_count])]);
                                }
                                b[pos] = test.byteValue();
                            } else {
                                // The block below lies outside the slice, because the slice's
                                // first row is odd, so the low nibble is written as 0 and replaces
                                // the value already there.
                                if (data1[curIndex] > 7) {
                                    test = ((data1[curIndex] - 16) * 16);
                                } else {
                                    test = (data1[curIndex] * 16);
                                }
                                b[pos] = test.byteValue();
                            }
                        } else {
                            // An even y stores its data in the low nibble and zeroes the high one;
                            // the high nibble stays 0 when the slice ends on this y.
                            b[pos] = data1[curIndex];
                        }
                    }
                }
            }
            // The whole sub-chunk record is written back, including the untouched positions read
            // or generated at the start.
            db.put(compileNewKey(coords.xx + x_count, coords.zz + z_count, NEW_BLOCK_DATA, (byte) (coords.yy + y_count)), b);
            System.out.println("Logger1: PUT " + (coords.xx + x_count) + " | " + (coords.zz + z_count));
            logger(3, 0, null);
        } catch (Exception e) {
            System.out.println("Logger1: lightner error: " + e);
        }
    }

    /**
     * Older-layout counterpart of new_mongolian_chunk_lightner: one call covers a whole chunk
     * column, because each column record spans 128 heights. Schematic rows run from start_height
     * up to start_height + height, capped at 128, and tile entities take the absolute y directly.
     * Id handling, data conversion and nibble packing follow the same steps with the column-record
     * offsets, and a failure likewise leaves the column unwritten.
     */
    public void mongolian_chunk_lightner(int width, int length, int height,
                                         int[] x_dim, int[] z_dim, int[] x_done, int[] z_done,
                                         int x_count, int z_count, Point_Coords pc) {
        int x, y, z, curIndex, pos;
        boolean flag2;
        byte b[] = db.get(compileKey(coords.xx + x_count, coords.zz + z_count, BLOCK_DATA));
        try {
            // A missing column record is synthesised with gen_chunk, which needs the template firstChunkData.
            if (b == null) {
                b = gen_chunk();
            }

            int x_begin = 0;
            int z_begin = 0;
            x_start = pc.xx >= 0 ? Math.abs(pc.xx % 16) : (16 - Math.abs(pc.xx % 16));
            z_start = pc.zz >= 0 ? Math.abs(pc.zz % 16) : (16 - Math.abs(pc.zz % 16));
            if (x_count == 0) {
                x_begin = x_start;
            } else if (x_count == (x_dim.length - 1)) {
                x_begin = 0;
            } else if ((x_count != 0) & (x_count != (x_dim.length - 1))) {
                x_begin = 0;
            }
            if (z_count == 0) {
                z_begin = z_start;
            } else if (z_count == (z_dim.length - 1)) {
                z_begin = 0;
            } else if ((z_count != 0) & (z_count != (z_dim.length - 1))) {
                z_begin = 0;
            }
            System.out.println("DEBUG1: X_start:" + x_begin + " Z_start: " + z_start);

            int check_x, check_y, check_z;
            if (x_count == (x_dim.length - 1)) {
                if ((width - x_dim[0]) == 0) {
                    check_x = x_begin + x_dim[x_count];
                } else {
                    check_x = x_dim[x_count];
                }
            } else {
                check_x = 16;
            }
            // Rows at 128 and above are cut off. There is only one vertical slice, so the
            // schematic row is y - start_height with no slice offset.
            if ((start_height + height) < 128) {
                check_y = start_height + height;
            } else {
                check_y = 128;
            }
            if (z_count == (z_dim.length - 1)) {
                if ((length - z_dim[0]) == 0) {
                    check_z = z_begin + z_dim[z_count];
                } else {
                    check_z = z_dim[z_count];
                }
            } else {
                check_z = 16;
            }

            // The y box is absolute (start_height to check_y), because the column record holds
            // every height.
            checkTileEntities(db, coords.xx + x_count, coords.zz + z_count, x_begin + (coords.xx + x_count) * 16,
                    check_x + (coords.xx + x_count) * 16, start_height, check_y, z_begin + (coords.zz + z_count) * 16,
                    check_z + (coords.zz + z_count) * 16);
            // --write tile entities--
            for (x = x_begin; x < check_x; x++) {
                // Same x, z, then upward y order as the sub-chunk lightner, which the nibble
                // packing depends on.
                for (z = z_begin; z < check_z; z++) {
                    for (y = start_height; y < check_y; y++) {
                        // Column-record index x * 2048 + z * 128 + y. Example: x = 1, z = 2, y = 7
                        // gives 2048 + 256 + 7 = 2311.
                        pos = x << 11 | z << 7 | y;
                        // Schematic index with rows counted from start_height; y = start_height +
                        // 2 uses schematic row 2.
                        curIndex = ((y - start_height) * length + z - z_begin + z_done[z_count]) * width + (x - x_begin + x_done[x_count]);

                        // Same tile-entity cases as the sub-chunk lightner, with y already
                        // absolute.
                        switch (blocks[curIndex]) {

                            case -116:                                    //Flower plot

                                CompoundTag cp13 = createFlowerPlot((coords.xx + x_count) * 16 + x, y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp13, x_count, z_count);

                                break;
                            case -110:                                              //chest

                                CompoundTag cp7 = createEmptyChest((coords.xx + x_count) * 16 + x, y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp7, x_count, z_count);
                                break;
                            case -107:
                                CompoundTag cp11 = createComparator((coords.xx + x_count) * 16 + x, y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp11, x_count, z_count);
                                break;
                            case -106:
                                CompoundTag cp12 = createComparator((coords.xx + x_count) * 16 + x, y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp12, x_count, z_count);
                                break;
                            case -105:
                                CompoundTag cp10 = createDaylightDetector((coords.xx + x_count) * 16 + x, y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp10, x_count, z_count);
                                break;
                            case -102:                                    //hopper
                                CompoundTag cp4 = createEmptyHopper((coords.xx + x_count) * 16 + x, y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp4, x_count, z_count);
                                break;

                            case -98:                                    //dropper
                                CompoundTag cp6 = createEmptyDropper((coords.xx + x_count) * 16 + x, y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp6, x_count, z_count);
                                break;
                            case -68:                                    //fences
                                blocks[curIndex] = (byte) 85;
                                data1[curIndex] = (byte) 0;
                                break;

                            case -67:
                                blocks[curIndex] = (byte) 85;
                                data1[curIndex] = (byte) 0;
                                break;
                            case -66:
                                blocks[curIndex] = (byte) 85;
                                data1[curIndex] = (byte) 0;
                                break;
                            case -65:
                                blocks[curIndex] = (byte) 85;
                                data1[curIndex] = (byte) 0;
                                break;
                            case -64:
                                blocks[curIndex] = (byte) 85;
                                data1[curIndex] = (byte) 0;
                                break;
                            case 23:                                    //dispenser
                                // Same plan-name test as in the sub-chunk lightner; it must match
                                // the -5 conversion further down.
                                if (!(kostil_filename.contains("plan_4_6.schematic") | kostil_filename.contains("plan_4_7.schematic") | kostil_filename.contains("plan_4_8.schematic") | kostil_filename.contains("plan_4_9.schematic") | kostil_filename.contains("plan_4_10.schematic") | kostil_filename.contains("plan_4_12.schematic"))) {
                                    CompoundTag cp5 = createEmptyDispenser((coords.xx + x_count) * 16 + x, y, (coords.zz + z_count) * 16 + z);
                                    writeTileEntitity(db, cp5, x_count, z_count);
                                }
                                break;
                            case 25:                                    //note block
                                CompoundTag cp14 = createMusic((coords.xx + x_count) * 16 + x, y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp14, x_count, z_count);
                                break;
                            case 29:                                    //sticky piston
                                // Same bit-8 clearing and facing swap as in the sub-chunk
                                // lightner, done before the piston compound is built.
                                int stickyData = data1[curIndex];
                                if (stickyData >= 8) {
                                    test = stickyData - 8;
                                    data1[curIndex] = test.byteValue();
                                }
                                switch (data1[curIndex]) {
                                    case 2:
                                        data1[curIndex] = (byte) 3;
                                        break;

                                    case 3:
                                        data1[curIndex] = (byte) 2;
                                        break;

                                    case 4:
                                        data1[curIndex] = (byte) 5;
                                        break;

                                    case 5:
                                        data1[curIndex] = (byte) 4;
                                        break;
                                }
                                CompoundTag cp;
                                cp = createPiston((coords.xx + x_count) * 16 + x, y, (coords.zz + z_count) * 16 + z, 29);
                                writeTileEntitity(db, cp, x_count, z_count);
                                break;

                            case 33:                                    //piston
                                int pistonData = data1[curIndex];
                                if (pistonData >= 8) {
                                    test = pistonData - 8;
                                    data1[curIndex] = test.byteValue();
                                }
                                switch (data1[curIndex]) {
                                    case 2:
                                        data1[curIndex] = (byte) 3;
                                        break;

                                    case 3:
                                        data1[curIndex] = (byte) 2;
                                        break;

                                    case 4:
                                        data1[curIndex] = (byte) 5;
                                        break;

                                    case 5:
                                        data1[curIndex] = (byte) 4;
                                        break;
                                }
                                CompoundTag cp1;
                                cp1 = createPiston((coords.xx + x_count) * 16 + x, y, (coords.zz + z_count) * 16 + z, 33);
                                writeTileEntitity(db, cp1, x_count, z_count);
                                break;

                            case 34:                                    //piston_head
                                // Piston head data is adjusted like the pistons, with no tile
                                // entity written.
                                int headData = data1[curIndex];
                                if (headData >= 8) {
                                    test = headData - 8;
                                    data1[curIndex] = test.byteValue();
                                }
                                switch (data1[curIndex]) {
                                    case 2:
                                        data1[curIndex] = (byte) 3;
                                        break;

                                    case 3:
                                        data1[curIndex] = (byte) 2;
                                        break;

                                    case 4:
                                        data1[curIndex] = (byte) 5;
                                        break;

                                    case 5:
                                        data1[curIndex] = (byte) 4;
                                        break;
                                }
                                break;

                            case 43:                                //slabs
                                switch (data1[curIndex]) {
                                    case 6:
                                        data1[curIndex] = (byte) 7;
                                        break;
                                    case 7:
                                        data1[curIndex] = (byte) 6;
                                        break;
                                }
                                break;
                            case 44:                                //slabs & stones_slabs
                                switch (data1[curIndex]) {
                                    case 6:
                                        data1[curIndex] = (byte) 7;
                                        break;
                                    case 7:
                                        data1[curIndex] = (byte) 6;
                                        break;
                                    case 14:
                                        data1[curIndex] = (byte) 15;
                                        break;
                                    case 15:
                                        data1[curIndex] = (byte) 14;
                                        break;
                                }
                                break;
                            case 54:                                    //chest

                                CompoundTag cp2 = createEmptyChest((coords.xx + x_count) * 16 + x, y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp2, x_count, z_count);
                                break;
                            case 61:                               //furnace

                                CompoundTag cp3 = createEmptyFurnace((coords.xx + x_count) * 16 + x, y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp3, x_count, z_count);
                                break;
                            case 116:                               //enchanting table
                                CompoundTag cp9 = createEmptyETable((coords.xx + x_count) * 16 + x, y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp9, x_count, z_count);
                                break;
                            case 117:                               //brewing stand
                                CompoundTag cp8 = createEmptyBStand((coords.xx + x_count) * 16 + x, y, (coords.zz + z_count) * 16 + z);
                                writeTileEntitity(db, cp8, x_count, z_count);
                                break;

                        }

                        // --delete disabled blocks--
                        for (int jj = 0; jj < dis_blocks.length; jj++) {
                            // Same clearing rule as the sub-chunk lightner, applied after tile
                            // entities are written.
                            flag2 = ((blocks[curIndex] == dis_blocks[jj]));
                            flag2 |= (blocks[curIndex] > 178);
                            flag2 |= ((blocks[curIndex] >= -78) & (blocks[curIndex] < 0));
                            if (flag2) {
                                blocks[curIndex] = 0;
                                data1[curIndex] = 0;
                            }
                        }

                        // --convert block ids--
                        switch (blocks[curIndex]) {
                            // Same one-pass conversion table as the sub-chunk lightner; both
                            // copies must stay identical for the two layouts to place the same
                            // blocks.
                            case -118:                  //beacon
                                blocks[curIndex] = 20;
                                break;
                            case -113:                  //wooden button
                                switch (data1[curIndex]) {
                                    case 1:
                                        data1[curIndex] = 5;
                                        break;
                                    case 2:
                                        data1[curIndex] = 4;
                                        break;
                                    case 3:
                                        data1[curIndex] = 3;
                                        break;
                                    case 4:
                                        data1[curIndex] = 2;
                                        break;
                                    case 5:
                                        data1[curIndex] = 1;
                                        break;
                                }
                                break;
                            case -98:                   // dropper
                                blocks[curIndex] = 125;
                                break;
                            case -96:                   // stained glass pane
                                blocks[curIndex] = 102;
                                break;
                            case 19:
                                blocks[curIndex] = -86;
                                break;
                            case 23:
                                // Listed plan names turn id 23 into -5, pairing with the skipped
                                // dispenser compound above.
                                if (kostil_filename.contains("plan_4_6.schematic") | kostil_filename.contains("plan_4_7.schematic") | kostil_filename.contains("plan_4_8.schematic") | kostil_filename.contains("plan_4_9.schematic") | kostil_filename.contains("plan_4_10.schematic") | kostil_filename.contains("plan_4_12.schematic")) {
                                    blocks[curIndex] = -5;
                                }
                                break;
                            case 77:
                                switch (data1[curIndex]) {
                                    case 1:
                                        data1[curIndex] = 5;
                                        break;
                                    case 2:
                                        data1[curIndex] = 4;
                                        break;
                                    case 3:
                                        data1[curIndex] = 3;
                                        break;
                                    case 4:
                                        data1[curIndex] = 2;
                                        break;
                                    case 5:
                                        data1[curIndex] = 1;
                                        break;

                                }
                                break;
                            case 95:            //stained glass
                                blocks[curIndex] = (byte) 20;
                                break;
                            case 125:
                                blocks[curIndex] = -99;
                                break;
                            case 126:
                                blocks[curIndex] = -98;
                                break;

                        }
                        // The converted id goes in first; pos is then reused for the data nibble
                        // of the same block.
                        b[pos] = blocks[curIndex];
                        // Nibble offset in the column record: 32768 + x * 1024 + z * 64 + y / 2.
                        // Example: x = 1, z = 2, y = 7 gives 32768 + 1024 + 128 + 3 = 33923.
                        pos = 32768 + y / 2 + x * 1024 + z * 64;
                        if (y % 2 == 1) {
                            test = 0;
                            // The row below belongs to the schematic only from start_height up; an
                            // odd start_height row writes 0 into its low nibble.
                            if ((y - 1 - start_height) >= 0) {
                                if (data1[curIndex] > 7) {
                                    test = ((data1[curIndex] - 16) * 16 + data1[((y - 1 - start_height) * length + z - z_begin + z_done[z_count]) * width + (x - x_begin + x_done[x_count])]);
                                } else {
                                    test = (data1[curIndex] * 16 + data1[((y - 1 - start_height) * length + z - z_begin + z_done[z_count]) * width + (x - x_begin + x_done[x_count])]);
                                }
                                b[pos] = test.byteValue();
                            } else {
                                if (data1[curIndex] > 7) {
                                    test = ((data1[curIndex] - 16) * 16);
                                } else {
                                    test = (data1[curIndex] * 16);
                                }
                                b[pos] = test.byteValue();
                            }
                        } else {
                            b[pos] = data1[curIndex];
                        }
                    }
                }
            }
            // The whole column record is written back under the BLOCK_DATA key.
            db.put(compileKey(coords.xx + x_count, coords.zz + z_count, BLOCK_DATA), b);
            System.out.println("Logger1: PUT " + (coords.xx + x_count) + " | " + (coords.zz + z_count));
            logger(3, 0, null);
        } catch (Exception e) {
            System.out.println("Logger1: lightner error: " + e);
        }
    }

    /**
     * Builds an unnamed compound with id DaylightDetector, isMovable 1 and the block's world
     * position as int tags x, y and z; checkTileEntities later finds entries again through those
     * three tags.
     */
    public CompoundTag createDaylightDetector(int xcord, int ycord, int zcord) {
        Byte iM = 1;
        StringTag Sid = new StringTag("id", "DaylightDetector");
        ByteTag isMovable = new ByteTag("isMovable", iM);
        IntTag xTag = new IntTag("x", xcord);
        IntTag yTag = new IntTag("y", ycord);
        IntTag zTag = new IntTag("z", zcord);

        List<Tag> compoundTagList = new ArrayList<Tag>();

        compoundTagList.add(Sid);
        compoundTagList.add(isMovable);

        compoundTagList.add(xTag);
        compoundTagList.add(yTag);
        compoundTagList.add(zTag);

        CompoundTag cp = new CompoundTag("", compoundTagList);
        return cp;
    }

    /**
     * Same shape as the daylight detector compound plus OutputSignal 0, with id Comparator; the
     * lightners use it for two block ids.
     */
    public CompoundTag createComparator(int xcord, int ycord, int zcord) {
        Byte iM = 1;

        IntTag OutputSignal = new IntTag("OutputSignal", 0);
        StringTag Sid = new StringTag("id", "Comparator");
        ByteTag isMovable = new ByteTag("isMovable", iM);
        IntTag xTag = new IntTag("x", xcord);
        IntTag yTag = new IntTag("y", ycord);
        IntTag zTag = new IntTag("z", zcord);

        List<Tag> compoundTagList = new ArrayList<Tag>();

        compoundTagList.add(OutputSignal);
        compoundTagList.add(Sid);
        compoundTagList.add(isMovable);

        compoundTagList.add(xTag);
        compoundTagList.add(yTag);
        compoundTagList.add(zTag);

        CompoundTag cp = new CompoundTag("", compoundTagList);
        return cp;
    }

    /**
     * Compound with id FlowerPot, isMovable 1 and the world position; no further tags are set.
     */
    public CompoundTag createFlowerPlot(int xcord, int ycord, int zcord) {
        Byte iM = 1;

        StringTag Sid = new StringTag("id", "FlowerPot");
        ByteTag isMovable = new ByteTag("isMovable", iM);
        IntTag xTag = new IntTag("x", xcord);
        IntTag yTag = new IntTag("y", ycord);
        IntTag zTag = new IntTag("z", zcord);

        List<Tag> compoundTagList = new ArrayList<Tag>();

        compoundTagList.add(Sid);
        compoundTagList.add(isMovable);

        compoundTagList.add(xTag);
        compoundTagList.add(yTag);
        compoundTagList.add(zTag);

        CompoundTag cp = new CompoundTag("", compoundTagList);
        return cp;
    }

    /**
     * Compound with id Music, isMovable 1, note 0 and the world position.
     */
    public CompoundTag createMusic(int xcord, int ycord, int zcord) {

        Byte iM = 1;
        Byte No = 0;

        StringTag Sid = new StringTag("id", "Music");
        ByteTag isMovable = new ByteTag("isMovable", iM);
        ByteTag note = new ByteTag("note", No);
        IntTag xTag = new IntTag("x", xcord);
        IntTag yTag = new IntTag("y", ycord);
        IntTag zTag = new IntTag("z", zcord);

        List<Tag> compoundTagList = new ArrayList<Tag>();


        compoundTagList.add(Sid);
        compoundTagList.add(isMovable);
        compoundTagList.add(note);

        compoundTagList.add(xTag);
        compoundTagList.add(yTag);
        compoundTagList.add(zTag);

        CompoundTag cp = new CompoundTag("", compoundTagList);
        return cp;
    }

    /**
     * Compound with id EnchantTable, isMovable 1 and the world position.
     */
    public CompoundTag createEmptyETable(int xcord, int ycord, int zcord) {

        Byte iM = 1;

        StringTag Sid = new StringTag("id", "EnchantTable");
        ByteTag isMovable = new ByteTag("isMovable", iM);
        IntTag xTag = new IntTag("x", xcord);
        IntTag yTag = new IntTag("y", ycord);
        IntTag zTag = new IntTag("z", zcord);

        List<Tag> compoundTagList = new ArrayList<Tag>();

        compoundTagList.add(Sid);
        compoundTagList.add(isMovable);

        compoundTagList.add(xTag);
        compoundTagList.add(yTag);
        compoundTagList.add(zTag);

        CompoundTag cp = new CompoundTag("", compoundTagList);
        return cp;
    }

    /**
     * Compound with id BrewingStand, CookTime 0, an empty Items list, isMovable 1 and the world
     * position. The element class given for the empty list is ByteTag, as in every container built
     * here.
     */
    public CompoundTag createEmptyBStand(int xcord, int ycord, int zcord) {

        Byte iM = 1;
        Byte BD = 0;
        ShortTag CookTime = new ShortTag("CookTime", BD);
        Class c = ByteTag.class;
        List<ByteTag> IS = new ArrayList<ByteTag>();
        org.spout.nbt.ListTag Items = new org.spout.nbt.ListTag<ByteTag>("Items", c, IS);
        StringTag Sid = new StringTag("id", "BrewingStand");
        ByteTag isMovable = new ByteTag("isMovable", iM);
        IntTag xTag = new IntTag("x", xcord);
        IntTag yTag = new IntTag("y", ycord);
        IntTag zTag = new IntTag("z", zcord);


        List<Tag> compoundTagList = new ArrayList<Tag>();

        compoundTagList.add(CookTime);
        compoundTagList.add(Items);
        compoundTagList.add(Sid);
        compoundTagList.add(isMovable);

        compoundTagList.add(xTag);
        compoundTagList.add(yTag);
        compoundTagList.add(zTag);

        CompoundTag cp = new CompoundTag("", compoundTagList);
        return cp;
    }

    /**
     * Compound with id Dropper, an empty Items list, isMovable 1 and the world position.
     */
    public CompoundTag createEmptyDropper(int xcord, int ycord, int zcord) {

        Byte iM = 1;

        Class c = ByteTag.class;
        List<ByteTag> IS = new ArrayList<ByteTag>();
        org.spout.nbt.ListTag Items = new org.spout.nbt.ListTag<ByteTag>("Items", c, IS);
        StringTag Sid = new StringTag("id", "Dropper");
        ByteTag isMovable = new ByteTag("isMovable", iM);
        IntTag xTag = new IntTag("x", xcord);
        IntTag yTag = new IntTag("y", ycord);
        IntTag zTag = new IntTag("z", zcord);


        List<Tag> compoundTagList = new ArrayList<Tag>();

        compoundTagList.add(Items);
        compoundTagList.add(Sid);
        compoundTagList.add(isMovable);

        compoundTagList.add(xTag);
        compoundTagList.add(yTag);
        compoundTagList.add(zTag);

        CompoundTag cp = new CompoundTag("", compoundTagList);
        return cp;
    }

    /**
     * Compound with id Dispenser, an empty Items list, isMovable 1 and the world position.
     */
    public CompoundTag createEmptyDispenser(int xcord, int ycord, int zcord) {
        Byte iM = 1;

        Class c = ByteTag.class;
        List<ByteTag> IS = new ArrayList<ByteTag>();
        org.spout.nbt.ListTag Items = new org.spout.nbt.ListTag<ByteTag>("Items", c, IS);
        StringTag Sid = new StringTag("id", "Dispenser");
        ByteTag isMovable = new ByteTag("isMovable", iM);
        IntTag xTag = new IntTag("x", xcord);
        IntTag yTag = new IntTag("y", ycord);
        IntTag zTag = new IntTag("z", zcord);


        List<Tag> compoundTagList = new ArrayList<Tag>();

        compoundTagList.add(Items);
        compoundTagList.add(Sid);
        compoundTagList.add(isMovable);

        compoundTagList.add(xTag);
        compoundTagList.add(yTag);
        compoundTagList.add(zTag);

        CompoundTag cp = new CompoundTag("", compoundTagList);
        return cp;
    }

    /**
     * Compound with id Hopper, an empty Items list, TransferCooldown 0, isMovable 1 and the world
     * position.
     */
    public CompoundTag createEmptyHopper(int xcord, int ycord, int zcord) {
        Byte iM = 1;

        Class c = ByteTag.class;
        List<ByteTag> IS = new ArrayList<ByteTag>();
        org.spout.nbt.ListTag Items = new org.spout.nbt.ListTag<ByteTag>("Items", c, IS);
        IntTag TransferCooldown = new IntTag("TransferCooldown", 0);
        StringTag Sid = new StringTag("id", "Hopper");
        ByteTag isMovable = new ByteTag("isMovable", iM);
        IntTag xTag = new IntTag("x", xcord);
        IntTag yTag = new IntTag("y", ycord);
        IntTag zTag = new IntTag("z", zcord);


        List<Tag> compoundTagList = new ArrayList<Tag>();

        compoundTagList.add(Items);
        compoundTagList.add(TransferCooldown);
        compoundTagList.add(Sid);
        compoundTagList.add(isMovable);

        compoundTagList.add(xTag);
        compoundTagList.add(yTag);
        compoundTagList.add(zTag);

        CompoundTag cp = new CompoundTag("", compoundTagList);
        return cp;
    }

    /**
     * Compound with id Furnace, BurnDuration, BurnTime and CookTime all 0 as short tags, an empty
     * Items list, isMovable 1 and the world position.
     */
    public CompoundTag createEmptyFurnace(int xcord, int ycord, int zcord) {
        Short BD = 0;
        Byte iM = 1;

        ShortTag BurnDuration = new ShortTag("BurnDuration", BD);
        ShortTag BurnTime = new ShortTag("BurnTime", BD);
        ShortTag CookTime = new ShortTag("CookTime", BD);
        Class c = ByteTag.class;
        List<ByteTag> IS = new ArrayList<ByteTag>();
        org.spout.nbt.ListTag Items = new org.spout.nbt.ListTag<ByteTag>("Items", c, IS);
        StringTag Sid = new StringTag("id", "Furnace");
        ByteTag isMovable = new ByteTag("isMovable", iM);
        IntTag xTag = new IntTag("x", xcord);
        IntTag yTag = new IntTag("y", ycord);
        IntTag zTag = new IntTag("z", zcord);

        List<Tag> compoundTagList = new ArrayList<Tag>();

        compoundTagList.add(BurnDuration);
        compoundTagList.add(BurnTime);
        compoundTagList.add(CookTime);
        compoundTagList.add(Items);
        compoundTagList.add(Sid);
        compoundTagList.add(isMovable);

        compoundTagList.add(xTag);
        compoundTagList.add(yTag);
        compoundTagList.add(zTag);

        CompoundTag cp = new CompoundTag("", compoundTagList);
        return cp;
    }

    /**
     * Compound with id Chest, an empty Items list, isMovable 1 and the world position.
     */
    public CompoundTag createEmptyChest(int xcord, int ycord, int zcord) {
        Byte iM = 1;

        Class c = ByteTag.class;
        List<ByteTag> IS = new ArrayList<ByteTag>();
        org.spout.nbt.ListTag Items = new org.spout.nbt.ListTag<ByteTag>("Items", c, IS);
        StringTag Sid = new StringTag("id", "Chest");
        ByteTag isMovable = new ByteTag("isMovable", iM);
        IntTag xTag = new IntTag("x", xcord);
        IntTag yTag = new IntTag("y", ycord);
        IntTag zTag = new IntTag("z", zcord);

        List<Tag> compoundTagList = new ArrayList<Tag>();

        compoundTagList.add(Items);
        compoundTagList.add(Sid);
        compoundTagList.add(isMovable);

        compoundTagList.add(xTag);
        compoundTagList.add(yTag);
        compoundTagList.add(zTag);

        CompoundTag cp = new CompoundTag("", compoundTagList);
        return cp;
    }

    /**
     * Builds a PistonArm compound with empty AttachedBlocks and BreakBlocks lists, LastProgress 0,
     * NewState, Progress and State 0, Sticky 1 only for id1 == 29, isMovable 1 and the position.
     * LastRedstoneStrength and needsUpdate are added only when newversion is false, so the tag set
     * depends on check_chunks having run.
     */
    public CompoundTag createPiston(int xcord, int ycord, int zcord, int id1) {
        Byte RS = 0;
        Byte iM = 1;
        Byte NU = 1;

        ByteTag LastRedstoneStrength = new ByteTag("LastRedstoneStrength", RS);
        ByteTag needsUpdate = new ByteTag("needsUpdate", NU);

        boolean sticky = (id1 == 29);
        Byte ST;
        if (sticky) {
            ST = 1;
        } else {
            ST = 0;
        }
        List<ByteTag> AB = new ArrayList<ByteTag>();
        List<ByteTag> BB = new ArrayList<ByteTag>();
        org.spout.nbt.ListTag AttachedBlocks = new org.spout.nbt.ListTag<ByteTag>("AttachedBlocks", ByteTag.class, AB);
        org.spout.nbt.ListTag BreakBlocks = new org.spout.nbt.ListTag<ByteTag>("BreakBlocks", ByteTag.class, BB);
        FloatTag LastProgress = new FloatTag("LastProgress", 0);
        // RS (0) is reused as the value of NewState, Progress and State.
        ByteTag NewState = new ByteTag("NewState", RS);
        ByteTag Progress = new ByteTag("Progress", RS);
        ByteTag State = new ByteTag("State", RS);
        ByteTag Sticky = new ByteTag("Sticky", ST);
        StringTag Sid = new StringTag("id", "PistonArm");
        ByteTag isMovable = new ByteTag("isMovable", iM);
        IntTag xTag = new IntTag("x", xcord);
        IntTag yTag = new IntTag("y", ycord);
        IntTag zTag = new IntTag("z", zcord);


        List<Tag> compoundTagList = new ArrayList<Tag>();

        compoundTagList.add(AttachedBlocks);
        compoundTagList.add(BreakBlocks);
        compoundTagList.add(LastProgress);
        if (!newversion) {
            compoundTagList.add(LastRedstoneStrength);
        }
        compoundTagList.add(NewState);
        compoundTagList.add(Progress);
        compoundTagList.add(State);
        compoundTagList.add(Sticky);
        compoundTagList.add(Sid);
        compoundTagList.add(isMovable);
        if (!newversion) {
            compoundTagList.add(needsUpdate);
        }

        compoundTagList.add(xTag);
        compoundTagList.add(yTag);
        compoundTagList.add(zTag);

        CompoundTag cp = new CompoundTag("", compoundTagList);
        return cp;
    }

    /**
     * Rotates the loaded schematic in place. It builds rotated copies of blocks and data1 through
     * rotatePos, swaps them in, replaces width, height and length with the rotated sizes, then
     * remaps orientation-carrying data values. NONE returns without changes. DOWN and the other
     * axes use different remap tables; within a table the first matching block group wins, and a
     * value with no case stays as it was.
     */
    public void rotateS(EnumFacing source, int wid, int hei, int len) {
        if (source != EnumFacing.NONE) {
            Vec3i rotated_dims = rotateDimensions(source, wid, hei, len);
            // Arrays are sized (Y * Z + Z) * X + X from the rotated sizes, which is more than X *
            // Y * Z; slots past X * Y * Z receive nothing and stay 0. Example: sizes 3, 4, 5 give
            // (20 + 5) * 3 + 3 = 78 slots for 60 blocks.
            byte b_rotated[] = new byte[(rotated_dims.getY() * rotated_dims.getZ() + rotated_dims.getZ()) * rotated_dims.getX() + rotated_dims.getX()];
            byte data_rotated[] = new byte[(rotated_dims.getY() * rotated_dims.getZ() + rotated_dims.getZ()) * rotated_dims.getX() + rotated_dims.getX()];
            // rotatePos reads the width and length fields, so they must still hold the unrotated
            // sizes during this loop and are replaced only afterwards. The loop covers every slot
            // of blocks, which is exactly width * height * length long right after loading.
            for (int pos = 0; pos < blocks.length; pos++) {
                b_rotated[rotatePos(pos, source, rotated_dims)] = blocks[pos];
                data_rotated[rotatePos(pos, source, rotated_dims)] = data1[pos];
            }
            // The rotated sizes are stored back as Short, the type read from the schematic file.
            width = (short) rotated_dims.getX();
            height = (short) rotated_dims.getY();
            length = (short) rotated_dims.getZ();
            blocks = b_rotated;
            data1 = data_rotated;
            boolean flag1, flag2, flag3, flag4, flag5, flag6, flag7, flag8, flag9, flag10, flag11, flag12, flag13, flag14, flag15, flag16;
            // The DOWN tables turn each facing cycle one way and the UP branch turns it the
            // other way. Example for dispensers and pistons: DOWN maps 2 to 4, 4 to 3, 3 to 5 and
            // 5 to 2, while UP maps 2 to 5, 5 to 3, 3 to 4 and 4 to 2.
            if (source == EnumFacing.DOWN) {
                for (int i = 0; i < blocks.length; i++) {
                    flag1 = (blocks[i] == 23);
                    flag2 = ((blocks[i] == 29) | (blocks[i] == 33) | (blocks[i] == 34));
                    if ((flag1 | flag2 | (blocks[i] == -98))) {
                        //Dispenser
                        switch (data1[i]) {
                            // Values 10..13 follow the same cycle shifted by 8; 0, 1, 8 and other
                            // values are left as they are.
                            case 2:
                                data1[i] = 4;
                                break;
                            case 3:
                                data1[i] = 5;
                                break;
                            case 4:
                                data1[i] = 3;
                                break;
                            case 5:
                                data1[i] = 2;
                                break;
                            case 10:
                                data1[i] = 12;
                                break;
                            case 11:
                                data1[i] = 13;
                                break;
                            case 12:
                                data1[i] = 11;
                                break;
                            case 13:
                                data1[i] = 10;
                                break;
                        }
                    } else if ((blocks[i] == 26)) {
                        //bed
                        switch (data1[i]) {
                            // Bed facing steps down by one modulo 4 (0 to 3, 1 to 0, and so on),
                            // and the same step on 8..11 keeps bit 8.
                            case 0:
                                data1[i] = 3;
                                break;
                            case 1:
                                data1[i] = 0;
                                break;
                            case 2:
                                data1[i] = 1;
                                break;
                            case 3:
                                data1[i] = 2;
                                break;
                            case 8:
                                data1[i] = 11;
                                break;
                            case 9:
                                data1[i] = 8;
                                break;
                            case 10:
                                data1[i] = 9;
                                break;
                            case 11:
                                data1[i] = 10;
                                break;
                        }
                    } else {
                        flag3 = (blocks[i] == 27);
                        flag4 = (blocks[i] == 28);
                        if ((flag3 | flag4 | (blocks[i] == -99))) {
                            //powered rail
                            switch (data1[i]) {
                                // Rail shapes: 0 and 1 swap, slopes 2..5 follow the dispenser
                                // cycle, 8 and 9 swap, and 10..13 repeat the slope cycle with bit
                                // 8 set.
                                case 0:
                                    data1[i] = 1;
                                    break;
                                case 1:
                                    data1[i] = 0;
                                    break;
                                case 2:
                                    data1[i] = 4;
                                    break;
                                case 3:
                                    data1[i] = 5;
                                    break;
                                case 4:
                                    data1[i] = 3;
                                    break;
                                case 5:
                                    data1[i] = 2;
                                    break;
                                case 8:
                                    data1[i] = 9;
                                    break;
                                case 9:
                                    data1[i] = 8;
                                    break;
                                case 10:
                                    data1[i] = 12;
                                    break;
                                case 11:
                                    data1[i] = 13;
                                    break;
                                case 12:
                                    data1[i] = 11;
                                    break;
                                case 13:
                                    data1[i] = 10;
                                    break;
                            }
                        } else {
                            flag5 = (blocks[i] == 50);
                            flag6 = (blocks[i] == 75);
                            if ((flag5 | flag6 | (blocks[i] == 76))) {
                                //torch
                                switch (data1[i]) {
                                    // Torch values map 1 to 4, 4 to 2, 2 to 3 and 3 to 1; 5 and
                                    // above are unchanged.
                                    case 1:
                                        data1[i] = 4;
                                        break;
                                    case 2:
                                        data1[i] = 3;
                                        break;
                                    case 3:
                                        data1[i] = 1;
                                        break;
                                    case 4:
                                        data1[i] = 2;
                                        break;
                                }
                            } else {
                                // STAIRS
                                flag7 = (blocks[i] == 53);
                                // Stair ids, with those above 127 written as signed bytes.
                                flag8 = ((blocks[i] == 67) | (blocks[i] == 108) | (blocks[i] == 109) | (blocks[i] == 114) | (blocks[i] == -128) | (blocks[i] == -122) | (blocks[i] == -121) | (blocks[i] == -120));
                                if ((flag8 | flag7 | (blocks[i] == -76))) {
                                    // Stair facing goes 0 to 3, 3 to 1, 1 to 2 and 2 to 0; values
                                    // 4..7 use the same cycle plus 4.
                                    switch (data1[i]) {
                                        case 0:
                                            data1[i] = 3;
                                            break;
                                        case 1:
                                            data1[i] = 2;
                                            break;
                                        case 2:
                                            data1[i] = 0;
                                            break;
                                        case 3:
                                            data1[i] = 1;
                                            break;
                                        case 4:
                                            data1[i] = 7;
                                            break;
                                        case 5:
                                            data1[i] = 6;
                                            break;
                                        case 6:
                                            data1[i] = 4;
                                            break;
                                        case 7:
                                            data1[i] = 5;
                                            break;
                                    }
                                } else {

                                    flag9 = blocks[i] == 54;
                                    flag10 = (blocks[i] == 65);
                                    flag11 = (blocks[i] == 61);
                                    flag12 = (blocks[i] == 62);
                                    // Chests (54), ladders (65) and furnaces (61, 62) share this
                                    // table.
                                    if ((flag9 | flag10 | flag11 | flag12)) {
                                        //Furnace ,ladders
                                        switch (data1[i]) {
                                            case 2:
                                                data1[i] = 4;
                                                break;
                                            case 3:
                                                data1[i] = 5;
                                                break;
                                            case 4:
                                                data1[i] = 3;
                                                break;
                                            case 5:
                                                data1[i] = 2;
                                                break;
                                        }
                                    } else if ((blocks[i] == 66)) {
                                        //Rails
                                        switch (data1[i]) {
                                            // Straight rails 0 and 1 swap, slopes 2..5 follow the
                                            // dispenser cycle, and curves step 6 to 9, 9 to 8, 8
                                            // to 7 and 7 to 6.
                                            case 0:
                                                data1[i] = 1;
                                                break;
                                            case 1:
                                                data1[i] = 0;
                                                break;
                                            case 2:
                                                data1[i] = 4;
                                                break;
                                            case 3:
                                                data1[i] = 5;
                                                break;
                                            case 4:
                                                data1[i] = 3;
                                                break;
                                            case 5:
                                                data1[i] = 2;
                                                break;
                                            case 6:
                                                data1[i] = 9;
                                                break;
                                            case 7:
                                                data1[i] = 6;
                                                break;
                                            case 8:
                                                data1[i] = 7;
                                                break;
                                            case 9:
                                                data1[i] = 8;
                                                break;
                                        }
                                    } else {
                                        // DOORS
                                        flag13 = (blocks[i] == 64);
                                        flag14 = ((blocks[i] == 71) | (blocks[i] == -63) | (blocks[i] == -62) | (blocks[i] == -61) | (blocks[i] == -60));
                                        if (flag13 | flag14 | (blocks[i] == -59)) {
                                            // Door values step down by one modulo 4 within 0..3
                                            // and within 4..7; 8 and above are unchanged.
                                            switch (data1[i]) {
                                                case 0:
                                                    data1[i] = 3;
                                                    break;
                                                case 1:
                                                    data1[i] = 0;
                                                    break;
                                                case 2:
                                                    data1[i] = 1;
                                                    break;
                                                case 3:
                                                    data1[i] = 2;
                                                    break;
                                                case 4:
                                                    data1[i] = 7;
                                                    break;
                                                case 5:
                                                    data1[i] = 4;
                                                    break;
                                                case 6:
                                                    data1[i] = 5;
                                                    break;
                                                case 7:
                                                    data1[i] = 6;
                                                    break;
                                            }
                                        } else {
                                            // 0x45 and 0x4d are ids 69 and 77 written in hex; -113
                                            // is grouped with them.
                                            flag15 = (blocks[i] == 0x45);
                                            flag16 = (blocks[i] == 0x4d);
                                            if (flag15 | flag16 | (blocks[i] == -113)) {
                                                //LEVERS AND BUTTONS
                                                switch (data1[i]) {
                                                    // The torch cycle applies to 1..4 and, shifted by 8,
                                                    // to 9..12; 0, 5..8 and 13..15 are kept.
                                                    case 1:
                                                        data1[i] = 4;
                                                        break;
                                                    case 2:
                                                        data1[i] = 3;
                                                        break;
                                                    case 3:
                                                        data1[i] = 1;
                                                        break;
                                                    case 4:
                                                        data1[i] = 2;
                                                        break;
                                                    case 9:
                                                        data1[i] = 12;
                                                        break;
                                                    case 10:
                                                        data1[i] = 11;
                                                        break;
                                                    case 11:
                                                        data1[i] = 9;
                                                        break;
                                                    case 12:
                                                        data1[i] = 10;
                                                        break;
                                                }
                                            } else if (((blocks[i] == 86) | (blocks[i] == 91))) {
                                                //carved pumpkins and jack'o'lanterns
                                                switch (data1[i]) {
                                                    // Facing steps down by one modulo 4; values 4 and
                                                    // above are left alone.
                                                    case 0:
                                                        data1[i] = 3;
                                                        break;
                                                    case 1:
                                                        data1[i] = 0;
                                                        break;
                                                    case 2:
                                                        data1[i] = 1;
                                                        break;
                                                    case 3:
                                                        data1[i] = 2;
                                                        break;
                                                }
                                            } else if (((blocks[i] == 93) | (blocks[i] == 94))) {
                                                //Redstone repeaters
                                                switch (data1[i]) {
                                                    // The low two bits step down by one modulo 4 while
                                                    // the bits worth 4 and 8 are kept; e.g. 9 becomes 8
                                                    // and 8 becomes 11.
                                                    case 0:
                                                        data1[i] = 3;
                                                        break;
                                                    case 1:
                                                        data1[i] = 0;
                                                        break;
                                                    case 2:
                                                        data1[i] = 1;
                                                        break;
                                                    case 3:
                                                        data1[i] = 2;
                                                        break;
                                                    case 4:
                                                        data1[i] = 7;
                                                        break;
                                                    case 5:
                                                        data1[i] = 4;
                                                        break;
                                                    case 6:
                                                        data1[i] = 5;
                                                        break;
                                                    case 7:
                                                        data1[i] = 6;
                                                        break;
                                                    case 8:
                                                        data1[i] = 11;
                                                        break;
                                                    case 9:
                                                        data1[i] = 8;
                                                        break;
                                                    case 10:
                                                        data1[i] = 9;
                                                        break;
                                                    case 11:
                                                        data1[i] = 10;
                                                        break;
                                                    case 12:
                                                        data1[i] = 15;
                                                        break;
                                                    case 13:
                                                        data1[i] = 12;
                                                        break;
                                                    case 14:
                                                        data1[i] = 13;
                                                        break;
                                                    case 15:
                                                        data1[i] = 14;
                                                        break;
                                                }
                                            } else if (((blocks[i] == 96) | (blocks[i] == -89))) { // TRAPDOOR
                                                // Values go 0 to 2, 2 to 1, 1 to 3 and 3 to 0, and
                                                // the same pattern repeats with offsets 4, 8 and 12.
                                                switch (data1[i]) {
                                                    case 0:
                                                        data1[i] = 2;
                                                        break;
                                                    case 1:
                                                        data1[i] = 3;
                                                        break;
                                                    case 2:
                                                        data1[i] = 1;
                                                        break;
                                                    case 3:
                                                        data1[i] = 0;
                                                        break;
                                                    case 4:
                                                        data1[i] = 6;
                                                        break;
                                                    case 5:
                                                        data1[i] = 7;
                                                        break;
                                                    case 6:
                                                        data1[i] = 5;
                                                        break;
                                                    case 7:
                                                        data1[i] = 4;
                                                        break;
                                                    case 8:
                                                        data1[i] = 10;
                                                        break;
                                                    case 9:
                                                        data1[i] = 11;
                                                        break;
                                                    case 10:
                                                        data1[i] = 9;
                                                        break;
                                                    case 11:
                                                        data1[i] = 8;
                                                        break;
                                                    case 12:
                                                        data1[i] = 14;
                                                        break;
                                                    case 13:
                                                        data1[i] = 15;
                                                        break;
                                                    case 14:
                                                        data1[i] = 13;
                                                        break;
                                                    case 15:
                                                        data1[i] = 12;
                                                        break;
                                                }
                                            } else {
                                                // FENCE GATES
                                                flag1 = (blocks[i] == 107);
                                                // flag1 and flag2 are reused for the fence-gate
                                                // test; their earlier values play no further part
                                                // here.
                                                flag2 = ((blocks[i] == -73) | (blocks[i] == -72) | (blocks[i] == -71) | (blocks[i] == -70) | (blocks[i] == -69));
                                                if (flag1 | flag2) {
                                                    // Fence-gate facing steps down by one modulo 4;
                                                    // values 4 and above are left as they are.
                                                    switch (data1[i]) {
                                                        case 0:
                                                            data1[i] = 3;
                                                            break;
                                                        case 1:
                                                            data1[i] = 0;
                                                            break;
                                                        case 2:
                                                            data1[i] = 1;
                                                            break;
                                                        case 3:
                                                            data1[i] = 2;
                                                            break;
                                                    }
                                                } else if ((blocks[i] == 106)) {

                                                    //vines
                                                    switch (data1[i]) {
                                                        // Each single-bit value moves one bit down (2 to 1,
                                                        // 4 to 2, 8 to 4), with 1 wrapping to 8. Values with
                                                        // several bits set match no case and stay unrotated.
                                                        case 1:
                                                            data1[i] = 8;
                                                            break;
                                                        case 2:
                                                            data1[i] = 1;
                                                            break;
                                                        case 4:
                                                            data1[i] = 2;
                                                            break;
                                                        case 8:
                                                            data1[i] = 4;
                                                            break;
                                                    }
                                                } else if ((blocks[i] == -125)) {
                                                    // TRIPWIRE HOOK
                                                    switch (data1[i]) {
                                                        // Steps down by one modulo 4 within every group of
                                                        // four from 0 to 15.
                                                        case 0:
                                                            data1[i] = 3;
                                                            break;
                                                        case 1:
                                                            data1[i] = 0;
                                                            break;
                                                        case 2:
                                                            data1[i] = 1;
                                                            break;
                                                        case 3:
                                                            data1[i] = 2;
                                                            break;
                                                        case 4:
                                                            data1[i] = 7;
                                                            break;
                                                        case 5:
                                                            data1[i] = 4;
                                                            break;
                                                        case 6:
                                                            data1[i] = 5;
                                                            break;
                                                        case 7:
                                                            data1[i] = 6;
                                                            break;
                                                        case 8:
                                                            data1[i] = 11;
                                                            break;
                                                        case 9:
                                                            data1[i] = 8;
                                                            break;
                                                        case 10:
                                                            data1[i] = 9;
                                                            break;
                                                        case 11:
                                                            data1[i] = 10;
                                                            break;
                                                        case 12:
                                                            data1[i] = 15;
                                                            break;
                                                        case 13:
                                                            data1[i] = 12;
                                                            break;
                                                        case 14:
                                                            data1[i] = 13;
                                                            break;
                                                        case 15:
                                                            data1[i] = 14;
                                                            break;
                                                    }
                                                } else if ((blocks[i] == -111)) {
                                                    // Anvil
                                                    switch (data1[i]) {
                                                        // Every value in 0..11 has its lowest bit flipped (0
                                                        // and 1, 2 and 3, and so on); the other branch
                                                        // applies the same flip.
                                                        case 0:
                                                            data1[i] = 1;
                                                            break;
                                                        case 1:
                                                            data1[i] = 0;
                                                            break;
                                                        case 2:
                                                            data1[i] = 3;
                                                            break;
                                                        case 3:
                                                            data1[i] = 2;
                                                            break;
                                                        case 4:
                                                            data1[i] = 5;
                                                            break;
                                                        case 5:
                                                            data1[i] = 4;
                                                            break;
                                                        case 6:
                                                            data1[i] = 7;
                                                            break;
                                                        case 7:
                                                            data1[i] = 6;
                                                            break;
                                                        case 8:
                                                            data1[i] = 9;
                                                            break;
                                                        case 9:
                                                            data1[i] = 8;
                                                            break;
                                                        case 10:
                                                            data1[i] = 11;
                                                            break;
                                                        case 11:
                                                            data1[i] = 10;
                                                            break;
                                                    }
                                                } else if (((blocks[i] == -106) | (blocks[i] == -107))) {
                                                    // Steps down by one modulo 4 within each group of
                                                    // four values from 0 to 15.
                                                    switch (data1[i]) {
                                                        case 0:
                                                            data1[i] = 3;
                                                            break;
                                                        case 1:
                                                            data1[i] = 0;
                                                            break;
                                                        case 2:
                                                            data1[i] = 1;
                                                            break;
                                                        case 3:
                                                            data1[i] = 2;
                                                            break;
                                                        case 4:
                                                            data1[i] = 7;
                                                            break;
                                                        case 5:
                                                            data1[i] = 4;
                                                            break;
                                                        case 6:
                                                            data1[i] = 5;
                                                            break;
                                                        case 7:
                                                            data1[i] = 6;
                                                            break;
                                                        case 8:
                                                            data1[i] = 11;
                                                            break;
                                                        case 9:
                                                            data1[i] = 8;
                                                            break;
                                                        case 10:
                                                            data1[i] = 9;
                                                            break;
                                                        case 11:
                                                            data1[i] = 10;
                                                            break;
                                                        case 12:
                                                            data1[i] = 15;
                                                            break;
                                                        case 13:
                                                            data1[i] = 12;
                                                            break;
                                                        case 14:
                                                            data1[i] = 13;
                                                            break;
                                                        case 15:
                                                            data1[i] = 14;
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            } else if (source == EnumFacing.UP) {
                // Rotate the other way about the vertical axis
                for (int i = 0; i < blocks.length; i++) {
                    // UP: same block groups as DOWN, in the same order, with each cycle
                    // turned the opposite way.
                    flag1 = (blocks[i] == 23);
                    flag2 = ((blocks[i] == 29) | (blocks[i] == 33) | (blocks[i] == 34));
                    if ((flag1 | flag2 | (blocks[i] == -98))) {
                        //Dispenser
                        switch (data1[i]) {
                            // Inverse dispenser cycle: 2 to 5, 5 to 3, 3 to 4, 4 to 2, repeated
                            // with 8 added on 10..13.
                            case 2:
                                data1[i] = 5;
                                break;
                            case 3:
                                data1[i] = 4;
                                break;
                            case 4:
                                data1[i] = 2;
                                break;
                            case 5:
                                data1[i] = 3;
                                break;
                            case 10:
                                data1[i] = 13;
                                break;
                            case 11:
                                data1[i] = 12;
                                break;
                            case 12:
                                data1[i] = 10;
                                break;
                            case 13:
                                data1[i] = 11;
                                break;
                        }
                    } else if ((blocks[i] == 26)) {
                        //bed
                        switch (data1[i]) {
                            // Bed facing steps up by one modulo 4, with bit 8 kept for 8..11.
                            case 0:
                                data1[i] = 1;
                                break;
                            case 1:
                                data1[i] = 2;
                                break;
                            case 2:
                                data1[i] = 3;
                                break;
                            case 3:
                                data1[i] = 0;
                                break;
                            case 8:
                                data1[i] = 9;
                                break;
                            case 9:
                                data1[i] = 10;
                                break;
                            case 10:
                                data1[i] = 11;
                                break;
                            case 11:
                                data1[i] = 8;
                                break;
                        }
                    } else {
                        flag3 = (blocks[i] == 27);
                        flag4 = (blocks[i] == 28);
                        if ((flag3 | flag4 | (blocks[i] == -99))) {
                            //powered rail
                            switch (data1[i]) {
                                // 0 and 1 swap, 8 and 9 swap, and slopes 2..5 and 10..13 follow
                                // the inverse cycle.
                                case 0:
                                    data1[i] = 1;
                                    break;
                                case 1:
                                    data1[i] = 0;
                                    break;
                                case 2:
                                    data1[i] = 5;
                                    break;
                                case 3:
                                    data1[i] = 4;
                                    break;
                                case 4:
                                    data1[i] = 2;
                                    break;
                                case 5:
                                    data1[i] = 3;
                                    break;
                                case 8:
                                    data1[i] = 9;
                                    break;
                                case 9:
                                    data1[i] = 8;
                                    break;
                                case 10:
                                    data1[i] = 13;
                                    break;
                                case 11:
                                    data1[i] = 12;
                                    break;
                                case 12:
                                    data1[i] = 10;
                                    break;
                                case 13:
                                    data1[i] = 11;
                                    break;
                            }
                        } else {
                            flag5 = (blocks[i] == 50);
                            flag6 = (blocks[i] == 75);
                            if ((flag5 | flag6 | (blocks[i] == 76))) {
                                //torch
                                switch (data1[i]) {
                                    // Torch values map 1 to 3, 3 to 2, 2 to 4 and 4 to 1, undoing
                                    // the DOWN step.
                                    case 1:
                                        data1[i] = 3;
                                        break;
                                    case 2:
                                        data1[i] = 4;
                                        break;
                                    case 3:
                                        data1[i] = 2;
                                        break;
                                    case 4:
                                        data1[i] = 1;
                                        break;
                                }
                            } else {
                                // STAIRS
                                flag7 = (blocks[i] == 53);
                                flag8 = ((blocks[i] == 67) | (blocks[i] == 108) | (blocks[i] == 109) | (blocks[i] == 114) | (blocks[i] == -128) | (blocks[i] == -122) | (blocks[i] == -121) | (blocks[i] == -120));
                                if ((flag8 | flag7 | (blocks[i] == -76))) {
                                    // Stair facing goes 0 to 2, 2 to 1, 1 to 3 and 3 to 0, undoing
                                    // the DOWN step; 4..7 likewise.
                                    switch (data1[i]) {
                                        case 0:
                                            data1[i] = 2;
                                            break;
                                        case 1:
                                            data1[i] = 3;
                                            break;
                                        case 2:
                                            data1[i] = 1;
                                            break;
                                        case 3:
                                            data1[i] = 0;
                                            break;
                                        case 4:
                                            data1[i] = 6;
                                            break;
                                        case 5:
                                            data1[i] = 7;
                                            break;
                                        case 6:
                                            data1[i] = 5;
                                            break;
                                        case 7:
                                            data1[i] = 4;
                                            break;
                                    }
                                } else {

                                    flag9 = blocks[i] == 54;
                                    flag10 = (blocks[i] == 65);
                                    flag11 = (blocks[i] == 61);
                                    flag12 = (blocks[i] == 62);
                                    if ((flag9 | flag10 | flag11 | flag12)) {
                                        //Furnace ,ladders
                                        switch (data1[i]) {
                                            // Chests, ladders and furnaces use the inverse
                                            // dispenser cycle.
                                            case 2:
                                                data1[i] = 5;
                                                break;
                                            case 3:
                                                data1[i] = 4;
                                                break;
                                            case 4:
                                                data1[i] = 2;
                                                break;
                                            case 5:
                                                data1[i] = 3;
                                                break;
                                        }
                                    } else if ((blocks[i] == 66)) {
                                        //Rails
                                        switch (data1[i]) {
                                            // 0 and 1 swap, slopes follow the inverse cycle, and
                                            // curves step up 6 to 7 to 8 to 9 to 6.
                                            case 0:
                                                data1[i] = 1;
                                                break;
                                            case 1:
                                                data1[i] = 0;
                                                break;
                                            case 2:
                                                data1[i] = 5;
                                                break;
                                            case 3:
                                                data1[i] = 4;
                                                break;
                                            case 4:
                                                data1[i] = 2;
                                                break;
                                            case 5:
                                                data1[i] = 3;
                                                break;
                                            case 6:
                                                data1[i] = 7;
                                                break;
                                            case 7:
                                                data1[i] = 8;
                                                break;
                                            case 8:
                                                data1[i] = 9;
                                                break;
                                            case 9:
                                                data1[i] = 6;
                                                break;
                                        }
                                    } else {
                                        // DOORS
                                        flag13 = (blocks[i] == 64);
                                        flag14 = ((blocks[i] == 71) | (blocks[i] == -63) | (blocks[i] == -62) | (blocks[i] == -61) | (blocks[i] == -60));
                                        if (flag13 | flag14 | (blocks[i] == -59)) {
                                            // Door values step up by one modulo 4 within 0..3 and
                                            // within 4..7.
                                            switch (data1[i]) {
                                                case 0:
                                                    data1[i] = 1;
                                                    break;
                                                case 1:
                                                    data1[i] = 2;
                                                    break;
                                                case 2:
                                                    data1[i] = 3;
                                                    break;
                                                case 3:
                                                    data1[i] = 0;
                                                    break;
                                                case 4:
                                                    data1[i] = 5;
                                                    break;
                                                case 5:
                                                    data1[i] = 6;
                                                    break;
                                                case 6:
                                                    data1[i] = 7;
                                                    break;
                                                case 7:
                                                    data1[i] = 4;
                                                    break;
                                            }
                                        } else {
                                            flag15 = (blocks[i] == 0x45);
                                            flag16 = (blocks[i] == 0x4d);
                                            if (flag15 | flag16 | (blocks[i] == -113)) {
                                                //LEVERS AND BUTTONS
                                                switch (data1[i]) {
                                                    // Inverse torch cycle on 1..4 and, shifted by 8, on
                                                    // 9..12.
                                                    case 1:
                                                        data1[i] = 3;
                                                        break;
                                                    case 2:
                                                        data1[i] = 4;
                                                        break;
                                                    case 3:
                                                        data1[i] = 2;
                                                        break;
                                                    case 4:
                                                        data1[i] = 1;
                                                        break;
                                                    case 9:
                                                        data1[i] = 11;
                                                        break;
                                                    case 10:
                                                        data1[i] = 12;
                                                        break;
                                                    case 11:
                                                        data1[i] = 10;
                                                        break;
                                                    case 12:
                                                        data1[i] = 9;
                                                        break;
                                                }
                                            } else if (((blocks[i] == 86) | (blocks[i] == 91))) {
                                                //carved pumpkins and jack'o'lanterns
                                                switch (data1[i]) {
                                                    // Facing steps up by one modulo 4.
                                                    case 0:
                                                        data1[i] = 1;
                                                        break;
                                                    case 1:
                                                        data1[i] = 2;
                                                        break;
                                                    case 2:
                                                        data1[i] = 3;
                                                        break;
                                                    case 3:
                                                        data1[i] = 0;
                                                        break;
                                                }
                                            } else if (((blocks[i] == 93) | (blocks[i] == 94))) {
                                                //Redstone repeaters
                                                switch (data1[i]) {
                                                    // The low two bits step up by one modulo 4 and the
                                                    // bits worth 4 and 8 are kept; e.g. 11 becomes 8.
                                                    case 0:
                                                        data1[i] = 1;
                                                        break;
                                                    case 1:
                                                        data1[i] = 2;
                                                        break;
                                                    case 2:
                                                        data1[i] = 3;
                                                        break;
                                                    case 3:
                                                        data1[i] = 0;
                                                        break;
                                                    case 4:
                                                        data1[i] = 5;
                                                        break;
                                                    case 5:
                                                        data1[i] = 6;
                                                        break;
                                                    case 6:
                                                        data1[i] = 7;
                                                        break;
                                                    case 7:
                                                        data1[i] = 4;
                                                        break;
                                                    case 8:
                                                        data1[i] = 9;
                                                        break;
                                                    case 9:
                                                        data1[i] = 10;
                                                        break;
                                                    case 10:
                                                        data1[i] = 11;
                                                        break;
                                                    case 11:
                                                        data1[i] = 8;
                                                        break;
                                                    case 12:
                                                        data1[i] = 13;
                                                        break;
                                                    case 13:
                                                        data1[i] = 14;
                                                        break;
                                                    case 14:
                                                        data1[i] = 15;
                                                        break;
                                                    case 15:
                                                        data1[i] = 12;
                                                        break;
                                                }
                                            } else if (((blocks[i] == 96) | (blocks[i] == -89))) { // TRAPDOOR
                                                // Values go 0 to 3, 3 to 1, 1 to 2 and 2 to 0,
                                                // undoing the DOWN step, and repeat with offsets 4,
                                                // 8 and 12.
                                                switch (data1[i]) {
                                                    case 0:
                                                        data1[i] = 3;
                                                        break;
                                                    case 1:
                                                        data1[i] = 2;
                                                        break;
                                                    case 2:
                                                        data1[i] = 0;
                                                        break;
                                                    case 3:
                                                        data1[i] = 1;
                                                        break;
                                                    case 4:
                                                        data1[i] = 7;
                                                        break;
                                                    case 5:
                                                        data1[i] = 6;
                                                        break;
                                                    case 6:
                                                        data1[i] = 4;
                                                        break;
                                                    case 7:
                                                        data1[i] = 5;
                                                        break;
                                                    case 8:
                                                        data1[i] = 11;
                                                        break;
                                                    case 9:
                                                        data1[i] = 10;
                                                        break;
                                                    case 10:
                                                        data1[i] = 8;
                                                        break;
                                                    case 11:
                                                        data1[i] = 9;
                                                        break;
                                                    case 12:
                                                        data1[i] = 15;
                                                        break;
                                                    case 13:
                                                        data1[i] = 14;
                                                        break;
                                                    case 14:
                                                        data1[i] = 12;
                                                        break;
                                                    case 15:
                                                        data1[i] = 13;
                                                        break;
                                                }
                                            } else {
                                                // FENCE GATES
                                                flag1 = (blocks[i] == 107);
                                                flag2 = ((blocks[i] == -73) | (blocks[i] == -72) | (blocks[i] == -71) | (blocks[i] == -70) | (blocks[i] == -69));
                                                if (flag1 | flag2) {
                                                    // Fence-gate facing steps up by one modulo 4.
                                                    switch (data1[i]) {
                                                        case 0:
                                                            data1[i] = 1;
                                                            break;
                                                        case 1:
                                                            data1[i] = 2;
                                                            break;
                                                        case 2:
                                                            data1[i] = 3;
                                                            break;
                                                        case 3:
                                                            data1[i] = 0;
                                                            break;
                                                    }
                                                } else if ((blocks[i] == 106)) {
                                                    //vines
                                                    switch (data1[i]) {
                                                        // Each single-bit value moves one bit up, with 8
                                                        // wrapping to 1; combined values stay unrotated.
                                                        case 1:
                                                            data1[i] = 2;
                                                            break;
                                                        case 2:
                                                            data1[i] = 4;
                                                            break;
                                                        case 4:
                                                            data1[i] = 8;
                                                            break;
                                                        case 8:
                                                            data1[i] = 1;
                                                            break;
                                                    }
                                                } else if ((blocks[i] == -125)) {
                                                    // TRIPWIRE HOOK
                                                    switch (data1[i]) {
                                                        // Steps up by one modulo 4 within every group of
                                                        // four from 0 to 15.
                                                        case 0:
                                                            data1[i] = 1;
                                                            break;
                                                        case 1:
                                                            data1[i] = 2;
                                                            break;
                                                        case 2:
                                                            data1[i] = 3;
                                                            break;
                                                        case 3:
                                                            data1[i] = 0;
                                                            break;
                                                        case 4:
                                                            data1[i] = 5;
                                                            break;
                                                        case 5:
                                                            data1[i] = 6;
                                                            break;
                                                        case 6:
                                                            data1[i] = 7;
                                                            break;
                                                        case 7:
                                                            data1[i] = 4;
                                                            break;
                                                        case 8:
                                                            data1[i] = 9;
                                                            break;
                                                        case 9:
                                                            data1[i] = 10;
                                                            break;
                                                        case 10:
                                                            data1[i] = 11;
                                                            break;
                                                        case 11:
                                                            data1[i] = 8;
                                                            break;
                                                        case 12:
                                                            data1[i] = 13;
                                                            break;
                                                        case 13:
                                                            data1[i] = 14;
                                                            break;
                                                        case 14:
                                                            data1[i] = 15;
                                                            break;
                                                        case 15:
                                                            data1[i] = 12;
                                                            break;
                                                    }
                                                } else if ((blocks[i] == -111)) {
                                                    // Anvil
                                                    switch (data1[i]) {
                                                        // Same lowest-bit flip as the DOWN branch.
                                                        case 0:
                                                            data1[i] = 1;
                                                            break;
                                                        case 1:
                                                            data1[i] = 0;
                                                            break;
                                                        case 2:
                                                            data1[i] = 3;
                                                            break;
                                                        case 3:
                                                            data1[i] = 2;
                                                            break;
                                                        case 4:
                                                            data1[i] = 5;
                                                            break;
                                                        case 5:
                                                            data1[i] = 4;
                                                            break;
                                                        case 6:
                                                            data1[i] = 7;
                                                            break;
                                                        case 7:
                                                            data1[i] = 6;
                                                            break;
                                                        case 8:
                                                            data1[i] = 9;
                                                            break;
                                                        case 9:
                                                            data1[i] = 8;
                                                            break;
                                                        case 10:
                                                            data1[i] = 11;
                                                            break;
                                                        case 11:
                                                            data1[i] = 10;
                                                            break;
                                                    }
                                                } else if (((blocks[i] == -106) | (blocks[i] == -107))) {
                                                    // Steps up by one modulo 4 within each group of four
                                                    // values.
                                                    switch (data1[i]) {
                                                        case 0:
                                                            data1[i] = 1;
                                                            break;
                                                        case 1:
                                                            data1[i] = 2;
                                                            break;
                                                        case 2:
                                                            data1[i] = 3;
                                                            break;
                                                        case 3:
                                                            data1[i] = 0;
                                                            break;
                                                        case 4:
                                                            data1[i] = 5;
                                                            break;
                                                        case 5:
                                                            data1[i] = 6;
                                                            break;
                                                        case 6:
                                                            data1[i] = 7;
                                                            break;
                                                        case 7:
                                                            data1[i] = 4;
                                                            break;
                                                        case 8:
                                                            data1[i] = 9;
                                                            break;
                                                        case 9:
                                                            data1[i] = 10;
                                                            break;
                                                        case 10:
                                                            data1[i] = 11;
                                                            break;
                                                        case 11:
                                                            data1[i] = 8;
                                                            break;
                                                        case 12:
                                                            data1[i] = 13;
                                                            break;
                                                        case 13:
                                                            data1[i] = 14;
                                                            break;
                                                        case 14:
                                                            data1[i] = 15;
                                                            break;
                                                        case 15:
                                                            data1[i] = 12;
                                                            break;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

            }


        }


    }


    /**
     * Maps an index of the unrotated schematic to its index in the rotated arrays. It splits pos
     * with the current width and length fields: x = pos % width, y = pos / (length * width), z =
     * the row within that layer. Example: width 4, length 3, pos 17 gives x = 1, y = 1, z = 1.
     * Each case then places the block at its new (x, y, z) in the rotated sizes from
     * rotateDimensions; NONE returns 0.
     */
    private int rotatePos(int pos, EnumFacing axis, Vec3i dimensions) {
        int index = 0;
        int x, y, z;
        x = pos % width;
        y = pos / (length * width);
        z = (pos - x) / width - length * y;
        switch (axis) {
            case DOWN:
                // DOWN keeps y, uses z as the new x and Z - 1 - x as the new z. Example: width 4,
                // length 3 rotate to X = 3, Z = 4, and the block at (1, 1, 1) lands at (4 * 1 + 4
                // - 1 - 1) * 3 + 1 = 19, i.e. new x 1, new z 2.
                index = ((dimensions.getZ() * y + dimensions.getZ() - 1 - x) * dimensions.getX() + z);
                break;
            case UP:
                // UP keeps y, uses x as the new z and X - 1 - z as the new x, turning the other
                // way around the vertical axis.
                index = ((dimensions.getZ() * y + x) * dimensions.getX() + dimensions.getX() - 1 - z);
                break;
            case NORTH:
                // NORTH uses x as the new y, keeps z, and uses X - 1 - y as the new x.
                index = ((dimensions.getZ() * x + z) * dimensions.getX() + dimensions.getX() - 1 - y);
                break;
            case SOUTH:
                // SOUTH uses Y - 1 - x as the new y, keeps z, and uses y as the new x.
                index = (((dimensions.getY() - 1 - x) * dimensions.getZ() + z) * dimensions.getX() + y);
                break;
            case WEST:
                // WEST uses Y - 1 - z as the new y and y as the new z, keeping x.
                index = ((((dimensions.getY() - 1 - z) * dimensions.getZ() + y) * dimensions.getX() + x));
                break;
            case EAST:
                // EAST uses z as the new y and Z - 1 - y as the new z, keeping x.
                index = ((dimensions.getZ() * z + dimensions.getZ() - 1 - y) * dimensions.getX() + x);
                break;
        }
        return index;
    }

    /**
     * Returns the schematic size after rotation as (x, y, z): DOWN and UP swap width and length,
     * WEST and EAST swap height and length, NORTH and SOUTH swap width and height. NONE matches no
     * case and yields (0, 0, 0). The parameters hide the fields of the same names, so the fields
     * are not read here.
     */
    private Vec3i rotateDimensions(EnumFacing axis, int width, int height, int length) {
        Vec3i dims = new Vec3i();
        switch (axis) {
            case DOWN:
                dims = new Vec3i(length, height, width);
                break;
            case UP:
                dims = new Vec3i(length, height, width);
                break;
            case WEST:
                dims = new Vec3i(width, length, height);
                break;
            case EAST:
                dims = new Vec3i(width, length, height);
                break;
            case NORTH:
                dims = new Vec3i(height, width, length);
                break;
            case SOUTH:
                dims = new Vec3i(height, width, length);
                break;
        }
        return dims;
    }

    /**
     * Places a schematic read from a filesystem path at block position pc. It follows build_house:
     * same chunk and height setup, slicing and lightner calls, but without the plan-name y
     * adjustment and without setting or resetting kostil_filename, which keeps whatever value it
     * had. A null pc only logs builder/Not found. check_chunks must have run first, for
     * newversion, isworldf and the template chunk.
     */
    public void build_house1(String filename, Point_Coords pc) {
        if (pc != null) {
            // Chunk index of the block, with negative coordinates moved one chunk down because
            // Java division truncates toward zero. Example: pc.xx = 37 gives 2; pc.xx = -5 gives 0
            // - 1 = -1.
            coords.xx = pc.xx >= 0 ? (pc.xx / 16) : ((pc.xx / 16) - 1);
            coords.yy = pc.yy >= 0 ? (pc.yy / 16) : ((pc.yy / 16) - 1);
            coords.zz = pc.zz >= 0 ? (pc.zz / 16) : ((pc.zz / 16) - 1);

            // The first schematic row of the older layout; gen_chunk also clears synthesised
            // terrain above it.
            start_height = pc.yy;

            // Ground height for synthesised chunks. The estimators open and close the database
            // themselves, before the build opens it again below.
            if (isworldf) {
                av_height = 3;
            } else {
                if (newversion) {
                    av_height = new_check_heigth(coords.xx, coords.zz);
                } else {
                    av_height = check_heigth(coords.xx, coords.zz);
                }
            }
            try (InputStream sd = new FileInputStream(filename)) {
                // The schematic is read with the jnbt reader, not the spout one used for world
                // records. A missing Blocks, Data, Width, Height or Length tag makes getValue
                // throw; the catch logs it, sets the error flag and nothing is built.
                org.jnbt.NBTInputStream nbt = new org.jnbt.NBTInputStream(sd);
                org.jnbt.CompoundTag schematicTag = (org.jnbt.CompoundTag) nbt.readTag();
                Map<String, org.jnbt.Tag> tagCollection = schematicTag.getValue();
                blocks = (byte[]) getChildTag(tagCollection, "Blocks", ByteArrayTag.class).getValue();
                data1 = (byte[]) getChildTag(tagCollection, "Data", ByteArrayTag.class).getValue();
                width = (Short) getChildTag(tagCollection, "Width", org.jnbt.ShortTag.class).getValue();
                height = (Short) getChildTag(tagCollection, "Height", org.jnbt.ShortTag.class).getValue();
                length = (Short) getChildTag(tagCollection, "Length", org.jnbt.ShortTag.class).getValue();
                nbt.close();
                sd.close();
                // Rotation comes before any size-derived value, so the chunk counts and slices
                // below use the rotated sizes.
                rotateS(rotation_state, width, height, length);
            } catch (Exception e) {
                logger(2, 2, e);
                player_in_mcpe_ex = true;
                return;
            }


            // Chunks spanned on each axis, rounded up: width 20 gives 1 + 1 = 2, width 32 gives 2.
            x_chunk = width / 16 + ((width % 16) != 0 ? 1 : 0);
            z_chunk = length / 16 + ((length % 16) != 0 ? 1 : 0);
            y_chunk = height / 16 + ((height % 16) != 0 ? 1 : 0);

            // Recomputed here for slicing; the lightners derive the same offsets again from pc.
            x_start = pc.xx >= 0 ? Math.abs(pc.xx % 16) : (16 - Math.abs(pc.xx % 16));
            z_start = pc.zz >= 0 ? Math.abs(pc.zz % 16) : (16 - Math.abs(pc.zz % 16));
            y_start = pc.yy >= 0 ? Math.abs(pc.yy % 16) : (16 - Math.abs(pc.yy % 16));


            System.out.println("Coords, X: " + pc.xx + " Y: " + pc.zz);
            System.out.println("Logger, X: " + x_chunk);
            System.out.println("Logger, Z: " + z_chunk);
            try {
                // From here on the lightners and getData2D use this handle through the static
                // field, until it is closed after the last slice.
                db = new DB(new File(map_path));
                if (newmcpe) {
                    db.open();
                } else {
                    db.open_old();
                }

                int t1, t11, chunkCount;


                chunkCount = 1;
                // Slices the width into chunk-aligned pieces. The first runs from x_start to the
                // chunk edge, capped at width; every later one is 16 wide except a shorter last
                // one; x_done holds where each piece starts in the schematic. Example: x_start =
                // 11, width 40 gives x_dim {5, 16, 16, 3} and x_done {0, 5, 21, 37}.
                int[] x_dim = new int[x_chunk + 1];
                int[] x_dims, x_done1;
                x_dim[0] = 16 - x_start;
                if (x_dim[0] > width) {
                    x_dim[0] = width;
                }
                t11 = x_dim[0];

                int[] x_done = new int[x_chunk + 2];
                x_done[0] = 0;
                // The loop ends exactly when the pieces add up to width; the last piece is the
                // remainder, so t11 never passes it.
                while (t11 != width) {
                    x_dim[chunkCount] = (t11 + 16) < width ? 16 : (width - t11);
                    x_done[chunkCount] = t11;
                    t11 += x_dim[chunkCount];
                    chunkCount++;
                }
                // Copies into arrays of the exact piece count, because the lightners treat length
                // - 1 as the last slice.
                x_dims = new int[chunkCount];
                x_done1 = new int[chunkCount];
                for (t1 = 0; t1 < chunkCount; t1++) {
                    x_dims[t1] = x_dim[t1];
                    x_done1[t1] = x_done[t1];
                }
                chunkCount = 1;
                // Same slicing along z, from z_start and length.
                int[] z_dim = new int[z_chunk + 1];
                int[] z_dims, z_done1;
                int[] z_done = new int[z_chunk + 2];

                z_done[0] = 0;
                z_dim[0] = 16 - z_start;
                if (z_dim[0] > length) {
                    z_dim[0] = length;
                }
                t11 = z_dim[0];
                while (t11 != length) {
                    z_dim[chunkCount] = (t11 + 16) < length ? 16 : (length - t11);
                    z_done[chunkCount] = t11;
                    t11 += z_dim[chunkCount];
                    chunkCount++;

                }
                z_dims = new int[chunkCount];
                z_done1 = new int[chunkCount];
                for (t1 = 0; t1 < chunkCount; t1++) {
                    z_dims[t1] = z_dim[t1];
                    z_done1[t1] = z_done[t1];
                }
                // The newer layout also slices height into sub-chunks from y_start; the older one
                // writes whole columns and needs no y slices.
                if (newversion) {
                    chunkCount = 1;
                    int[] y_dim = new int[y_chunk + 1];
                    int[] y_dims, y_done1;
                    int[] y_done = new int[y_chunk + 2];

                    y_done[0] = 0;
                    y_dim[0] = 16 - y_start;
                    if (y_dim[0] > height) {
                        y_dim[0] = height;
                    }
                    t11 = y_dim[0];
                    while (t11 != height) {
                        y_dim[chunkCount] = (t11 + 16) < height ? 16 : (height - t11);
                        y_done[chunkCount] = t11;
                        t11 += y_dim[chunkCount];
                        chunkCount++;

                    }
                    y_dims = new int[chunkCount];
                    y_done1 = new int[chunkCount];
                    for (t1 = 0; t1 < chunkCount; t1++) {
                        y_dims[t1] = y_dim[t1];
                        y_done1[t1] = y_done[t1];
                    }
                    // Slices are written bottom layer first, then by x and z, so slice 0 in y also
                    // generates the missing sub-chunks below before anything stands on them.
                    for (int ii = 0; ii < y_dims.length; ii++) {
                        for (int jj = 0; jj < x_dims.length; jj++) {
                            for (int kk = 0; kk < z_dims.length; kk++) {
                                new_mongolian_chunk_lightner(width, length, height, x_dims, y_dims, z_dims,
                                        x_done1, y_done1, z_done1, jj, ii, kk, pc);
                            }
                        }
                    }
                    // After all sub-chunks are stored, every touched column gets its type-45
                    // record rebuilt from the new blocks.
                    for (int ii = 0; ii < x_dims.length; ii++) {
                        for (int jj = 0; jj < z_dims.length; jj++) {
                            getData2D(ii, jj);
                        }
                    }
                } else {
                    // Older layout: one column-lightner call per x,z slice covers all heights.
                    for (int ii = 0; ii < x_dims.length; ii++) {
                        for (int jj = 0; jj < z_dims.length; jj++) {
                            mongolian_chunk_lightner(width, length, height, x_dims, z_dims, x_done1,
                                    z_done1, ii, jj, pc);
                        }
                    }
                }
                // Success clears the error flag and closes the database; an exception logs
                // builder/Exception and sets the flag.
                player_in_mcpe_ex = false;
                db.close();
                logger(2, 0, null);
            } catch (Exception e) {
                logger(2, 2, e);
                player_in_mcpe_ex = true;
                db.close();
            }
        } else {

            // No placement point: logged as builder/Not found and nothing is written.
            logger(2, 1, null);
        }

    }

    /**
     * Places a schematic bundled in the app's assets at block position pc. The file name is kept
     * in kostil_filename for the lightners and reset to a single space at the end. Names
     * containing one of the listed plan names first raise pc.yy by one, changing the caller's
     * object too. The rest matches build_house1: chunk coordinates, ground height, load and
     * rotate, slicing, per-slice lightner calls and, in the newer layout, getData2D per column.
     */
    public void build_house(String filename, Point_Coords pc) {
        kostil_filename = filename;
        // The plan-name test runs before the null test, so pc must not be null when the name
        // matches.
        if (kostil_filename.contains("plan_4_6.schematic") | kostil_filename.contains("plan_4_7.schematic") | kostil_filename.contains("plan_4_8.schematic") | kostil_filename.contains("plan_4_9.schematic") | kostil_filename.contains("plan_4_10.schematic") | kostil_filename.contains("plan_4_12.schematic")) {
            ++pc.yy;
        }
        if (pc != null) {
            coords.xx = pc.xx >= 0 ? (pc.xx / 16) : ((pc.xx / 16) - 1);
            coords.zz = pc.zz >= 0 ? (pc.zz / 16) : ((pc.zz / 16) - 1);
            coords.yy = pc.yy >= 0 ? (pc.yy / 16) : ((pc.yy / 16) - 1);

            start_height = pc.yy;

            if (isworldf) {
                av_height = 3;
            } else {
                if (newversion) {
                    av_height = new_check_heigth(coords.xx, coords.zz);
                } else {
                    av_height = check_heigth(coords.xx, coords.zz);
                }
            }
            AssetManager assetManager = myContext.getAssets();
            // Opened through AssetManager, so filename is an asset path, not a filesystem
            // path.
            try (InputStream ims = assetManager.open(filename)) {
                org.jnbt.NBTInputStream nbt = new org.jnbt.NBTInputStream(ims);
                org.jnbt.CompoundTag schematicTag = (org.jnbt.CompoundTag) nbt.readTag();
                Map<String, org.jnbt.Tag> tagCollection = schematicTag.getValue();
                blocks = (byte[]) getChildTag(tagCollection, "Blocks", ByteArrayTag.class).getValue();
                data1 = (byte[]) getChildTag(tagCollection, "Data", ByteArrayTag.class).getValue();
                width = (Short) getChildTag(tagCollection, "Width", org.jnbt.ShortTag.class).getValue();
                height = (Short) getChildTag(tagCollection, "Height", org.jnbt.ShortTag.class).getValue();
                length = (Short) getChildTag(tagCollection, "Length", org.jnbt.ShortTag.class).getValue();
                nbt.close();
                ims.close();
                rotateS(rotation_state, width, height, length);
            } catch (Exception e) {
                logger(2, 2, e);
                player_in_mcpe_ex = true;
                return;
            }


            x_chunk = width / 16 + ((width % 16) != 0 ? 1 : 0);
            z_chunk = length / 16 + ((length % 16) != 0 ? 1 : 0);
            y_chunk = height / 16 + ((height % 16) != 0 ? 1 : 0);

            x_start = pc.xx >= 0 ? Math.abs(pc.xx % 16) : (16 - Math.abs(pc.xx % 16));
            z_start = pc.zz >= 0 ? Math.abs(pc.zz % 16) : (16 - Math.abs(pc.zz % 16));
            y_start = pc.yy >= 0 ? Math.abs(pc.yy % 16) : (16 - Math.abs(pc.yy % 16));


            System.out.println("Coords, X: " + pc.xx + " Y: " + pc.zz);
            System.out.println("Logger, X: " + x_chunk);
            System.out.println("Logger, Z: " + z_chunk);
            try {
                db = new DB(new File(map_path));
                if (newmcpe) {
                    db.open();
                } else {
                    db.open_old();
                }


                int t1, t11, chunkCount;


                // Slicing identical to build_house1: first piece up to the chunk edge, then
                // 16-wide pieces and a remainder.
                chunkCount = 1;
                int[] x_dim = new int[x_chunk + 1];
                int[] x_dims, x_done1;
                x_dim[0] = 16 - x_start;
                if (x_dim[0] > width) {
                    x_dim[0] = width;
                }
                t11 = x_dim[0];

                int[] x_done = new int[x_chunk + 2];
                x_done[0] = 0;
                while (t11 != width) {
                    x_dim[chunkCount] = (t11 + 16) < width ? 16 : (width - t11);
                    x_done[chunkCount] = t11;
                    t11 += x_dim[chunkCount];
                    chunkCount++;
                }
                x_dims = new int[chunkCount];
                x_done1 = new int[chunkCount];
                for (t1 = 0; t1 < chunkCount; t1++) {
                    x_dims[t1] = x_dim[t1];
                    x_done1[t1] = x_done[t1];
                }
                chunkCount = 1;
                int[] z_dim = new int[z_chunk + 1];
                int[] z_dims, z_done1;
                int[] z_done = new int[z_chunk + 2];

                z_done[0] = 0;
                z_dim[0] = 16 - z_start;
                if (z_dim[0] > length) {
                    z_dim[0] = length;
                }
                t11 = z_dim[0];
                while (t11 != length) {
                    z_dim[chunkCount] = (t11 + 16) < length ? 16 : (length - t11);
                    z_done[chunkCount] = t11;
                    t11 += z_dim[chunkCount];
                    chunkCount++;

                }
                z_dims = new int[chunkCount];
                z_done1 = new int[chunkCount];
                for (t1 = 0; t1 < chunkCount; t1++) {
                    z_dims[t1] = z_dim[t1];
                    z_done1[t1] = z_done[t1];
                }
                if (newversion) {
                    chunkCount = 1;
                    int[] y_dim = new int[y_chunk + 1];
                    int[] y_dims, y_done1;
                    int[] y_done = new int[y_chunk + 2];

                    y_done[0] = 0;
                    y_dim[0] = 16 - y_start;
                    if (y_dim[0] > height) {
                        y_dim[0] = height;
                    }
                    t11 = y_dim[0];
                    while (t11 != height) {
                        y_dim[chunkCount] = (t11 + 16) < height ? 16 : (height - t11);
                        y_done[chunkCount] = t11;
                        t11 += y_dim[chunkCount];
                        chunkCount++;

                    }
                    y_dims = new int[chunkCount];
                    y_done1 = new int[chunkCount];
                    for (t1 = 0; t1 < chunkCount; t1++) {
                        y_dims[t1] = y_dim[t1];
                        y_done1[t1] = y_done[t1];
                    }
                    for (int ii = 0; ii < y_dims.length; ii++) {
                        for (int jj = 0; jj < x_dims.length; jj++) {
                            for (int kk = 0; kk < z_dims.length; kk++) {
                                new_mongolian_chunk_lightner(width, length, height, x_dims, y_dims, z_dims,
                                        x_done1, y_done1, z_done1, jj, ii, kk, pc);
                            }
                        }
                    }
                    for (int ii = 0; ii < x_dims.length; ii++) {
                        for (int jj = 0; jj < z_dims.length; jj++) {
                            getData2D(ii, jj);
                        }
                    }
                } else {
                    for (int ii = 0; ii < x_dims.length; ii++) {
                        for (int jj = 0; jj < z_dims.length; jj++) {
                            mongolian_chunk_lightner(width, length, height, x_dims, z_dims, x_done1,
                                    z_done1, ii, jj, pc);
                        }
                    }
                }
                player_in_mcpe_ex = false;
                db.close();
                logger(2, 0, null);
            } catch (Exception e) {
                logger(2, 2, e);
                player_in_mcpe_ex = true;
                db.close();
            }
        } else {

            logger(2, 1, null);
        }
        // Reset on every path, failed builds included, so a later build_house1 run finds no plan
        // name in it.
        kostil_filename = " ";
    }

    /**
     * Rebuilds the record of type 45 for column (coords.xx + x, coords.zz + z) in the newer
     * layout. Bytes 0..511 hold 256 two-byte entries, one per x,z position; the first byte of each
     * gets the absolute y of the highest non-zero block over sub-chunks 0..15 and the second stays
     * 0. Bytes 512..767 are copied from the template extraData. The shared db must be open, so it only
     * runs inside a build method.
     */
    void getData2D(int x, int z) {
        byte[] data2D = new byte[768];

        try {
            for (int y3 = 0; y3 < 16; y3++) {
                byte[] chunkData = db.get(compileNewKey(coords.xx + x, coords.zz + z, NEW_BLOCK_DATA, (byte) y3));

                if (chunkData != null) {

                    for (int x4 = 0; x4 < 16; x4++) {
                        for (int z4 = 0; z4 < 16; z4++) {
                            for (int y4 = y3 * 16; y4 < (y3 * 16 + 16); y4++) {
                                // Example: x4 = 5, z4 = 1 with a top block at y4 = 70 writes 70
                                // into data2D[(16 + 5) * 2] = data2D[42]; heights above 127 are stored
                                // as negative bytes with the same low 8 bits.
                                int pos = x4 * 256 + (y4 - y3 * 16) + z4 * 16 + 1;
                                if (chunkData[pos] != 0) {
                                    data2D[(z4 * 16 + x4) * 2] = (byte) (y4);
                                }
                            }
                        }
                    }
                }
            }
            // extraData must be at least 768 bytes long, or the copy throws and the record is not
            // written.
            for (int t = 512; t < data2D.length; t++) {
                data2D[t] = extraData[t];
            }
            logger(1, 0, null);

            // Stored under the 9-byte column key, not a sub-chunk key.
            db.put(compileKey(coords.xx + x, coords.zz + z, (byte) 45), data2D);

        } catch (Exception e) {

            logger(1, 2, e);
        }
    }

    /**
     * Returns a 112 x 112 top-down image (12544 bytes, index z * 112 + x) of the 7 x 7 chunks
     * centred on the player's chunk; each pixel holds the id of the highest non-zero block in that
     * column. Chunks missing from the database are synthesised with gen_new_chunk or gen_chunk
     * using the current av_height, so they show generated ground instead of holes. On error the
     * pixels filled so far are returned and the failure is logged as minimap/Exception.
     */
    public byte[] minimap() {
        int cx, cz, x, z, y, x4, y4, z4, pos;
        byte[] b = new byte[12544];
        byte[] chunkData;
        if (newversion) {
            // The player's chunk, with negative coordinates moved down as in the build methods.
            // Example: player x = -20 gives -1 - 1 = -2, so chunks -5..1 are drawn.
            if (player_coords.xx >= 0) {
                cx = (player_coords.xx / 16);
            } else {
                cx = (player_coords.xx / 16) - 1;
            }
            if (player_coords.zz >= 0) {
                cz = (player_coords.zz / 16);
            } else {
                cz = (player_coords.zz / 16) - 1;
            }
            try {
                db = new DB(new File(map_path));
                if (newmcpe) {
                    db.open();
                } else {
                    db.open_old();
                }
                for (x = 0; x < 7; x++) {
                    for (z = 0; z < 7; z++) {

                        // Only sub-chunks 0..7 are read, so blocks above y 127 never reach the
                        // image.
                        for (y = 0; y < 8; y++) {
                            chunkData = db.get(compileNewKey(cx - 3 + x, cz - 3 + z, NEW_BLOCK_DATA, (byte) y));
                            if (chunkData == null) {
                                chunkData = gen_new_chunk(y);
                            }
                            for (x4 = x * 16; x4 < (x * 16 + 16); x4++) {
                                for (z4 = z * 16; z4 < (z * 16 + 16); z4++) {
                                    for (y4 = y * 16; y4 < (y * 16 + 16); y4++) {
                                        // Sub-chunk index of the local block; a higher non-zero
                                        // block overwrites the pixel, and higher sub-chunks are
                                        // read after lower ones.
                                        pos = (x4 - x * 16) * 256 + (y4 - y * 16) + (z4 - z * 16) * 16 + 1;
                                        if (chunkData[pos] != 0) {
                                            b[z4 * 112 + x4] = chunkData[pos];
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                logger(1, 0, null);
                db.close();
            } catch (Exception e) {
                logger(1, 2, e);
                db.close();
            }
        } else {
            if (player_coords.xx >= 0) {
                cx = (player_coords.xx / 16);
            } else {
                cx = (player_coords.xx / 16) - 1;
            }
            if (player_coords.zz >= 0) {
                cz = (player_coords.zz / 16);
            } else {
                cz = (player_coords.zz / 16) - 1;
            }
            try {
                db = new DB(new File(map_path));
                if (newmcpe) {
                    db.open();
                } else {
                    db.open_old();
                }
                for (x = 0; x < 7; x++) {
                    for (z = 0; z < 7; z++) {

                        // The literal record-type byte here equals BLOCK_DATA.
                        chunkData = db.get(compileKey(cx - 3 + x, cz - 3 + z, BLOCK_DATA));
                        if (chunkData == null) {
                            chunkData = gen_chunk();
                        }
                        for (x4 = x * 16; x4 < (x * 16 + 16); x4++) {
                            for (z4 = z * 16; z4 < (z * 16 + 16); z4++) {
                                for (y4 = 0; y4 < 128; y4++) {
                                    // Shifts bind more loosely than subtraction, so the index is
                                    // (x4 - x * 16) * 2048 + (z4 - z * 16) * 128 + y4, the
                                    // column-record layout.
                                    if (chunkData[x4 - x * 16 << 11 | z4 - z * 16 << 7 | y4] != 0) {
                                        b[z4 * 112 + x4] = chunkData[x4 - x * 16 << 11 | z4 - z * 16 << 7 | y4];
                                    }
                                }
                            }
                        }
                    }
                }
                logger(1, 0, null);
                db.close();
            } catch (Exception e) {
                logger(1, 2, e);
                db.close();
            }
        }
        return b;
    }

    /**
     * Plain map lookup by tag name; a missing name returns null, so the caller's getValue throws a
     * NullPointerException, which the surrounding catch handles.
     */
    private static org.jnbt.Tag getChildTag(Map<String, org.jnbt.Tag> items, String key, Class<? extends org.jnbt.Tag> expected) {
        org.jnbt.Tag tag = items.get(key);
        return tag;
    }

    /**
     * Reads only Width, Height and Length of a schematic file and returns them as {width, height,
     * length}, or {0, 0, 0} on any failure. As a side effect it overwrites the width, height and
     * length fields with the values read.
     */
    public int[] get_size(String filename) {
        int[] out = new int[3];
        try {
            InputStream sd = new FileInputStream(filename);
            org.jnbt.NBTInputStream nbt = new org.jnbt.NBTInputStream(sd);
            org.jnbt.CompoundTag schematicTag = (org.jnbt.CompoundTag) nbt.readTag();
            Map<String, org.jnbt.Tag> tagCollection = schematicTag.getValue();
            width = (Short) getChildTag(tagCollection, "Width", org.jnbt.ShortTag.class).getValue();
            height = (Short) getChildTag(tagCollection, "Height", org.jnbt.ShortTag.class).getValue();
            length = (Short) getChildTag(tagCollection, "Length", org.jnbt.ShortTag.class).getValue();
            nbt.close();
            sd.close();
            out[0] = width;
            out[1] = height;
            out[2] = length;
        } catch (Exception e) {
            out[0] = 0;
            out[1] = 0;
            out[2] = 0;
        }
        return out;
    }
}

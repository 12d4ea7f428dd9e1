/*
 * Pastes a schematic into an Android LevelDB world database, writing blocks in one of three chunk
 * encodings: a full-height legacy column, a raw sub-chunk, or a palette-based sub-chunk.
 * check_chunks must run first. It sets the format flags from the world version code, reads the
 * local player's position and dimension, and scans keys for the first block-data entry, which sets
 * newversion and caches firstChunkData, typeData and extraData. build_house then loads and rotates
 * the schematic and splits its extent into per-chunk spans. It calls writeChunk,
 * writeChunkPaletted or writeChunkLegacy for each chunk or sub-chunk, then updates per-column
 * records. build_house, check_chunks, minimap and the two height samplers each open the shared
 * static db handle and close it before returning; the helpers they call use that open handle.
 */
package com.miveno.mcredstone.builder;

import android.content.Context;

import com.litl.leveldb.DB;
import com.litl.leveldb.Iterator;
import com.miveno.mcredstone.builder.classes.Coordinates;
import com.miveno.mcredstone.builder.classes.EnumFacing;
import com.miveno.mcredstone.builder.classes.KeyCompile;
import com.miveno.mcredstone.builder.classes.PaletteEntry;
import com.miveno.mcredstone.builder.classes.PalettedChunkData;
import com.miveno.mcredstone.builder.classes.Player;
import com.miveno.mcredstone.builder.classes.Schematic;
import com.miveno.mcredstone.builder.classes.Vector3f;
import com.miveno.mcredstone.builder.helpers.EntitiesUtils;
import com.miveno.mcredstone.builder.helpers.MapVersionHelper;
import com.miveno.mcredstone.builder.helpers.PalettedFormatHelper;
import com.miveno.mcredstone.builder.helpers.SchematicRotationHelper;
import com.miveno.mcredstone.builder.helpers.WorldUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jnbt.ByteArrayTag;
import org.jnbt.ListTag;
import org.jnbt.NBTInputStream;
import org.jnbt.ShortTag;
import org.jnbt.Tag;
import org.spout.nbt.FloatTag;
import org.spout.nbt.IntTag;

/**
 * Instances are stateful and not reentrant: coords, schematic, x_start, y_start, z_start,
 * av_height and kostil_filename are overwritten by each call, so one Builder pastes one schematic
 * at a time.
 */
public class Builder {


    /**
     * DB key for sub-chunk block data
     */
    private static final byte NEW_BLOCK_DATA = 0x2f;
    /**
     * DB key for legacy block data
     */
    private static final byte BLOCK_DATA = 0x30;
    /**
     * Key length in bytes for sub-chunk keys
     */
    private static final int NEW_KEY_SIZE = 10;
    /**
     * DB key for tile entities
     */
    private static final byte TILE_DATA = 0x31;
    /**
     * DB key for type data
     */
    private static final byte TYPE_DATA = 0x76;
    /**
     * DB key for entity data
     */
    private static final byte ENTITY_DATA = 0x32;
    /**
     * Key length in bytes
     */
    private static final int KEY_SIZE = 9;
    /**
     * Static, so every Builder shares it; each entry point assigns a fresh DB here and closes it,
     * and writeChunk, getData2D, setChunkVersion and the other helpers use whatever handle is
     * current, so they only work while build_house holds it open.
     */
    private static DB db;
    /**
     * Set true when check_chunks or build_house catches an exception during database work, and
     * false after check_chunks or build_house finishes its database work without one.
     */
    public boolean player_in_mcpe_ex;
    /**
     * Set by check_chunks from the player's DimensionId tag: true for any nonzero value, false for
     * zero.
     */
    public boolean player_in_nether_ex;
    /**
     * Block position filled by check_chunks from the player's Pos tag; minimap centres its 7x7
     * chunk window on the chunk containing it.
     */
    public Coordinates player_coords = new Coordinates();
    /**
     * Invisible blocks that should be removed
     */
    int[] dis_blocks = {
            36, 84, 130,
            -126, 137, -119,
            166, -90, 168,
            -88, 169, -87,
            176, -80, 177,
            -79};
    /**
     * Y coordinate where pasting starts
     */
    int start_height;
    /**
     * Average terrain height around the target chunk
     */
    int av_height;
    /**
     * True when the world version code exceeds 871000000; chooses DB.open over DB.open_old
     * everywhere the database is opened.
     */
    boolean newmcpe = false;
    String versionName = "";
    /**
     * Version code stored by check_chunks from getWorldVersion; stays -1 until check_chunks runs.
     */
    int versionCode = -1;
    /**
     * Set by check_chunks from WorldUtils.checkWorld; when true, build_house skips height sampling
     * and uses 3 for av_height.
     */
    boolean isworldf = false;
    /**
     * Set by the key scan in check_chunks: true when the first block-data key it meets is a
     * 10-byte sub-chunk key, false for a 9-byte legacy key; build_house and minimap pick their
     * sub-chunk or legacy path from it.
     */
    public boolean newversion = false;
    /**
     * Boxed scratch value the writers use to turn an int into a byte with byteValue(); getData2D
     * and minimap declare a local test that hides this field.
     */
    Integer test = 0;
    /**
     * Rotates the loaded schematic by rotation_state before any span arithmetic.
     */
    SchematicRotationHelper schematicRotationHelper = new SchematicRotationHelper();
    /**
     * Supplies filler chunks for positions missing from the database and the world check used by
     * check_chunks.
     */
    WorldUtils worldUtils = new WorldUtils();
    /**
     * Builds tile-entity compounds for pasted blocks and writes them into the database.
     */
    EntitiesUtils entitiesUtils = new EntitiesUtils();
    /**
     * Loaded schematic; blocksId and blocksData are flat arrays indexed (y * length + z) * width +
     * x, and the legacy and raw sub-chunk writers rewrite their entries in place while converting
     * ids.
     */
    Schematic schematic = new Schematic();
    /**
     * True when the version code exceeds 871021300; together with newversion it makes build_house
     * convert the schematic to palette entries and write through writeChunkPaletted.
     */
    boolean palettedVersion = false;
    /**
     * Encodes and decodes palette-based sub-chunks; created in the constructor, and build_house
     * points it at the current context before each paste.
     */
    PalettedFormatHelper palettedFormatHelper;
    /**
     * Raw value of the first block-data key found by check_chunks; used as a template by gen_chunk
     * for missing legacy columns and as the fallback source in both height samplers.
     */
    byte[] firstChunkData;
    /**
     * Value stored under TYPE_DATA for the column of the first sub-chunk found; setChunkVersion
     * copies it into pasted columns that lack one, and gen_lower_chunks receives it.
     */
    byte[] typeData;
    /**
     * Value stored under key byte 45 for the column of the first sub-chunk found; getData2D copies
     * its bytes from offset 512 onward into each rewritten column record.
     */
    byte[] extraData;

    ListTag cpp;
    /**
     * Holds the asset path while a frommc paste runs and a single space otherwise; the writers
     * test it for the two plan_10 file names to change dispenser handling.
     */
    String kostil_filename = " ";
    /**
     * One palette entry per schematic block, in the same flat order as blocksId; filled only on
     * the paletted path and read by writeChunkPaletted.
     */
    ArrayList<PaletteEntry> schematicPalette;

    /**
     * Chunk x and z of the first block-data key found by check_chunks.
     */
    Coordinates first_chunk;

    /**
     * Chunk counts per axis, rounded up, and the origin's offset inside its chunk, set in
     * build_house; the three writers recompute the start offsets from their own coordinates
     * argument.
     */
    int x_chunk, y_chunk, z_chunk, x_start, y_start, z_start;

    /**
     * Rotation applied to the schematic on load; NONE after construction, and it can be changed
     * before build_house runs.
     */
    public EnumFacing rotation_state;

    /**
     * Looks the tag up by key alone; expected takes no part. A missing key yields null, so the
     * caller's getValue throws, and a tag of another type fails at the caller's cast; build_house
     * turns either into a RuntimeException.
     */
    private static Tag getChildTag(Map<String, Tag> items, String key,
                                   Class<? extends Tag> expected) {
        Tag tag = items.get(key);
        return tag;

    }

    /**
     * Builds a Vector3f from the first three elements of an NBT list, each of which must be a
     * FloatTag or the cast throws; check_chunks uses it on the player's Pos list.
     */
    public static Vector3f readVector(org.spout.nbt.ListTag tag) {
        List<org.spout.nbt.Tag> list = tag.getValue();

        return new Vector3f(((FloatTag) list.get(0)).getValue(), ((FloatTag) list.get(1)).getValue(), ((FloatTag) list.get(2)).getValue());
    }

    /**
     * Chunk coordinates of the paste origin, set in build_house; span (i, j, k) of the schematic
     * lands in chunk coords.x + i, coords.z + j and sub-chunk coords.y + k.
     */
    Coordinates coords;
    Context myContext;
    /**
     * Directory of the LevelDB database, opened afresh by each entry point.
     */
    String map_path;

    /**
     * Stores the path and context only; no database access happens until check_chunks or
     * build_house is called.
     */
    public Builder(String map, Context myContext) {
        this.myContext = myContext;
        this.map_path = map;
        this.coords = new Coordinates(0, 0);
        this.rotation_state = EnumFacing.NONE;
        palettedFormatHelper = new PalettedFormatHelper(this.myContext, true);
    }


    /**
     * Pastes the schematic with its corner at requested_coords, reading it from an app asset when
     * frommc is true and from a file path otherwise. It depends on the flags and template data
     * that check_chunks sets. A null requested_coords only logs builder / Not found. A load
     * failure resets kostil_filename and is rethrown as a RuntimeException. A failure while
     * writing is logged, sets player_in_mcpe_ex and is not rethrown.
     */
    public void build_house(String paths, Coordinates requested_coords, boolean frommc) {
        // Points the palette helper at the current context before the conversion below uses it.
        palettedFormatHelper.context = myContext;
        if(frommc) {
            kostil_filename = paths;
            // For the two plan_10 assets the target y is raised by one block, which also changes
            // the caller's Coordinates object.
            if (requested_coords != null && (kostil_filename.contains("plan_10_0.schematic") | kostil_filename.contains("plan_10_1.schematic"))) {
                requested_coords.y += 1;
            }
        }

        if (requested_coords != null) {
            // Converts block to chunk coordinates, rounding negative values down: x = 20 gives
            // chunk 1, and x = -20 gives -1 - 1 = -2, the chunk covering blocks -32 to -17.
            coords.x = requested_coords.x >= 0 ? requested_coords.x / 16 : (requested_coords.x / 16) - 1;
            coords.z = requested_coords.z >= 0 ? requested_coords.z / 16 : (requested_coords.z / 16) - 1;
            coords.y = requested_coords.y >= 0 ? requested_coords.y / 16 : (requested_coords.y / 16) - 1;
            // start_height keeps the raw block y; writeChunkLegacy and gen_chunk use it directly
            // as the first pasted height.
            start_height = requested_coords.y;
            // av_height is the terrain height used when generating missing chunks: fixed at 3 for
            // worlds flagged by checkWorld, otherwise sampled around the target chunk with the
            // sampler that matches the world's format.
            if (isworldf) {
                av_height = 3;
            } else {
                if (newversion) {

                    // new_check_heigth reads sub-chunk keys, check_heigth reads legacy keys; each
                    // opens and closes db itself, so both run before build_house opens it below.
                    av_height = new_check_heigth(coords.x, coords.z);
                } else {
                    av_height = check_heigth(coords.x, coords.z);
                }
            }


            try {
                if (frommc) {
                    InputStream inputStream = myContext.getAssets().open(paths);
                    try {
                        NBTInputStream nbtStream = new NBTInputStream(inputStream);

                        // The root tag must be a CompoundTag; any other root fails this cast and
                        // ends in the catch below.
                        org.jnbt.CompoundTag cp = (org.jnbt.CompoundTag) nbtStream.readTag();

                        Map<String, Tag> tagCopy = cp.getValue();

                        // Only Blocks, Data, Width, Height and Length are read; any other tags in
                        // the schematic are ignored.
                        schematic.blocksId = (byte[]) getChildTag(tagCopy, "Blocks", ByteArrayTag.class).getValue();
                        schematic.blocksData = (byte[]) getChildTag(tagCopy, "Data", ByteArrayTag.class).getValue();
                        schematic.width = (Short) getChildTag(tagCopy, "Width", ShortTag.class).getValue();
                        schematic.height = (Short) getChildTag(tagCopy, "Height", ShortTag.class).getValue();
                        schematic.length = (Short) getChildTag(tagCopy, "Length", ShortTag.class).getValue();
                        nbtStream.close();
                    } finally {
                        // The finally closes the asset stream even when parsing throws before
                        // nbtStream.close is reached.
                        inputStream.close();
                    }
                }else{
                    // Same parsing as the asset branch, reading from a filesystem path instead.
                    InputStream inputStream = new FileInputStream(paths);
                    try {
                        NBTInputStream nbtStream = new NBTInputStream(inputStream);
                        org.jnbt.CompoundTag cp = (org.jnbt.CompoundTag) nbtStream.readTag();
                        Map<String, Tag> tagCopy = cp.getValue();
                        schematic.blocksId = (byte[]) getChildTag(tagCopy, "Blocks", ByteArrayTag.class).getValue();
                        schematic.blocksData = (byte[]) getChildTag(tagCopy, "Data", ByteArrayTag.class).getValue();
                        schematic.width = (Short) getChildTag(tagCopy, "Width", ShortTag.class).getValue();
                        schematic.height = (Short) getChildTag(tagCopy, "Height", ShortTag.class).getValue();
                        schematic.length = (Short) getChildTag(tagCopy, "Length", ShortTag.class).getValue();
                        nbtStream.close();
                    } finally {
                        inputStream.close();
                    }
                }

                // Rotation runs before the span arithmetic, so the spans below use the dimensions
                // carried by the rotated schematic.
                schematic = schematicRotationHelper.rotateSchematic(rotation_state, schematic.width, schematic.height, schematic.length, schematic);

                // On paletted worlds the ids and data are converted once into schematicPalette,
                // and the byte arrays shrink to one element each, so from here on only
                // writeChunkPaletted can read block contents.
                if (palettedVersion && newversion) {
                    schematicPalette = palettedFormatHelper.schematicToPalette(schematic.blocksId, schematic.blocksData);
                    schematic.blocksId = new byte[]{0};
                    schematic.blocksData = new byte[]{0};
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Clearing kostil_filename before the rethrow stops the plan_10 special cases from
                // carrying over to the next paste.
                kostil_filename = " ";
                throw new RuntimeException(e);
            }


            // Chunks covered per axis, rounded up from a chunk boundary: width 20 gives 1 + 1 = 2.
            // The span arrays below are sized one larger to make room for the extra chunk that a
            // start offset can add.
            x_chunk = schematic.width / 16 + (schematic.width % 16 != 0 ? 1 : 0);
            z_chunk = schematic.length / 16 + (schematic.length % 16 != 0 ? 1 : 0);
            y_chunk = schematic.height / 16 + (schematic.height % 16 != 0 ? 1 : 0);
            // Offset of the origin inside its chunk: x = 20 gives 4, and x = -20 gives 16 - 4 =
            // 12, the index of block -20 in chunk -2.
            x_start = requested_coords.x >= 0 ? Math.abs(requested_coords.x % 16) : 16 - Math.abs(requested_coords.x % 16);
            z_start = requested_coords.z >= 0 ? Math.abs(requested_coords.z % 16) : 16 - Math.abs(requested_coords.z % 16);
            y_start = requested_coords.y >= 0 ? Math.abs(requested_coords.y % 16) : 16 - Math.abs(requested_coords.y % 16);
            System.out.println("Coords, X: " + requested_coords.x + " Y: " + requested_coords.z);
            System.out.println("Logger, X: " + x_chunk);
            System.out.println("Logger, Z: " + z_chunk);
            try {
                // The database is reopened here because check_chunks and the height samplers close
                // it when they finish.
                db = new DB(new File(map_path));
                if (newmcpe) {
                    db.open();
                } else {
                    db.open_old();
                }
                // z counts the spans filled so far; the first span is written before the loop, so
                // it starts at 1. The same counter is reused for the z and y axes and has nothing
                // to do with the z coordinate.
                int z = 1;
                int[] s;
                int[] b;

                // Splits the width into per-chunk spans: span n takes size_x[n] blocks starting at
                // schematic column begin_x[n]. The first span fills the rest of the origin chunk
                // (16 - x_start) and is clipped to the width; later spans are 16 blocks until the
                // remainder. Example: width 20 with x_start 10 gives sizes 6 and 14 with begins 0
                // and 6.
                s = new int[x_chunk + 1];
                s[0] = 16 - x_start;
                if (s[0] > schematic.width) {
                    s[0] = schematic.width;
                }
                int pos = s[0];
                b = new int[x_chunk + 2];

                b[0] = 0;
                // The loop ends exactly at the width because each span is clipped to the
                // remainder; a width of 0 clips s[0] to 0, skips the loop, and leaves one empty
                // span.
                while (pos != schematic.width) {
                    s[z] = (pos + 16 < schematic.width ? 16 : schematic.width - pos);
                    b[z] = pos;
                    pos += s[z];
                    z++;
                }

                // Trims the scratch arrays to the spans actually used, so size_x.length is the
                // number of chunk columns touched along x.
                int[] size_x = new int[z];
                int[] begin_x = new int[z];
                for (int i = 0; i < z; i++) {
                    size_x[i] = s[i];
                    begin_x[i] = b[i];
                }
                z = 1;


                // Same split along the schematic length (the z axis), starting from z_start.
                s = new int[z_chunk + 1];
                b = new int[z_chunk + 2];
                b[0] = 0;
                s[0] = 16 - z_start;
                if (s[0] > schematic.length) {
                    s[0] = schematic.length;

                }
                pos = s[0];
                while (pos != schematic.length) {
                    s[z] = (pos + 16 < schematic.length ? 16 : schematic.length - pos);
                    b[z] = pos;
                    pos += s[z];
                    z++;
                }
                int[] size_z = new int[z];
                int[] begin_z = new int[z];
                for (int i = 0; i < z; i++) {
                    size_z[i] = s[i];
                    begin_z[i] = b[i];
                }
                // Sub-chunk worlds also split the height into 16-block spans starting at y_start;
                // legacy columns hold the full height, so that path needs no y split.
                if(newversion) {
                    z = 1;

                    int[] s_y;
                    int[] b_y;

                    s_y = new int[y_chunk + 1];
                    b_y = new int[y_chunk + 2];
                    b_y[0] = 0;
                    s_y[0] = 16 - y_start;
                    if (s_y[0] > schematic.height) {
                        s_y[0] = schematic.height;

                    }
                    pos = s_y[0];
                    while (pos != schematic.height) {
                        s_y[z] = (pos + 16 < schematic.height ? 16 : schematic.height - pos);
                        b_y[z] = pos;
                        pos += s_y[z];
                        z++;
                    }
                    int[] size_y = new int[z];
                    int[] begin_y = new int[z];
                    for (int i = 0; i < z; i++) {
                        size_y[i] = s_y[i];
                        begin_y[i] = b_y[i];
                    }


                    // k walks the height spans and i, j the x and z spans; each call writes
                    // sub-chunk coords.y + k of column (coords.x + i, coords.z + j).
                    for (int k = 0; k < size_y.length; k++) {
                        for (int i = 0; i < size_x.length; i++) {

                            for (int j=0; j < size_z.length; j++) {
                                if(palettedVersion){
                                    writeChunkPaletted(schematic.width, schematic.length, schematic.height, size_x, size_y, size_z, begin_x, begin_y, begin_z, i, k, j, requested_coords);
                                }else{
                                    writeChunk(schematic.width, schematic.length, schematic.height, size_x, size_y, size_z, begin_x, begin_y, begin_z, i, k, j, requested_coords);
                                }
                            }
                        }
                    }
                    // After all blocks are written, each touched column gets its key-45 record, a
                    // finalized-state entry and a version entry while the database is still open.
                    for(int i = 0; i < size_x.length; i++){
                        for(int j = 0; j < size_z.length; j++){
                            getData2D(i, j);
                            setChunkFinalizedState(i, j);
                            setChunkVersion(i, j);
                        }
                    }
                }else{
                    // A legacy column stores all heights under one key, so one write per x/z span
                    // pair covers the whole paste.
                    for (int i = 0; i < size_x.length; i++) {
                        for (int j = 0; j < size_z.length; j++) {
                            writeChunkLegacy(schematic.width, schematic.length, schematic.height, size_x, size_z, begin_x, begin_z, i, j, requested_coords);
                        }
                    }
                }


                // Reached only when every write succeeded; the three writers rethrow their
                // exceptions into the catch below.
                player_in_mcpe_ex = false;
                player_in_mcpe_ex = false;

            } catch (Exception e) {
                logger(2, 2, e);
                player_in_mcpe_ex = true;
            } finally {
                // Closes the handle on both the success and the error path.
                db.close();
            }

        } else {
            // With no target coordinates nothing is loaded or written.
            logger(2, 1, null);
        }
        // Cleared after every run so the plan_10 special cases apply only to the paste that set
        // kostil_filename.
        kostil_filename = " ";
    }

    /**
     * Must run before build_house and minimap. It derives the format flags from the version code
     * and reads the local player's position and dimension. It then walks keys in database order
     * until the first legacy or sub-chunk block-data entry, which decides newversion and supplies
     * the template values. Any failure is logged and sets player_in_mcpe_ex.
     */
    public void check_chunks() {

        versionCode = getWorldVersion();
        isworldf = worldUtils.checkWorld(map_path);

        // Both thresholds compare the integer code returned by MapVersionHelper: above the first,
        // the newer open call is used; above the second, blocks are treated as palette-encoded.
        if (versionCode > 871000000) {
            newmcpe = true;
        }
        if (versionCode > 871021300) {
            palettedVersion = true;
        }

        boolean found = false;
        // Four-byte scratch buffers for the little-endian chunk x and z at the start of each key.
        byte[] buf = new byte[4];
        byte[] buf2 = new byte[4];

        try {
            db = new DB(new File(map_path));
            if (newmcpe) {
                db.open();
            } else {
                db.open_old();
            }
            Iterator iterator = db.iterator();

            try {

                // The player record sits under a fixed string key; if it is absent, raw is null,
                // the stream constructor fails, and the outer catch logs the error.
                byte[] bytes = "~local_player".getBytes("UTF-8");
                byte[] raw = db.get(bytes);
                // The record's root must be a compound; its children are scanned for Pos and
                // DimensionId, and all other tags are ignored.
                List<org.spout.nbt.Tag> playerTags = (List<org.spout.nbt.Tag>) ((org.spout.nbt.CompoundTag) new org.spout.nbt.stream.NBTInputStream(new ByteArrayInputStream(raw), false, true).readTag()).getValue();
                for (org.spout.nbt.Tag tag : playerTags) {
                    if (tag.getName().equals("Pos")) {
                        Player p = new Player();
                        p.setLocation(readVector((org.spout.nbt.ListTag) tag));
                        // Pos becomes block coordinates with x shifted by 1 and y lowered by 2
                        // unless y is already below 2; for example, block y 70 is recorded as 68
                        // and y 1 stays 1.
                        player_coords.x = p.getLocation().getBlockX() + 1;
                        if (p.getLocation().getBlockY() < 2) {
                            player_coords.y = p.getLocation().getBlockY();
                        } else {
                            player_coords.y = p.getLocation().getBlockY() - 2;
                        }


                        player_coords.z = p.getLocation().getBlockZ();
                    } else if (tag.getName().equals("DimensionId")) {
                        if (((IntTag) tag).getValue() != 0) {
                            player_in_nether_ex = true;
                        } else {
                            player_in_nether_ex = false;
                        }
                    }

                }


                // Walks keys from the first in database order; only the first key that matches
                // either layout is used, after which found ends the loop.
                iterator.seekToFirst();
                while (!found) {
                    byte[] key = iterator.getKey();
                    // A 9-byte key is chunk x (4 bytes, little-endian), chunk z (4 bytes,
                    // little-endian) and a tag byte; only the BLOCK_DATA tag is accepted.
                    if (key.length == KEY_SIZE) {
                        for (int i = 0; i < 4; i++) {
                            buf[i] = key[i];
                        }
                        int x = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getInt();
                        for (int i = 4; i < 8; i++) {
                            buf2[i - 4] = key[i];
                        }
                        int z = ByteBuffer.wrap(buf2).order(ByteOrder.LITTLE_ENDIAN).getInt();
                        if (key[8] == BLOCK_DATA) {

                            // The value is fetched through a key rebuilt from the decoded x and z
                            // plus BLOCK_DATA.
                            byte[] data = db.get(KeyCompile.compileKey(x, z, BLOCK_DATA));
                            if (!found) {
                                first_chunk = new Coordinates(x, z);
                                firstChunkData = data;
                                found = true;
                                newversion = false;
                            }
                        }

                    } else if (key.length == NEW_KEY_SIZE) {
                        // A 10-byte key adds a sub-chunk index after the tag byte, so key[8] is
                        // still the tag.
                        for (int i = 0; i < 4; i++) {
                            buf[i] = key[i];
                        }
                        int x = ByteBuffer.wrap(buf).order(ByteOrder.LITTLE_ENDIAN).getInt();
                        for (int i = 4; i < 8; i++) {
                            buf2[i - 4] = key[i];
                        }
                        int z = ByteBuffer.wrap(buf2).order(ByteOrder.LITTLE_ENDIAN).getInt();
                        if (key[8] == NEW_BLOCK_DATA) {
                            byte[] data = db.get(key);
                            // A NEW_BLOCK_DATA hit also fetches the column's TYPE_DATA value and
                            // its key-45 value, cached as typeData and extraData for later
                            // columns.
                            byte[] data2 = db.get(KeyCompile.compileKey(x, z, TYPE_DATA));
                            byte[] data3 = db.get(KeyCompile.compileKey(x, z, (byte) 45));
                            if (!found) {
                                first_chunk = new Coordinates(x, z);
                                firstChunkData = data;
                                typeData = data2;
                                extraData = data3;
                                found = true;
                                newversion = true;
                            }
                        }

                    }

                    // Advances after every key, matched or not; the loop test then stops once
                    // found is set.
                    iterator.next();
                }
                player_in_mcpe_ex = false;
                System.out.println("Newversion: " + newversion);

            } finally {
                // The iterator is closed before the database on both the success and the failure
                // path.
                iterator.close();
                db.close();
            }
            logger(0, 0, null);
        } catch (Exception e) {
            logger(0, 2, e);
            player_in_mcpe_ex = true;
            e.printStackTrace();
        }

    }

    /**
     * Estimates terrain height for legacy worlds. It reads the chunks at x-1..x and z-1..z (the
     * upper bounds are exclusive) and records, for each of the 256 x/z positions, the highest
     * non-zero block y. Because a later chunk overwrites the same position, the last chunk with a
     * block there wins. The 256 entries are then averaged. Database errors are printed and the
     * positions read so far still count.
     */
    public int check_heigth(int x, int z) {


        // Starts at 5, so that 5 is added to the sum; with all 256 entries zero the average is 5 /
        // 256 = 0, which triggers the fallback below.
        int av_h = 5;
        int[] tall_y = new int[256];

        try {
            db = new DB(new File(map_path));
            if (newmcpe) {
                db.open();
            } else {
                db.open_old();
            }
            int zz = 0, xx = 0;

            for (int i = x - 1; i < x + 1; i++) {
                for (int j = z - 1; j < z + 1; j++) {


                    byte[] data1 = db.get(KeyCompile.compileKey(i, j, BLOCK_DATA));
                    for (xx = 0; xx < 16; xx++) {
                        for (zz = 0; zz < 16; zz++) {
                            for (int yy = 0; yy < 128; yy++) {

                                // Legacy ids are indexed x << 11 | z << 7 | y over 128 heights
                                // (x=1, z=2, y=3 gives 2307); ascending yy leaves the highest
                                // non-zero block, and a missing chunk adds nothing.
                                if (data1 != null ? data1[xx << 11 | zz << 7 | yy] != 0 : false) {
                                    tall_y[zz * 16 + xx] = yy;

                                }

                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }


        try {

            for (int i = 0; i < tall_y.length; i++) {
                av_h += tall_y[i];
            }

            // Integer division truncates: a sum of 16005 gives 62.
            av_h = av_h / tall_y.length;

            // When the neighbourhood gives 0, heights from firstChunkData overwrite the
            // per-position entries, all 256 entries are summed again onto the current value, and
            // 60 is used if the result is still 0.
            if (av_h == 0) {
                for (int xx = 0; xx < 16; xx++) {
                    for (int zz = 0; zz < 16; zz++) {
                        for (int yy = 0; yy < 128; yy++) {

                            if (firstChunkData[xx << 11 | zz << 7 | yy] != 0) {
                                tall_y[zz * 16 + xx] = yy;

                            }

                        }
                    }
                }
                for (int i = 0; i < tall_y.length; i++) {
                    av_h += tall_y[i];
                }

                av_h = av_h / tall_y.length;
                if (av_h == 0) av_h = 60;
            }
        } catch (Exception e) {
            System.out.println(e);
        }


        return av_h;
    }

    /**
     * Rebuilds the key-45 record of column (coords.x + x, coords.z + z). For each x/z position,
     * byte (x + z*16) * 2 holds the highest non-air y found across sub-chunk slots 0..15, as a
     * byte that wraps for heights above 127. Bytes 512 to 767 are copied from extraData. Any error
     * is logged and the record stays unchanged. db must be open.
     */
    void getData2D(int x, int z){
        byte[] data2D = new byte[16*16*3];
        int test = 0;
        try{
            for(int y = 0; y < 16; y++){
                // Missing sub-chunk slots add nothing, so positions with no block keep 0.
                byte[] data = db.get(KeyCompile.compileNewKey(coords.x + x, coords.z + z, NEW_BLOCK_DATA, (byte) y));
                if(data != null) {
                    if (palettedVersion) {
                        PalettedChunkData decodedData = palettedFormatHelper.getDataFromSubChunk(data);
                        for(int i = 0; i < 16; i++){
                            for(int j = 0; j < 16; j++){
                                for(int k = y * 16; k < y * 16 + 16; k++){
                                    // blockIndexes runs x*256 + z*16 + y inside the sub-chunk,
                                    // with i as x and j as z; the bounds and air checks skip
                                    // unset, out-of-range and air entries.
                                    test = decodedData.blockIndexes[i * 16 * 16 + (k - y*16) + (j * 16)];
                                    if (test >= 0 && test < decodedData.palette.size() && !decodedData.palette.get(test).id.equals("minecraft:air")) {
                                        // Position x=3, z=2 lands at (3 + 32) * 2 = 70; ascending
                                        // slots and heights leave the topmost block.
                                        data2D[(i + j * 16) * 2] = (byte)k;
                                    }
                                }
                            }
                        }

                    }else{
                        for(int i = 0; i < 16; i++){
                            for(int j = 0; j < 16; j++){
                                for(int k =  y * 16; k < y * 16 + 16; k++){
                                    // Raw sub-chunks carry one header byte, hence the +1; indexes
                                    // past the end of a short value are skipped.
                                    test = i * 16 * 16 + (k - y*16) + (j * 16) + 1;
                                    if (test < data.length && data[test] != 0) {
                                        data2D[(i + j * 16) * 2] = (byte)k;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // extraData must be at least 768 bytes long; a null or shorter array throws here, and
            // then nothing is stored for this column.
            for (int i = 16 * 16 * 2; i < data2D.length; i++) {
                data2D[i] = extraData[i];
            }
            logger(1, 0, null);
            db.put(KeyCompile.compileKey(coords.x + x, coords.z + z, (byte) 45),data2D);
        }catch (Exception e) {
            logger(1, 2, e);
        }
    }

    /**
     * Delegates to MapVersionHelper for the version code of the world at map_path and prints it.
     */
    public int getWorldVersion() {




        MapVersionHelper mapVersionHelper = new MapVersionHelper();

        int version = mapVersionHelper.getWorldVersion(map_path);

        System.out.println("Map version is: " + version);

        return version;


    }

    /**
     * Reads only Width, Height and Length from a schematic file and returns them as {width,
     * height, length}; any failure returns {0, 0, 0}. It also overwrites the dimensions on the
     * shared schematic object.
     */
    public int[] get_size(String paths) {

        int[] sizes = new int[3];
        try {

            InputStream inputStream;
            org.jnbt.CompoundTag cp;

            inputStream = new FileInputStream(paths);
            try {
                NBTInputStream nbtStream = new NBTInputStream(inputStream);
                cp = (org.jnbt.CompoundTag) nbtStream.readTag();
                Map<String, Tag> tagCopy = cp.getValue();
                schematic.width = (Short) getChildTag(tagCopy, "Width", ShortTag.class).getValue();
                schematic.height = (Short) getChildTag(tagCopy, "Height", ShortTag.class).getValue();
                schematic.length = (Short) getChildTag(tagCopy, "Length", ShortTag.class).getValue();
                nbtStream.close();
            } finally {
                inputStream.close();
            }


        } catch (Exception e) {
            sizes[0] = 0;
            sizes[1] = 0;
            sizes[2] = 0;
            return sizes;
        }
        sizes[0] = schematic.width;
        sizes[1] = schematic.height;
        sizes[2] = schematic.length;
        return sizes;
    }


    /**
     * Prints one status line, with a stack trace when an exception is given. modul indexes the
     * five module names and err_type the four status names, so values outside 0..4 and 0..3 throw
     * ArrayIndexOutOfBoundsException.
     */
    public void logger(int modul, int err_type, Exception e) {
        String[] modul_name;
        modul_name = new String[]{"check_chunks", "minimap", "builder", "chunk_lightner", "chunk_generator"};
        String[] err_name;
        err_name = new String[]{"OK", "Not found", "Exception", "Check"};
        if (e != null) {
            System.out.println("Logger, module: " + modul_name[modul] + " Status: " + err_name[err_type] + " " + e);
            e.printStackTrace();
        } else {
            System.out.println("Logger, module: " + modul_name[modul] + " Status: " + err_name[err_type]);
        }
    }

    /**
     * Needs player_coords and the format flags from check_chunks. Each cell of the 112x112 grid
     * (row z, column x, 16 cells per chunk) gets the byte id of the highest non-air block found
     * there. Positions missing from the database are filled from generated chunks. Errors are
     * logged, and the partly filled map is still returned.
     */
    public byte[] minimap() {
        // Builds a 112x112 top-down block map of the 7x7 chunks around the player.
        byte[] map;

        if (newversion) {

            map = new byte[112 * 112];
            int X, Y, Z;

            // Player chunk coordinates, rounded down for negatives; the window runs from X-3 to
            // X+3 and Z-3 to Z+3, so the player's chunk is the centre of the 7x7.
            X = player_coords.x >= 0 ? player_coords.x / 16 : player_coords.x / 16 - 1;
            Z = player_coords.z >= 0 ? player_coords.z / 16 : player_coords.z / 16 - 1;
            Y = player_coords.y >= 0 ? player_coords.y / 16 : player_coords.y / 16 - 1;

            try {
                db = new DB(new File(map_path));
                if (newmcpe) {
                    db.open();
                } else {
                    db.open_old();
                }
                for (int x = 0; x < 7; x++) {
                    for (int z = 0; z < 7; z++) {
                        // Only sub-chunk slots 0..7 are read, so blocks at y 128 and above never
                        // reach the map.
                        for (int y = 0; y < 8; y++) {
                            byte[] data = db.get(KeyCompile.compileNewKey(X - 3 + x, Z - 3 + z, NEW_BLOCK_DATA, (byte) y));
                            PalettedChunkData decodedData;
                            if(palettedVersion && newversion){
                                if (data == null) {
                                    // A missing sub-chunk is replaced by a paletted chunk
                                    // generated from av_height, so that area still shows blocks.
                                    decodedData = worldUtils.createPalettedChunk(y, av_height);

                                    for(int i = x * 16; i < x * 16 + 16; i++){
                                        for(int j = z * 16; j < z * 16 + 16; j++){
                                            for(int k = y * 16; k < y * 16 + 16; k++){
                                                // i and j are map coordinates; subtracting x*16 and
                                                // z*16 gives the local position in the x*256 + z*16
                                                // + y layout.
                                                int test = decodedData.blockIndexes[(i- x*16) * 16 * 16 + (k - y*16) + ((j - z*16) * 16)];
                                                if (test >= 0 && test < decodedData.palette.size() && !decodedData.palette.get(test).id.equals("minecraft:air")) {
                                                    String blockID = decodedData.palette.get(test).id;
                                                    // Later, higher blocks overwrite the cell, leaving
                                                    // the byte id of the topmost non-air block.
                                                    map[j * 112 + i] = palettedFormatHelper.stringIdToByteId(blockID);
                                                }
                                            }
                                        }
                                    }
                                }else{
                                    decodedData = palettedFormatHelper.getDataFromSubChunk(data);
                                    for(int i = x * 16; i < x * 16 + 16; i++){
                                        for(int j = z * 16; j < z * 16 + 16; j++){
                                            for(int k = y * 16; k < y * 16 + 16; k++){
                                                int test = decodedData.blockIndexes[(i- x*16) * 16 * 16 + (k - y*16) + ((j - z*16) * 16)];
                                                if (test >= 0 && test < decodedData.palette.size() && !decodedData.palette.get(test).id.equals("minecraft:air")) {
                                                    String blockID = decodedData.palette.get(test).id;
                                                    map[j * 112 + i] = palettedFormatHelper.stringIdToByteId(blockID);
                                                }
                                            }
                                        }
                                    }

                                }
                            }else {
                                if (data == null) {
                                    // Missing raw sub-chunks are generated from av_height before
                                    // sampling.
                                    data = worldUtils.gen_new_chunk(y, av_height);
                                }


                                for (int i = x * 16; i < x * 16 + 16; i++) {
                                    for (int j = z * 16; j < z * 16 + 16; j++) {
                                        for (int k = y * 16; k < y * 16 + 16; k++) {
                                            // Raw sub-chunks: one header byte, then ids at x*256 +
                                            // z*16 + y.
                                            int test = (i - x * 16) * 16 * 16 + (k - y*16) + ((j - z*16) * 16) + 1;
                                            if (data[test] != 0) {
                                                map[j * 112 + i] = data[test];
                                            }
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

            // Legacy worlds read one full-height column per chunk instead of eight sub-chunks.
            map = new byte[112 * 112];
            int X, Z;
            X = player_coords.x >= 0 ? player_coords.x / 16 : player_coords.x / 16 - 1;
            Z = player_coords.z >= 0 ? player_coords.z / 16 : player_coords.z / 16 - 1;

            try {
                db = new DB(new File(map_path));
                if (newmcpe) {
                    db.open();
                } else {
                    db.open_old();
                }
                for (int x = 0; x < 7; x++) {
                    for (int z = 0; z < 7; z++) {
                        byte[] data = db.get(KeyCompile.compileKey(X - 3 + x, Z - 3 + z, BLOCK_DATA));
                        if (data == null) {
                            // A missing legacy column is generated from firstChunkData,
                            // start_height and av_height.
                            data = worldUtils.gen_chunk(start_height, av_height, firstChunkData);
                        }

                        for (int i = x * 16; i < x * 16 + 16; i++) {
                            for (int j = z * 16; j < z * 16 + 16; j++) {
                                for (int k = 0; k < 128; k++) {
                                    // Legacy ids are indexed x << 11 | z << 7 | y over 128
                                    // heights; the highest non-zero id wins the cell.
                                    if (data[(i - x * 16) << 11 | (j - z * 16) << 7 | k] != 0) {
                                        map[j * 112 + i] = data[(i - x * 16) << 11 | (j - z * 16) << 7 | k];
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
        return map;
    }


    /**
     * Sub-chunk counterpart of check_heigth. It samples the same 2x2 chunk neighbourhood across
     * sub-chunk slots 0..7 and records, per x/z position, the highest non-air y as slot * 16 +
     * local y. It then averages with the same starting 5 and falls back to firstChunkData, then
     * 60, when the result is 0.
     */
    public int new_check_heigth(int x, int z) {
        int av_h = 5;
        int[] tall_y = new int[256];
        try {
            db = new DB(new File(map_path));
            if (newmcpe) {
                db.open();
            } else
                db.open_old();
            byte[] data;

            for (int i = x - 1; i < x + 1; i++) {
                for (int j = z - 1; j < z + 1; j++) {

                    for (int l = 0; l < 8; l++) {
                        data = db.get(KeyCompile.compileNewKey(i, j, NEW_BLOCK_DATA, (byte)l));
                        if(data != null){
                            if(palettedVersion){
                                PalettedChunkData decodedData = palettedFormatHelper.getDataFromSubChunk(data);
                                for(int xx = 0; xx < 16; xx++){
                                    for(int zz = 0; zz < 16; zz++){
                                        for(int yy = 0; yy < 16; yy++){
                                            // A lookup failure for one block prints the chunk
                                            // position and skips that block, so the rest of the
                                            // scan continues.
                                            try {
                                                if (!palettedFormatHelper.getBlockInChunk(decodedData, xx, yy, zz).id.equals("minecraft:air")) {
                                                    // Example: slot 4 with local y 7 records height 71.
                                                    tall_y[zz * 16 + xx] = l * 16 + yy;
                                                }
                                            }catch (Exception e){
                                                System.out.println("Chunk: X:" + i + " Z:" + j + " Y:" + l);
                                            }
                                        }
                                    }
                                }
                            }else{
                                for(int xx = 0; xx < 16; xx++){
                                    for(int zz = 0; zz < 16; zz++){
                                        for(int yy = 0; yy < 16; yy++){
                                            // One header byte precedes the ids, laid out x*256 +
                                            // z*16 + y.
                                            int bid = data[xx*256+yy+zz*16 + 1];
                                            if (bid != 0) {
                                                tall_y[zz * 16 + xx] = l * 16 + yy;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }

        try {

            for (int i = 0; i < tall_y.length; i++) {
                av_h += tall_y[i];
            }

            av_h = av_h / tall_y.length;
            if (av_h == 0) {
                if(palettedVersion){
                    // The fallback decodes firstChunkData as a single sub-chunk, so heights taken
                    // from it range only 0..15.
                    PalettedChunkData decodedData = palettedFormatHelper.getDataFromSubChunk(firstChunkData);
                    for(int xx = 0; xx < 16; xx++){
                        for(int zz = 0; zz < 16; zz++){
                            for(int yy = 0; yy < 16; yy++){
                                if (!palettedFormatHelper.getBlockInChunk(decodedData, xx, yy, zz).id.equals("minecraft:air")) {
                                    tall_y[zz * 16 + xx] = yy;
                                }
                            }
                        }
                    }
                }else{
                    for(int xx = 0; xx < 16; xx++){
                        for(int zz = 0; zz < 16; zz++){
                            for(int yy = 0; yy < 16; yy++){
                                int bid = firstChunkData[xx*256+yy+zz*16 + 1];

                                if (bid != 0) {
                                    tall_y[zz * 16 + xx] = yy;
                                }
                            }
                        }
                    }
                }
                for (int i = 0; i < tall_y.length; i++) {
                    av_h += tall_y[i];
                }
                av_h = av_h / tall_y.length;
                // 60 is the last fallback when both the neighbourhood and the template give 0.
                if (av_h == 0) av_h = 60;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return av_h;
    }

    /**
     * Writes a fixed four-byte value under key byte 54 for the pasted column, replacing any
     * existing one; db must be open.
     */
    void setChunkFinalizedState(int i, int j){
        db.put(KeyCompile.compileKey(coords.x + i, coords.z + j, (byte) 54), new byte[]{2, 0, 0, 0});
    }
    /**
     * On paletted worlds it always overwrites the column's TYPE_DATA value with the single byte 7.
     * Otherwise it copies the cached typeData only into columns that have none, leaving existing
     * values alone.
     */
    void setChunkVersion(int i, int j){
        byte[] data = db.get(KeyCompile.compileKey(coords.x + i, coords.z + j, TYPE_DATA));
        if(palettedVersion){
            byte[] typeData = new byte[]{7};
            db.put(KeyCompile.compileKey(coords.x + i, coords.z + j, TYPE_DATA), typeData);
        }else {
            if (data == null) {
                byte[] typeData = this.typeData;
                db.put(KeyCompile.compileKey(coords.x + i, coords.z + j, TYPE_DATA), typeData);
            }
        }
    }

    /**
     * Pastes one sub-chunk of a raw sub-chunk world. It loads or generates the sub-chunk, computes
     * the local x/y/z range this span covers, and runs three conversion passes over each schematic
     * block, creating tile entities in the first. It then writes the id and packed data nibble
     * into the buffer and stores it. Exceptions are printed and rethrown so build_house records
     * the failure.
     */
    public void writeChunk(int schematic_width, int schematic_length, int schematic_height,
                           int[] size_x, int[] size_y, int[] size_z,
                           int[] begin_x, int[] begin_y, int[] begin_z, int i, int k, int j, Coordinates pasting_coords) {
        byte[] data = db.get(KeyCompile.compileNewKey(coords.x + i, coords.z + j, NEW_BLOCK_DATA, (byte) (coords.y + k)));
        byte[] newData = null;
        if (data != null) {
            // A stored value is copied into a buffer of 1 + 4096 + 3*2048 bytes: header, 4096 ids,
            // then nibble arrays; a stored value longer than this makes arraycopy throw.
            newData = new byte[1 + 4096 + 2048 * 3];
            System.arraycopy(data, 0, newData, 0, data.length);
        }
        try {
            if(k == 0){
                // For the bottom span of each column, sub-chunks below the paste are filled first,
                // using typeData and av_height.
                worldUtils.gen_lower_chunks(db, coords.x + i, coords.y + k, coords.z + j, this.typeData, av_height, palettedVersion);
            }
            if(newData == null && palettedVersion){
                av_height = start_height;
                newData = worldUtils.gen_new_chunk(coords.y + k, av_height);
            }else if (newData == null) {

                newData = worldUtils.gen_new_chunk(coords.y + k, av_height);
            }
            int aux_x_start = 0, aux_z_start = 0, aux_y_start = 0;

            // Start offsets are recomputed from pasting_coords with the same formula as
            // build_house.
            x_start = pasting_coords.x >= 0 ? Math.abs(pasting_coords.x % 16) : 16 - Math.abs(pasting_coords.x % 16);
            y_start = pasting_coords.y >= 0 ? Math.abs(pasting_coords.y % 16) : 16 - Math.abs(pasting_coords.y % 16);
            z_start = pasting_coords.z >= 0 ? Math.abs(pasting_coords.z % 16) : 16 - Math.abs(pasting_coords.z % 16);

            // Only the first span along an axis starts partway into its chunk; every later span
            // starts at local 0.
            if (i == 0) {
                aux_x_start = x_start;
            } else if (i == size_x.length - 1) {
                aux_x_start = 0;
            } else {
                if (i != 0 & i != size_x.length - 1) {
                    aux_x_start = 0;
                }
            }
            if (j == 0) {
                aux_z_start = z_start;
            } else if (j == size_z.length - 1) {
                aux_z_start = 0;
            } else {
                if (j != 0 & j != size_z.length - 1) {
                    aux_z_start = 0;
                }
            }
            System.out.println("DEBUG1: X_start:" + aux_x_start + " Z_start: " + z_start);
            if (k == 0) {
                aux_y_start = y_start;
            } else if (k == size_y.length - 1) {
                aux_y_start = 0;
            } else {
                if (k != 0 & k != size_y.length - 1) {
                    aux_y_start = 0;
                }
            }


            int size_x_end, size_y_end, size_z_end;
            // Interior spans end at 16. The last span ends at its size, unless the whole axis fits
            // in the first span, where it ends at start + size. Example: width 5 with x_start 10
            // is one span covering local 10 to 15; width 20 with x_start 10 gives 10 to 16, then 0
            // to 14.
            if (i == size_x.length - 1) {
                if (schematic_width - size_x[0] == 0) {
                    size_x_end = aux_x_start + size_x[i];
                } else {
                    size_x_end = size_x[i];
                }
            } else {
                size_x_end = 16;
            }

            if (k == size_y.length - 1) {
                if (schematic_height - size_y[0] == 0) {
                    size_y_end = aux_y_start + size_y[k];
                } else {
                    size_y_end = size_y[k];
                }
            } else {
                size_y_end = 16;
            }

            if (j == size_z.length - 1) {
                if (schematic_length - size_z[0] == 0) {
                    size_z_end = aux_z_start + size_z[j];
                } else {
                    size_z_end = size_z[j];
                }
            } else {
                size_z_end = 16;
            }
            // Hands EntitiesUtils the block-coordinate box of this paste, in this chunk, before
            // any tile entity for it is written.
            entitiesUtils.checkTileEntities(db, coords.x + i, coords.z + j,
                    (coords.x + i) * 16 + aux_x_start,
                    (coords.x + i) * 16 + size_x_end,
                    (coords.y + k) * 16 + aux_y_start,
                    (coords.y + k) * 16 + size_y_end,
                    (coords.z + j) * 16 + aux_z_start,
                    (coords.z + j) * 16 + size_z_end);
            org.spout.nbt.CompoundTag tile;
            for (int x = aux_x_start; x < size_x_end; x++) {
                for (int z = aux_z_start; z < size_z_end; z++) {
                    for (int y = aux_y_start; y < size_y_end; y++) {

                        // Slot in the sub-chunk buffer: one header byte, then x*256 + z*16 + y;
                        // x=1, y=2, z=3 gives 256 + 2 + 48 + 1 = 307.
                        int offset = x * 16 * 16 + y + z * 16 + 1;

                        // Maps the local position back to the flat schematic index by subtracting
                        // the span start and adding the span begin: with x_start 10, local x 12 in
                        // the first span is schematic column 2.
                        int location = ((y - aux_y_start + begin_y[k]) *
                                schematic_length + z - aux_z_start + begin_z[j]) *
                                schematic_width + (x - aux_x_start + begin_x[i]);
                        // First pass: remaps some ids and data values, and for ids paired with a
                        // tile-entity factory writes that entity at the block's world position.
                        // The changes are stored back into the schematic arrays, so the later
                        // passes see the updated values.
                        switch (schematic.blocksId[location]) {
                            case -0x44:
                                // Ids -0x44 through -0x40 all become 0x55 with data 0.
                                schematic.blocksId[location] = 0x55;
                                schematic.blocksData[location] = 0x0;
                                break;
                            case -0x43:
                                schematic.blocksId[location] = 0x55;
                                schematic.blocksData[location] = 0x0;
                                break;
                            case -0x42:
                                schematic.blocksId[location] = 0x55;
                                schematic.blocksData[location] = 0x0;
                                break;
                            case -0x41:
                                schematic.blocksId[location] = 0x55;
                                schematic.blocksData[location] = 0x0;
                                break;
                            case -0x40:
                                schematic.blocksId[location] = 0x55;
                                schematic.blocksData[location] = 0x0;
                                break;

                            // -0x05 and -0x04 become 0x23 and keep their data value.
                            case -0x05:
                                schematic.blocksId[location] = 0x23;
                                break;
                            case -0x04:
                                schematic.blocksId[location] = 0x23;
                                break;
                            case 0x17:
                                // For the two plan_10 files no dispenser tile is created; the
                                // third pass changes the id to -0x05 instead.
                                if (!(kostil_filename.contains("plan_10_0.schematic") | kostil_filename.contains("plan_10_1.schematic"))) {
                                    tile = null;
                                    tile = entitiesUtils.createEmptyDispenser(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                    entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                }

                                break;
                            case 0x19:
                                tile = null;
                                tile = entitiesUtils.createMusic(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case 0x1d:
                                // Data of 8 or more is reduced by 8 first, then pairs 2/3 and 4/5
                                // swap; for example, 10 becomes 2 and then 3.
                                int temp_data = schematic.blocksData[location];
                                if (temp_data >= 8) {
                                    test = temp_data - 8;
                                    schematic.blocksData[location] = test.byteValue();
                                    temp_data = schematic.blocksData[location];
                                }
                                switch (temp_data) {
                                    case 0x2:
                                        schematic.blocksData[location] = 0x3;
                                        temp_data = schematic.blocksData[location];
                                        break;
                                    case 0x3:
                                        schematic.blocksData[location] = 0x2;
                                        temp_data = schematic.blocksData[location];
                                        break;
                                    case 0x4:
                                        schematic.blocksData[location] = 0x5;
                                        temp_data = schematic.blocksData[location];
                                        break;
                                    case 0x5:
                                        schematic.blocksData[location] = 0x4;
                                        temp_data = schematic.blocksData[location];
                                        break;
                                }

                                tile = null;
                                tile = entitiesUtils.createPiston(x + (coords.x + i) * 16, y + (coords.y + k) * 16, z + (coords.z + j) * 16,
                                        0x1d, newversion);
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case 0x21:
                                // Same data handling as 0x1d, with the piston tile created using
                                // 0x21 as its type argument.
                                temp_data = schematic.blocksData[location];
                                if (temp_data >= 8) {
                                    test = temp_data - 8;
                                    schematic.blocksData[location] = test.byteValue();
                                    temp_data = schematic.blocksData[location];
                                }
                                switch (temp_data) {
                                    case 0x2:
                                        schematic.blocksData[location] = 0x3;
                                        break;
                                    case 0x3:
                                        schematic.blocksData[location] = 0x2;
                                        break;
                                    case 0x4:
                                        schematic.blocksData[location] = 0x5;
                                        break;
                                    case 0x5:
                                        schematic.blocksData[location] = 0x4;
                                        break;
                                }

                                tile = null;
                                tile = entitiesUtils.createPiston(x + (coords.x + i) * 16, y + (coords.y + k) * 16, z + (coords.z + j) * 16,
                                        0x21, newversion);
                                entitiesUtils.writeTileEntitity(db, tile, i,
                                        j, coords);
                                break;
                            case 0x22:
                                // Same data reduction and swap as the two cases above, but no tile
                                // entity is created.
                                temp_data = schematic.blocksData[location];
                                if (temp_data >= 8) {

                                    test = temp_data - 8;
                                    schematic.blocksData[location] = test.byteValue();
                                    temp_data = schematic.blocksData[location];

                                }
                                switch (temp_data) {
                                    case 0x2:
                                        schematic.blocksData[location] = 0x3;

                                        break;
                                    case 0x3:
                                        schematic.blocksData[location] = 0x2;
                                        break;
                                    case 0x4:
                                        schematic.blocksData[location] = 0x5;
                                        break;
                                    case 0x5:
                                        schematic.blocksData[location] = 0x4;
                                        break;
                                }

                                break;
                            // 0x36 and -110 both receive an empty chest tile; the id itself is
                            // unchanged.
                            case 0x36:
                                tile = null;
                                tile = entitiesUtils.createEmptyChest(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case 0x3d:
                                tile = null;
                                tile = entitiesUtils.createEmptyFurnace(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            // Both -106 and -107 get a comparator tile; the id is unchanged.
                            case -106:
                                tile = null;
                                tile = entitiesUtils.createComparator(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case -107:
                                tile = null;
                                tile = entitiesUtils.createComparator(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case -105:
                                tile = null;
                                tile = entitiesUtils.createDaylightDetector(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            // Only data 6 and 7 swap; other values pass unchanged.
                            case 0x2b:
                                switch (schematic.blocksData[location]) {
                                    case 0x6:
                                        schematic.blocksData[location] = 0x7;
                                        break;
                                    case 0x7:
                                        schematic.blocksData[location] = 0x6;
                                        break;
                                }
                                break;
                            // Data 6 and 7 swap, as do 14 and 15; other values pass unchanged.
                            case 0x2c:
                                switch (schematic.blocksData[location]) {
                                    case 0x6:
                                        schematic.blocksData[location] = 0x7;
                                        break;
                                    case 0x7:
                                        schematic.blocksData[location] = 0x6;
                                        break;
                                    case 0xe:
                                        schematic.blocksData[location] = 0xf;
                                        break;
                                    case 0xf:
                                        schematic.blocksData[location] = 0xe;
                                        break;
                                }
                                break;
                            case 0x74:
                                tile = null;
                                tile = entitiesUtils.createEmptyETable(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case 0x75:
                                tile = null;
                                tile = entitiesUtils.createEmptyBStand(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case -110:
                                tile = null;
                                tile = entitiesUtils.createEmptyChest(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case -116:
                                tile = null;
                                tile = entitiesUtils.createFlowerPlot(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            // -0x62 gets a dropper tile here, and the third pass then changes its
                            // id to 0x7d.
                            case -0x62:
                                tile = null;
                                tile = entitiesUtils.createEmptyDropper(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case -102:
                                tile = null;
                                tile = entitiesUtils.createEmptyHopper(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                        }
                        for (int d = 0; d < dis_blocks.length; d++) {
                            // Second pass: ids that match a dis_blocks entry or lie in -78..-1 are
                            // cleared to 0 with data 0. Ids -0x44 to -0x40 and -0x05/-0x04 were
                            // already remapped in the first pass, so they escape this clearing.
                            if (schematic.blocksId[location] == dis_blocks[d] | schematic.blocksId[location] > 178 | (schematic.blocksId[location] < 0 & schematic.blocksId[location] >= -78)) {
                                schematic.blocksId[location] = 0x0;
                                schematic.blocksData[location] = 0x0;
                            }

                        }
                        // Third pass: final id substitutions and data mirrors applied to the
                        // values left by the earlier passes. Each block matches one case at most,
                        // so -0x62 becomes 0x7d without going on to become -0x63.
                        switch (schematic.blocksId[location]) {
                            case -0x76:
                                schematic.blocksId[location] = 0x14;
                                break;
                            case -0x71:
                                // Data 1..5 map to 6 - d (2 becomes 4, 3 stays 3); other values
                                // are left alone.
                                switch (schematic.blocksData[location]) {
                                    case 0x1:
                                        schematic.blocksData[location] = 0x5;
                                        break;
                                    case 0x2:
                                        schematic.blocksData[location] = 0x4;
                                        break;
                                    case 0x3:
                                        schematic.blocksData[location] = 0x3;
                                        break;
                                    case 0x4:
                                        schematic.blocksData[location] = 0x2;
                                        break;
                                    case 0x5:
                                        schematic.blocksData[location] = 0x1;
                                        break;
                                }
                                break;
                            case -0x62:
                                schematic.blocksId[location] = 0x7d;
                                break;
                            case -0x60:
                                schematic.blocksId[location] = 0x66;
                                break;
                            case -0x59:
                                // Data 0..3 map to 3 - d, 4..11 to 15 - d, and 12..15 to 27 - d;
                                // for example, 5 becomes 10 and 13 becomes 14.
                                switch (schematic.blocksData[location]) {
                                    case 0x0:
                                        schematic.blocksData[location] = 0x3;
                                        break;
                                    case 0x1:
                                        schematic.blocksData[location] = 0x2;
                                        break;
                                    case 0x2:
                                        schematic.blocksData[location] = 0x1;
                                        break;
                                    case 0x3:
                                        schematic.blocksData[location] = 0x0;
                                        break;
                                    case 0x4:
                                        schematic.blocksData[location] = 0xb;
                                        break;
                                    case 0x5:
                                        schematic.blocksData[location] = 0xa;
                                        break;
                                    case 0x6:
                                        schematic.blocksData[location] = 0x9;
                                        break;
                                    case 0x7:
                                        schematic.blocksData[location] = 0x8;
                                        break;
                                    case 0x8:
                                        schematic.blocksData[location] = 0x7;
                                        break;
                                    case 0x9:
                                        schematic.blocksData[location] = 0x6;
                                        break;
                                    case 0xa:
                                        schematic.blocksData[location] = 0x5;
                                        break;
                                    case 0xb:
                                        schematic.blocksData[location] = 0x4;
                                        break;
                                    case 0xc:
                                        schematic.blocksData[location] = 0xf;
                                        break;
                                    case 0xd:
                                        schematic.blocksData[location] = 0xe;
                                        break;
                                    case 0xe:
                                        schematic.blocksData[location] = 0xd;
                                        break;
                                    case 0xf:
                                        schematic.blocksData[location] = 0xc;
                                        break;
                                }
                                break;
                            case 0x13:
                                // 0x13 becomes -0x56 after clearing has run, so the negative id is
                                // stored as it is.
                                schematic.blocksId[location] = -0x56;
                                break;
                            case 0x17:
                                // For the plan_10 files 0x17 becomes -0x05 here, after both
                                // earlier passes, so this id is stored unchanged.
                                if (kostil_filename.contains("plan_10_0.schematic") | kostil_filename.contains("plan_10_1.schematic")) {
                                    schematic.blocksId[location] = -0x05;
                                }
                                break;
                            case 0x4d:
                                switch (schematic.blocksData[location]) {
                                    case 0x1:
                                        schematic.blocksData[location] = 0x5;
                                        break;
                                    case 0x2:
                                        schematic.blocksData[location] = 0x4;
                                        break;
                                    case 0x3:
                                        schematic.blocksData[location] = 0x3;
                                        break;
                                    case 0x4:
                                        schematic.blocksData[location] = 0x2;
                                        break;
                                    case 0x5:
                                        schematic.blocksData[location] = 0x1;
                                        break;
                                }
                                break;
                            case 0x5f:
                                // 0x5f becomes 0x14, the same target as -0x76.
                                schematic.blocksId[location] = 0x14;
                                break;
                            case 0x60:
                                switch (schematic.blocksData[location]) {
                                    case 0x0:
                                        schematic.blocksData[location] = 0x3;
                                        break;
                                    case 0x1:
                                        schematic.blocksData[location] = 0x2;
                                        break;
                                    case 0x2:
                                        schematic.blocksData[location] = 0x1;
                                        break;
                                    case 0x3:
                                        schematic.blocksData[location] = 0x0;
                                        break;
                                    case 0x4:
                                        schematic.blocksData[location] = 0xb;
                                        break;
                                    case 0x5:
                                        schematic.blocksData[location] = 0xa;
                                        break;
                                    case 0x6:
                                        schematic.blocksData[location] = 0x9;
                                        break;
                                    case 0x7:
                                        schematic.blocksData[location] = 0x8;
                                        break;
                                    case 0x8:
                                        schematic.blocksData[location] = 0x7;
                                        break;
                                    case 0x9:
                                        schematic.blocksData[location] = 0x6;
                                        break;
                                    case 0xa:
                                        schematic.blocksData[location] = 0x5;
                                        break;
                                    case 0xb:
                                        schematic.blocksData[location] = 0x4;
                                        break;
                                    case 0xc:
                                        schematic.blocksData[location] = 0xf;
                                        break;
                                    case 0xd:
                                        schematic.blocksData[location] = 0xe;
                                        break;
                                    case 0xe:
                                        schematic.blocksData[location] = 0xd;
                                        break;
                                    case 0xf:
                                        schematic.blocksData[location] = 0xc;
                                        break;
                                }
                                break;
                            case 0x7d:
                                // 0x7d becomes -0x63 and 0x7e becomes -0x62; a block reaching
                                // these cases skips the -0x62 case above.
                                schematic.blocksId[location] = -0x63;
                                break;
                            case 0x7e:
                                schematic.blocksId[location] = -0x62;
                                break;
                        }
                        newData[offset] = schematic.blocksId[location];

                        // Data nibbles follow the header and 4096 ids, two per byte along y, at
                        // 0x1001 + x*128 + z*8 + y/2; x=1, z=2, y=5 gives 4097 + 128 + 16 + 2 =
                        // 4243.
                        int offset_meta = 0x1000 + 1 + y / 2 + x * 128 + z * 8;
                        // An odd y writes the shared byte with its own nibble in the high half and
                        // the block below in the low half. An even y writes its value alone, and
                        // the odd y above then replaces it. When the block below lies outside this
                        // span, the low half is 0.
                        if (y % 2 == 1) {


                            if (y - 1 - aux_y_start >= 0) {
                                // Subtracting 16 from data above 7 gives the same low byte: data 9
                                // gives (9 - 16) * 16 = -112, which is 0x90, identical to 9 * 16 =
                                // 144.
                                if (schematic.blocksData[location] > 7) {
                                    test = (schematic.blocksData[location] - 0x10) * 16 +
                                            schematic.blocksData[((y - 1 - aux_y_start + begin_y[k]) *
                                                    schematic_length + z - aux_z_start + begin_z[j]) *
                                                    schematic_width + (x - aux_x_start + begin_x[i])];
                                } else {
                                    test = schematic.blocksData[location] * 16 +
                                            schematic.blocksData[((y - 1 - aux_y_start + begin_y[k]) *
                                                    schematic_length + z - aux_z_start + begin_z[j]) *
                                                    schematic_width + (x - aux_x_start + begin_x[i])];
                                }

                                newData[offset_meta] = test.byteValue();

                            } else {
                                if (schematic.blocksData[location] > 7) {
                                    test = (schematic.blocksData[location] - 0x10) * 16;
                                } else {
                                    test = schematic.blocksData[location] * 16;
                                }
                                newData[offset_meta] = test.byteValue();
                            }

                        } else {
                            newData[offset_meta] = schematic.blocksData[location];
                        }


                    }
                }

            }

            // The sub-chunk is stored back under the key it was read from, replacing the whole
            // value.
            db.put(KeyCompile.compileNewKey(coords.x + i, coords.z + j, NEW_BLOCK_DATA, (byte) (coords.y + k)), newData);
            System.out.println("Logger1: PUT " + (coords.x + i) + " | " + (coords.z + j));

            logger(3, 0, null);
        } catch (Exception e) {
            System.out.println("Logger1: lightner error: " + e);
            e.printStackTrace();
            throw e;
        }
    }


    /**
     * Legacy counterpart of writeChunk. One call writes a full-height column, with ids at x << 11
     * | z << 7 | y and data nibbles from 0x8000. The y range runs from start_height to
     * start_height + height, capped at 128. It runs the same passes as writeChunk except the
     * -0x05/-0x04 remap and the -0x59/0x60 data mirrors.
     */
    public void writeChunkLegacy(int schematic_width, int schematic_length, int schematic_height, int[] size_x, int[] size_z, int[] begin_x, int[] begin_z, int i, int j, Coordinates pasting_coords){
        byte[] data = db.get(KeyCompile.compileKey(coords.x + i, coords.z + j, BLOCK_DATA));
        try {
            if (data == null) {
                // A missing column is generated from firstChunkData, start_height and av_height.
                data = worldUtils.gen_chunk(start_height, av_height, firstChunkData);
            }
            int aux_x_start = 0, aux_z_start = 0;

            x_start = pasting_coords.x >= 0 ? Math.abs(pasting_coords.x % 16) : 16 - Math.abs(pasting_coords.x % 16);
            z_start = pasting_coords.z >= 0 ? Math.abs(pasting_coords.z % 16) : 16 - Math.abs(pasting_coords.z % 16);

            if (i == 0) {
                aux_x_start = x_start;
            } else if (i == size_x.length - 1) {
                aux_x_start = 0;
            } else {
                if (i != 0 & i != size_x.length - 1) {
                    aux_x_start = 0;
                }
            }
            if (j == 0) {
                aux_z_start = z_start;
            } else if (j == size_z.length - 1) {
                aux_z_start = 0;
            } else {
                if (j != 0 & j != size_z.length - 1) {
                    aux_z_start = 0;
                }
            }
            System.out.println("DEBUG1: X_start:" + aux_x_start + " Z_start: " + z_start);

            int size_x_end, size_y_end, size_z_end;
            if (i == size_x.length - 1) {
                if (schematic_width - size_x[0] == 0) {
                    size_x_end = aux_x_start + size_x[i];
                } else {
                    size_x_end = size_x[i];
                }
            } else {
                size_x_end = 16;
            }

            // Heights of 128 and above are dropped: a paste starting at 120 with height 20 stops
            // at 128.
            if (this.start_height + schematic_height < 128) {
                size_y_end = this.start_height + schematic_height;
            } else {
                size_y_end = 128;
            }

            if (j == size_z.length - 1) {
                if (schematic_length - size_z[0] == 0) {
                    size_z_end = aux_z_start + size_z[j];
                } else {
                    size_z_end = size_z[j];
                }
            } else {
                size_z_end = 16;
            }

            entitiesUtils.checkTileEntities(db, coords.x + i, coords.z + j,
                    (coords.x + i) * 16 + aux_x_start,
                    (coords.x + i) * 16 + size_x_end,
                    this.start_height,
                    size_y_end,
                    (coords.z + j) * 16 + aux_z_start,
                    (coords.z + j) * 16 + size_z_end);


            org.spout.nbt.CompoundTag tile;
            for (int x = aux_x_start; x < size_x_end; x++) {
                for (int z = aux_z_start; z < size_z_end; z++) {
                    for (int y = this.start_height; y < size_y_end; y++) {

                        // Example: x=1, z=2, y=3 gives 2048 + 256 + 3 = 2307.
                        int offset = x << 11 | z << 7 | y;

                        // y - start_height is the schematic layer; there is no y span offset
                        // because the whole height is in one column.
                        int location =
                                ((y - this.start_height) *
                                        schematic_length + z - aux_z_start + begin_z[j]) *
                                        schematic_width + (x - aux_x_start + begin_x[i]);

                        switch (schematic.blocksId[location]) {
                            case -0x44:
                                schematic.blocksId[location] = 0x55;
                                schematic.blocksData[location] = 0x0;
                                break;
                            case -0x43:
                                schematic.blocksId[location] = 0x55;
                                schematic.blocksData[location] = 0x0;
                                break;
                            case -0x42:
                                schematic.blocksId[location] = 0x55;
                                schematic.blocksData[location] = 0x0;
                                break;
                            case -0x41:
                                schematic.blocksId[location] = 0x55;
                                schematic.blocksData[location] = 0x0;
                                break;
                            case -0x40:
                                schematic.blocksId[location] = 0x55;
                                schematic.blocksData[location] = 0x0;
                                break;

                            case 0x17:
                                if (!(kostil_filename.contains("plan_10_0.schematic") | kostil_filename.contains("plan_10_1.schematic"))) {
                                    tile = null;
                                    tile = entitiesUtils.createEmptyDispenser(((coords.x + i) * 16 + x), (y), ((coords.z + j) * 16 + z));
                                    entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                }

                                break;
                            case 0x19:
                                tile = null;
                                tile = entitiesUtils.createMusic(((coords.x + i) * 16 + x), (y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case 0x1d:
                                int temp_data = schematic.blocksData[location];
                                if (temp_data >= 8) {
                                    test = temp_data - 8;
                                    schematic.blocksData[location] = test.byteValue();
                                    temp_data = schematic.blocksData[location];
                                }
                                switch (temp_data) {
                                    case 0x2:
                                        schematic.blocksData[location] = 0x3;
                                        temp_data = schematic.blocksData[location];
                                        break;
                                    case 0x3:
                                        schematic.blocksData[location] = 0x2;
                                        temp_data = schematic.blocksData[location];
                                        break;
                                    case 0x4:
                                        schematic.blocksData[location] = 0x5;
                                        temp_data = schematic.blocksData[location];
                                        break;
                                    case 0x5:
                                        schematic.blocksData[location] = 0x4;
                                        temp_data = schematic.blocksData[location];
                                        break;
                                }

                                tile = null;
                                tile = entitiesUtils.createPiston(x + (coords.x + i) * 16, y, z + (coords.z + j) * 16,
                                        0x1d, newversion);
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case 0x21:
                                temp_data = schematic.blocksData[location];
                                if (temp_data >= 8) {
                                    test = temp_data - 8;
                                    schematic.blocksData[location] = test.byteValue();
                                    temp_data = schematic.blocksData[location];
                                }
                                switch (temp_data) {
                                    case 0x2:
                                        schematic.blocksData[location] = 0x3;
                                        break;
                                    case 0x3:
                                        schematic.blocksData[location] = 0x2;
                                        break;
                                    case 0x4:
                                        schematic.blocksData[location] = 0x5;
                                        break;
                                    case 0x5:
                                        schematic.blocksData[location] = 0x4;
                                        break;
                                }

                                tile = null;
                                tile = entitiesUtils.createPiston(x + (coords.x + i) * 16, y, z + (coords.z + j) * 16,
                                        0x21, newversion);
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case 0x22:
                                temp_data = schematic.blocksData[location];
                                if (temp_data >= 8) {

                                    test = temp_data - 8;
                                    schematic.blocksData[location] = test.byteValue();
                                    temp_data = schematic.blocksData[location];

                                }
                                switch (temp_data) {
                                    case 0x2:
                                        schematic.blocksData[location] = 0x3;

                                        break;
                                    case 0x3:
                                        schematic.blocksData[location] = 0x2;
                                        break;
                                    case 0x4:
                                        schematic.blocksData[location] = 0x5;
                                        break;
                                    case 0x5:
                                        schematic.blocksData[location] = 0x4;
                                        break;
                                }

                                break;
                            case 0x36:
                                tile = null;
                                tile = entitiesUtils.createEmptyChest(((coords.x + i) * 16 + x), (y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case 0x3d:
                                tile = null;
                                tile = entitiesUtils.createEmptyFurnace(((coords.x + i) * 16 + x), y, ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case -106:
                                tile = null;
                                tile = entitiesUtils.createComparator(((coords.x + i) * 16 + x), y, ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case -107:
                                tile = null;
                                tile = entitiesUtils.createComparator(((coords.x + i) * 16 + x), y, ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case -105:
                                tile = null;
                                tile = entitiesUtils.createDaylightDetector(((coords.x + i) * 16 + x), y, ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case 0x2b:
                                switch (schematic.blocksData[location]) {
                                    case 0x6:
                                        schematic.blocksData[location] = 0x7;
                                        break;
                                    case 0x7:
                                        schematic.blocksData[location] = 0x6;
                                        break;
                                }
                                break;
                            case 0x2c:
                                switch (schematic.blocksData[location]) {
                                    case 0x6:
                                        schematic.blocksData[location] = 0x7;
                                        break;
                                    case 0x7:
                                        schematic.blocksData[location] = 0x6;
                                        break;
                                    case 0xe:
                                        schematic.blocksData[location] = 0xf;
                                        break;
                                    case 0xf:
                                        schematic.blocksData[location] = 0xe;
                                        break;
                                }
                                break;
                            case 0x74:
                                tile = null;
                                tile = entitiesUtils.createEmptyETable(((coords.x + i) * 16 + x), y, ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case 0x75:
                                tile = null;
                                tile = entitiesUtils.createEmptyBStand(((coords.x + i) * 16 + x), y, ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case -110:
                                tile = null;
                                tile = entitiesUtils.createEmptyChest(((coords.x + i) * 16 + x), y, ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case -116:
                                tile = null;
                                tile = entitiesUtils.createFlowerPlot(((coords.x + i) * 16 + x), y, ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case -0x62:
                                tile = null;
                                tile = entitiesUtils.createEmptyDropper(((coords.x + i) * 16 + x), y, ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case -102:
                                tile = null;
                                tile = entitiesUtils.createEmptyHopper(((coords.x + i) * 16 + x), y, ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                        }
                        for (int d = 0; d < dis_blocks.length; d++) {
                            if (schematic.blocksId[location] == dis_blocks[d] | schematic.blocksId[location] > 178 | (schematic.blocksId[location] < 0 & schematic.blocksId[location] >= -78)) {
                                schematic.blocksId[location] = 0x0;
                                schematic.blocksData[location] = 0x0;
                            }

                        }
                        switch (schematic.blocksId[location]) {
                            case -0x76:
                                schematic.blocksId[location] = 0x14;
                                break;
                            case -0x71:
                                switch (schematic.blocksData[location]) {
                                    case 0x1:
                                        schematic.blocksData[location] = 0x5;
                                        break;
                                    case 0x2:
                                        schematic.blocksData[location] = 0x4;
                                        break;
                                    case 0x3:
                                        schematic.blocksData[location] = 0x3;
                                        break;
                                    case 0x4:
                                        schematic.blocksData[location] = 0x2;
                                        break;
                                    case 0x5:
                                        schematic.blocksData[location] = 0x1;
                                        break;
                                }
                                break;
                            case -0x62:
                                schematic.blocksId[location] = 0x7d;
                                break;
                            case -0x60:
                                schematic.blocksId[location] = 0x66;
                                break;
                            case 0x13:
                                schematic.blocksId[location] = -0x56;
                                break;
                            case 0x17:
                                if (kostil_filename.contains("plan_10_0.schematic") | kostil_filename.contains("plan_10_1.schematic")) {
                                    schematic.blocksId[location] = -0x05;
                                }
                                break;
                            case 0x4d:
                                switch (schematic.blocksData[location]) {
                                    case 0x1:
                                        schematic.blocksData[location] = 0x5;
                                        break;
                                    case 0x2:
                                        schematic.blocksData[location] = 0x4;
                                        break;
                                    case 0x3:
                                        schematic.blocksData[location] = 0x3;
                                        break;
                                    case 0x4:
                                        schematic.blocksData[location] = 0x2;
                                        break;
                                    case 0x5:
                                        schematic.blocksData[location] = 0x1;
                                        break;
                                }
                                break;
                            case 0x5f:
                                schematic.blocksId[location] = 0x14;
                                break;
                            case 0x7d:
                                schematic.blocksId[location] = -0x63;
                                break;
                            case 0x7e:
                                schematic.blocksId[location] = -0x62;
                                break;
                        }
                        data[offset] = schematic.blocksId[location];

                        // Nibbles start at 0x8000, after 32768 ids, with 64 bytes per x/z
                        // position; x=1, z=2, y=5 gives 32768 + 1024 + 128 + 2 = 33922.
                        int offset_meta = 0x8000 + y / 2 + (x << 10) + (z << 6);

                        if (y % 2 == 1) {
                            // As in writeChunk, an odd y is combined with the block below when
                            // that block is part of the paste; otherwise the low half is 0.
                            if (y - 1 - this.start_height >= 0) {
                                if (schematic.blocksData[location] > 7) {
                                    test = (schematic.blocksData[location] - 0x10) * 16 +
                                            schematic.blocksData[((y - 1 - this.start_height) *
                                                    schematic_length + z - aux_z_start + begin_z[j]) *
                                                    schematic_width + (x - aux_x_start + begin_x[i])];
                                } else {
                                    test = schematic.blocksData[location] * 16 +
                                            schematic.blocksData[((y - 1 - this.start_height) *
                                                    schematic_length + z - aux_z_start + begin_z[j]) *
                                                    schematic_width + (x - aux_x_start + begin_x[i])];
                                }
                                data[offset_meta] = test.byteValue();
                            } else {
                                if (schematic.blocksData[location] > 7) {
                                    test = (schematic.blocksData[location] - 0x10) * 16;
                                } else {
                                    test = schematic.blocksData[location] * 16;
                                }

                                data[offset_meta] = test.byteValue();
                            }


                        } else {
                            data[offset_meta] = schematic.blocksData[location];
                        }
                    }
                }
            }
            // The column is stored back under its BLOCK_DATA key, replacing the whole value.
            db.put(KeyCompile.compileKey(coords.x + i, coords.z + j, BLOCK_DATA), data);
            System.out.println("Logger1: PUT " + (coords.x + i) + " | " + (coords.z + j));
            logger(3, 0, null);
        } catch (Exception e) {
            System.out.println("Logger1: lightner error: " + e);
            e.printStackTrace();
            throw e;
        }


    }

    /**
     * Paletted counterpart of writeChunk. It decodes the stored sub-chunk, or generates one, and
     * places each schematic palette entry at its local position with setBlockInChunk. Tile
     * entities are created by block id string. Palette entries no longer referenced are dropped
     * before the sub-chunk is re-encoded and stored. No id or data remapping happens here.
     */
    public void writeChunkPaletted(int schematic_width, int schematic_length, int schematic_height, int[] size_x, int[] size_y, int[] size_z, int[] begin_x, int[] begin_y, int[] begin_z, int i, int k, int j, Coordinates pasting_coords) {
        byte[] data = db.get(KeyCompile.compileNewKey(coords.x + i, coords.z + j, NEW_BLOCK_DATA, (byte) (coords.y + k)));
        PalettedChunkData newData = null;
        int blocksPlaced = 0;
        // The empty chunk made for a missing sub-chunk is replaced below by generated filler,
        // after gen_lower_chunks has run.
        if(data == null){
            newData = new PalettedChunkData(true);
        }else{
            newData = palettedFormatHelper.getDataFromSubChunk(data);
        }

        try {
            if(k == 0){
                // For the bottom span of each column, the sub-chunks below the paste are filled
                // first.
                worldUtils.gen_lower_chunks(db, coords.x + i, coords.y + k, coords.z + j, this.typeData, av_height, palettedVersion);
            }
            if(data == null){
                // Filler uses av_height as it stands when the sub-chunk is reached.
                newData = worldUtils.createPalettedChunk(coords.y + k, av_height);
            }
            int aux_x_start = 0, aux_z_start = 0, aux_y_start = 0;

            x_start = pasting_coords.x >= 0 ? Math.abs(pasting_coords.x % 16) : 16 - Math.abs(pasting_coords.x % 16);
            y_start = pasting_coords.y >= 0 ? Math.abs(pasting_coords.y % 16) : 16 - Math.abs(pasting_coords.y % 16);
            z_start = pasting_coords.z >= 0 ? Math.abs(pasting_coords.z % 16) : 16 - Math.abs(pasting_coords.z % 16);

            if (i == 0) {
                aux_x_start = x_start;
            } else if (i == size_x.length - 1) {
                aux_x_start = 0;
            } else {
                if (i != 0 & i != size_x.length - 1) {
                    aux_x_start = 0;
                }
            }
            if (j == 0) {
                aux_z_start = z_start;
            } else if (j == size_z.length - 1) {
                aux_z_start = 0;
            } else {
                if (j != 0 & j != size_z.length - 1) {
                    aux_z_start = 0;
                }
            }
            System.out.println("DEBUG1: X_start:" + aux_x_start + " Z_start: " + z_start);
            if (k == 0) {
                aux_y_start = y_start;
            } else if (k == size_y.length - 1) {
                aux_y_start = 0;
            } else {
                if (k != 0 & k != size_y.length - 1) {
                    aux_y_start = 0;
                }
            }


            int size_x_end, size_y_end, size_z_end;
            if (i == size_x.length - 1) {
                if (schematic_width - size_x[0] == 0) {
                    size_x_end = aux_x_start + size_x[i];
                } else {
                    size_x_end = size_x[i];
                }
            } else {
                size_x_end = 16;
            }

            if (k == size_y.length - 1) {
                if (schematic_height - size_y[0] == 0) {
                    size_y_end = aux_y_start + size_y[k];
                } else {
                    size_y_end = size_y[k];
                }
            } else {
                size_y_end = 16;
            }

            if (j == size_z.length - 1) {
                if (schematic_length - size_z[0] == 0) {
                    size_z_end = aux_z_start + size_z[j];
                } else {
                    size_z_end = size_z[j];
                }
            } else {
                size_z_end = 16;
            }
            entitiesUtils.checkTileEntities(db, coords.x + i, coords.z + j,
                    (coords.x + i) * 16 + aux_x_start,
                    (coords.x + i) * 16 + size_x_end,
                    (coords.y + k) * 16 + aux_y_start,
                    (coords.y + k) * 16 + size_y_end,
                    (coords.z + j) * 16 + aux_z_start,
                    (coords.z + j) * 16 + size_z_end);
            org.spout.nbt.CompoundTag tile;
            for (int x = aux_x_start; x < size_x_end; x++) {
                for (int z = aux_z_start; z < size_z_end; z++) {
                    for (int y = aux_y_start; y < size_y_end; y++) {

                        int offset = x * 16 * 16 + y + z * 16 + 1;

                        int location = ((y - aux_y_start + begin_y[k]) *
                                schematic_length + z - aux_z_start + begin_z[j]) *
                                schematic_width + (x - aux_x_start + begin_x[i]);
                        // Tile entities are chosen by the entry's id string; ids with no case only
                        // place the block. The plan_10 exception for dispensers applies here too.
                        switch (schematicPalette.get(location).id) {
                            case "minecraft:noteblock":
                                tile = null;
                                tile = entitiesUtils.createMusic(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case "minecraft:flower_pot":
                                tile = null;
                                tile = entitiesUtils.createFlowerPlot(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case "minecraft:powered_comparator":
                                tile = null;
                                tile = entitiesUtils.createComparator(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case "minecraft:unpowered_comparator":
                                tile = null;
                                tile = entitiesUtils.createComparator(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case "minecraft:daylight_detector":
                                tile = null;
                                tile = entitiesUtils.createDaylightDetector(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case "minecraft:enchanting_table":
                                tile = null;
                                tile = entitiesUtils.createEmptyETable(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case "minecraft:brewing_stand":
                                tile = null;
                                tile = entitiesUtils.createEmptyBStand(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case "minecraft:trapped_chest":
                                tile = null;
                                tile = entitiesUtils.createEmptyChest(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case "minecraft:dropper":
                                tile = null;
                                tile = entitiesUtils.createEmptyDropper(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case "minecraft:dispenser":
                                if (!(kostil_filename.contains("plan_10_0.schematic") | kostil_filename.contains("plan_10_1.schematic"))) {
                                    tile = null;
                                    tile = entitiesUtils.createEmptyDispenser(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                    entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                }
                                break;
                            case "minecraft:hopper":
                                tile = null;
                                tile = entitiesUtils.createEmptyHopper(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case "minecraft:furnace":
                                tile = null;
                                tile = entitiesUtils.createEmptyFurnace(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case "minecraft:chest":
                                tile = null;
                                tile = entitiesUtils.createEmptyChest(((coords.x + i) * 16 + x), ((coords.y + k) * 16 + y), ((coords.z + j) * 16 + z));
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case "minecraft:sticky_piston":
                                tile = null;
                                tile = entitiesUtils.createPiston(x + (coords.x + i) * 16, y + (coords.y + k) * 16, z + (coords.z + j) * 16,
                                        0x1d, newversion);
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            case "minecraft:piston":
                                tile = null;
                                tile = entitiesUtils.createPiston(x + (coords.x + i) * 16, y + (coords.y + k) * 16, z + (coords.z + j) * 16,
                                        0x21, newversion);
                                entitiesUtils.writeTileEntitity(db, tile, i, j, coords);
                                break;
                            default:
                                break;
                        }
                        PaletteEntry pE = schematicPalette.get(location);
                        // setBlockInChunk returns the updated chunk, which replaces newData for
                        // the next block.
                        newData = palettedFormatHelper.setBlockInChunk(newData, pE, x, y, z);
                        blocksPlaced++;
                    }
                }
            }
            // Unused palette entries are dropped from the finished chunk before it is encoded.
            PalettedChunkData cleanedBlocks = palettedFormatHelper.removeUnusedBlocks(newData);
            byte[] result = palettedFormatHelper.writeDataToSubchunk(cleanedBlocks);
            // Replaces the stored sub-chunk under the key it was read from.
            db.put(KeyCompile.compileNewKey(coords.x + i, coords.z + j, NEW_BLOCK_DATA, (byte) (coords.y + k)), result);
            System.out.println("Logger1: PUT " + (coords.x + i) + " | " + (coords.z + j));

            logger(3, 0, null);
        } catch (Exception e) {
            System.out.println("Logger1: lightner error: " + e);
            // The rethrow sends the failure to the catch in build_house, which logs it and sets
            // player_in_mcpe_ex.
            throw e;
        }
    }
}

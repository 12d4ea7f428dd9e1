/*
 * Reads, filters and writes one stored record of NBT block-entity compounds in a LevelDB store,
 * and builds such compounds for individual blocks. The record sits under a 9-byte key made of two
 * ints, x and z, plus a tag byte. Its value is a run of NBT compounds stored back to back with no
 * count or separator. checkTileEntities decodes that run and writes back only the entries outside
 * a given box. writeTileEntitity re-encodes the existing entries and appends one new compound
 * after them. The create methods return unnamed compounds carrying an id string, isMovable 1 and
 * x/y/z ints, ready to hand to writeTileEntitity.
 */
package com.miveno.mcredstone.builder.helpers;

import com.litl.leveldb.DB;
import com.litl.leveldb.WriteBatch;
import com.miveno.mcredstone.builder.classes.Coordinates;
import com.miveno.mcredstone.builder.classes.Vector3f;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.spout.nbt.ByteTag;
import org.spout.nbt.CompoundTag;
import org.spout.nbt.FloatTag;
import org.spout.nbt.IntTag;
import org.spout.nbt.ListTag;
import org.spout.nbt.ShortTag;
import org.spout.nbt.StringTag;
import org.spout.nbt.Tag;
import org.spout.nbt.stream.NBTInputStream;
import org.spout.nbt.stream.NBTOutputStream;

public class EntitiesUtils {
    /**
     * Two 4-byte ints plus one tag byte make up the key length.
     */
    private static final int KEY_SIZE = 9;

    /**
     * Packs x, then z, as little-endian ints, followed by the tag byte; for example x=1, z=-1, tag
     * 49 gives bytes 01 00 00 00 FF FF FF FF 31.
     */
    private static byte[] compileKey(int x, int z, byte tag) {
        return ByteBuffer.allocate(KEY_SIZE).order(ByteOrder.LITTLE_ENDIAN).putInt(x).putInt(z).put(tag).array();
    }

    /**
     * Tag byte appended to every key this class reads or writes, so all its methods address the
     * same kind of record.
     */
    private static final byte TILE_DATA = 49;

    /**
     * Removes from the record at key (x, z) each compound whose position lies inside the box
     * x1..x2, y1..y2, z1..z2, and stores the rest; if none remain, the key is deleted. A missing
     * record leaves the store untouched, and any exception is printed and swallowed rather than
     * thrown.
     */
    public void checkTileEntities(DB db, int x, int z, int x1, int x2, int y1, int y2, int z1, int z2) {
        List<Vector3f> positions = new ArrayList<>();
        List<CompoundTag> tags = new ArrayList<>();
        try {
            byte[] bytes = db.get(compileKey(x, z, TILE_DATA));
            if (bytes != null) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ByteArrayInputStream bis = new ByteArrayInputStream(bytes);

                // Compounds are concatenated, so decoding runs until the input buffer is
                // exhausted; each pass opens a fresh NBT reader over the same byte stream, which
                // continues where the previous read stopped.
                while (bis.available() > 0) {
                    Vector3f vec = new Vector3f();
                    CompoundTag tile = (CompoundTag) new NBTInputStream(bis, false, true).readTag();
                    // Only the fields named x, y and z are used, each cast to IntTag; a tag of
                    // another type under one of those names throws ClassCastException, which the
                    // outer catch reports, and the store is not changed.
                    for (Iterator<Tag> it = tile.getValue().iterator(); it.hasNext(); ) {
                        Tag t = it.next();
                        String name = t.getName();
                        if (name.equals("x"))
                            vec.setX(((IntTag) t).getValue());
                        if (name.equals("y"))
                            vec.setY(((IntTag) t).getValue());
                        if (name.equals("z"))
                            vec.setZ(((IntTag) t).getValue());
                    }

                    // positions and tags are filled in step, so index i refers to the same
                    // compound in both lists.
                    positions.add(vec);
                    tags.add(tile);
                }
                // Keep only the tile entities that lie outside the given area
                for (int i = 0; i < positions.size(); i++) {
                    // The x and z bounds accept either order: when x1 < x2 the inside range is x1
                    // <= bx < x2, otherwise x2 < bx <= x1. For example, x1=10, x2=4 counts
                    // bx=5..10 as inside and bx=4 as outside; with x1 == x2 no bx is inside.
                    int xCheck = ((x1 < x2) ? (((positions.get(i).getBlockX() >= x1) ? 1 : 0) & ((positions.get(i).getBlockX() < x2) ? 1 : 0)) : (((positions.get(i).getBlockX() <= x1) ? 1 : 0) & ((positions.get(i).getBlockX() > x2) ? 1 : 0)));
                    // The y range is only tested as y1 <= by < y2, so with y1 >= y2 no compound
                    // counts as inside and every one is kept.
                    int yCheck = ((positions.get(i).getBlockY() >= y1) ? 1 : 0) & ((positions.get(i).getBlockY() < y2) ? 1 : 0);
                    int zCheck = ((z1 < z2) ? (((positions.get(i).getBlockZ() >= z1) ? 1 : 0) & ((positions.get(i).getBlockZ() < z2) ? 1 : 0)) : (((positions.get(i).getBlockZ() <= z1) ? 1 : 0) & ((positions.get(i).getBlockZ() > z2) ? 1 : 0)));
                    // Each check is 0 or 1, so the AND is 1 only when all three ranges contain the
                    // block; compounds giving 0 are re-serialised in their original order.
                    if ((xCheck & yCheck & zCheck) == 0) {
                        (new NBTOutputStream(bos, false, true)).writeTag(tags.get(i));
                    }
                }
                // An empty output means every compound was inside the box, so the key is removed
                // instead of stored with an empty value.
                if (bos.size() == 0) {
                    db.delete(compileKey(x, z, TILE_DATA));
                } else {
                    // The filtered bytes replace the old value under the same key in a single
                    // batch write.
                    WriteBatch wb = new WriteBatch();
                    wb.put(ByteBuffer.wrap(compileKey(x, z, TILE_DATA)), ByteBuffer.wrap(bos.toByteArray()));
                    db.write(wb);
                    wb.close();
                }
                bos.close();
                bis.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Error in clearTileEntity");
        }
    }

    /**
     * Builds a comparator compound for block (x, y, z) with OutputSignal 0; nothing reaches the
     * store until the tag is passed to writeTileEntitity.
     */
    public CompoundTag createComparator(int x, int y, int z) {
        IntTag OutputSignal = new IntTag("OutputSignal", 0);
        StringTag id = new StringTag("id", "Comparator");
        ByteTag isMovable = new ByteTag("isMovable", (byte) 1);
        IntTag x_value = new IntTag("x", x);
        IntTag y_value = new IntTag("y", y);
        IntTag z_value = new IntTag("z", z);

        List<Tag> tagList = new ArrayList<>();
        tagList.add(OutputSignal);
        tagList.add(id);
        tagList.add(isMovable);
        tagList.add(x_value);
        tagList.add(y_value);
        tagList.add(z_value);
        // The root compound is given an empty name.
        CompoundTag comp = new CompoundTag("", tagList);
        return comp;
    }

    /**
     * Same layout as the comparator compound without OutputSignal: only id, isMovable and the
     * position.
     */
    public CompoundTag createDaylightDetector(int x, int y, int z) {
        StringTag id = new StringTag("id", "DaylightDetector");
        ByteTag isMovable = new ByteTag("isMovable", (byte) 1);
        IntTag x_value = new IntTag("x", x);
        IntTag y_value = new IntTag("y", y);
        IntTag z_value = new IntTag("z", z);

        List<Tag> tagList = new ArrayList<>();
        tagList.add(id);
        tagList.add(isMovable);
        tagList.add(x_value);
        tagList.add(y_value);
        tagList.add(z_value);
        CompoundTag comp = new CompoundTag("", tagList);
        return comp;
    }

    /**
     * Brewing stand compound with CookTime 0 and an empty Items list declared with ByteTag as its
     * element type.
     */
    public CompoundTag createEmptyBStand(int x, int y, int z) {
        ShortTag CookTime = new ShortTag("CookTime", (short) 0);
        ListTag<ByteTag> Items = new ListTag("Items", ByteTag.class, new ArrayList());
        StringTag id = new StringTag("id", "BrewingStand");
        ByteTag isMovable = new ByteTag("isMovable", (byte) 1);
        IntTag x_value = new IntTag("x", x);
        IntTag y_value = new IntTag("y", y);
        IntTag z_value = new IntTag("z", z);

        List<Tag> tagList = new ArrayList<>();
        tagList.add(CookTime);
        tagList.add(Items);
        tagList.add(id);
        tagList.add(isMovable);
        tagList.add(x_value);
        tagList.add(y_value);
        tagList.add(z_value);
        CompoundTag comp = new CompoundTag("", tagList);
        return comp;
    }

    /**
     * Chest, dispenser and dropper compounds share one layout, an empty Items list plus id,
     * isMovable and position, and differ only in the id string.
     */
    public CompoundTag createEmptyChest(int x, int y, int z) {
        ListTag<ByteTag> Items = new ListTag("Items", ByteTag.class, new ArrayList());
        StringTag id = new StringTag("id", "Chest");
        ByteTag isMovable = new ByteTag("isMovable", (byte) 1);
        IntTag x_value = new IntTag("x", x);
        IntTag y_value = new IntTag("y", y);
        IntTag z_value = new IntTag("z", z);

        List<Tag> tagList = new ArrayList<>();
        tagList.add(Items);
        tagList.add(id);
        tagList.add(isMovable);
        tagList.add(x_value);
        tagList.add(y_value);
        tagList.add(z_value);
        CompoundTag comp = new CompoundTag("", tagList);
        return comp;
    }

    /**
     * Same fields as createEmptyChest, with id Dispenser.
     */
    public CompoundTag createEmptyDispenser(int x, int y, int z) {
        ListTag<ByteTag> Items = new ListTag("Items", ByteTag.class, new ArrayList());
        StringTag id = new StringTag("id", "Dispenser");
        ByteTag isMovable = new ByteTag("isMovable", (byte) 1);
        IntTag x_value = new IntTag("x", x);
        IntTag y_value = new IntTag("y", y);
        IntTag z_value = new IntTag("z", z);

        List<Tag> tagList = new ArrayList<>();
        tagList.add(Items);
        tagList.add(id);
        tagList.add(isMovable);
        tagList.add(x_value);
        tagList.add(y_value);
        tagList.add(z_value);
        CompoundTag comp = new CompoundTag("", tagList);
        return comp;
    }

    /**
     * Same fields as createEmptyChest, with id Dropper.
     */
    public CompoundTag createEmptyDropper(int x, int y, int z) {
        ListTag<ByteTag> Items = new ListTag("Items", ByteTag.class, new ArrayList());
        StringTag id = new StringTag("id", "Dropper");
        ByteTag isMovable = new ByteTag("isMovable", (byte) 1);
        IntTag x_value = new IntTag("x", x);
        IntTag y_value = new IntTag("y", y);
        IntTag z_value = new IntTag("z", z);

        List<Tag> tagList = new ArrayList<>();
        tagList.add(Items);
        tagList.add(id);
        tagList.add(isMovable);
        tagList.add(x_value);
        tagList.add(y_value);
        tagList.add(z_value);
        CompoundTag comp = new CompoundTag("", tagList);
        return comp;
    }

    /**
     * Enchanting table compound holds no fields beyond id, isMovable and position.
     */
    public CompoundTag createEmptyETable(int x, int y, int z) {
        StringTag id = new StringTag("id", "EnchantTable");
        ByteTag isMovable = new ByteTag("isMovable", (byte) 1);
        IntTag x_value = new IntTag("x", x);
        IntTag y_value = new IntTag("y", y);
        IntTag z_value = new IntTag("z", z);
        List<Tag> tagList = new ArrayList<>();
        tagList.add(id);
        tagList.add(isMovable);
        tagList.add(x_value);
        tagList.add(y_value);
        tagList.add(z_value);
        CompoundTag comp = new CompoundTag("", tagList);
        return comp;
    }

    /**
     * Furnace compound starts with BurnDuration, BurnTime and CookTime all set to short 0, ahead
     * of an empty Items list.
     */
    public CompoundTag createEmptyFurnace(int x, int y, int z) {
        ShortTag BurnDuration = new ShortTag("BurnDuration", (short) 0);
        ShortTag BurnTime = new ShortTag("BurnTime", (short) 0);
        ShortTag CookTime = new ShortTag("CookTime", (short) 0);
        ListTag<ByteTag> Items = new ListTag("Items", ByteTag.class, new ArrayList());
        StringTag id = new StringTag("id", "Furnace");
        ByteTag isMovable = new ByteTag("isMovable", (byte) 1);
        IntTag x_value = new IntTag("x", x);
        IntTag y_value = new IntTag("y", y);
        IntTag z_value = new IntTag("z", z);
        List<Tag> tagList = new ArrayList<>();
        tagList.add(BurnDuration);
        tagList.add(BurnTime);
        tagList.add(CookTime);
        tagList.add(Items);
        tagList.add(id);
        tagList.add(isMovable);
        tagList.add(x_value);
        tagList.add(y_value);
        tagList.add(z_value);
        CompoundTag comp = new CompoundTag("", tagList);
        return comp;
    }

    /**
     * Hopper compound adds TransferCooldown 0 after the empty Items list.
     */
    public CompoundTag createEmptyHopper(int x, int y, int z) {
        ListTag<ByteTag> Items = new ListTag("Items", ByteTag.class, new ArrayList());
        IntTag TransferCooldown = new IntTag("TransferCooldown", 0);
        StringTag id = new StringTag("id", "Hopper");
        ByteTag isMovable = new ByteTag("isMovable", (byte) 1);
        IntTag x_value = new IntTag("x", x);
        IntTag y_value = new IntTag("y", y);
        IntTag z_value = new IntTag("z", z);
        List<Tag> tagList = new ArrayList<>();
        tagList.add(Items);
        tagList.add(TransferCooldown);
        tagList.add(id);
        tagList.add(isMovable);
        tagList.add(x_value);
        tagList.add(y_value);
        tagList.add(z_value);
        CompoundTag comp = new CompoundTag("", tagList);
        return comp;
    }

    /**
     * Same minimal layout as createEmptyETable, with id FlowerPot.
     */
    public CompoundTag createFlowerPlot(int x, int y, int z) {
        StringTag id = new StringTag("id", "FlowerPot");
        ByteTag isMovable = new ByteTag("isMovable", (byte) 1);
        IntTag x_value = new IntTag("x", x);
        IntTag y_value = new IntTag("y", y);
        IntTag z_value = new IntTag("z", z);
        List<Tag> tagList = new ArrayList<>();
        tagList.add(id);
        tagList.add(isMovable);
        tagList.add(x_value);
        tagList.add(y_value);
        tagList.add(z_value);
        CompoundTag comp = new CompoundTag("", tagList);
        return comp;
    }

    /**
     * Note-block compound with id Music; note starts at byte 0 and sits between isMovable and the
     * position.
     */
    public CompoundTag createMusic(int x, int y, int z) {
        StringTag id = new StringTag("id", "Music");
        ByteTag isMovable = new ByteTag("isMovable", (byte) 1);
        ByteTag note = new ByteTag("note", (byte) 0);
        IntTag x_value = new IntTag("x", x);
        IntTag y_value = new IntTag("y", y);
        IntTag z_value = new IntTag("z", z);
        List<Tag> tagList = new ArrayList<>();
        tagList.add(id);
        tagList.add(isMovable);
        tagList.add(note);
        tagList.add(x_value);
        tagList.add(y_value);
        tagList.add(z_value);
        CompoundTag comp = new CompoundTag("", tagList);
        return comp;
    }

    /**
     * blockId only sets Sticky: 29 gives 1 and any other value gives 0. When newVersion is true,
     * LastRedstoneStrength and needsUpdate are left out, so the compound has 12 fields instead of
     * 14.
     */
    public CompoundTag createPiston(int x, int y, int z, int blockId, boolean newVersion) {
        ByteTag LastRedstoneStrength = new ByteTag("LastRedstoneStrength", (byte) 0);
        ByteTag NeedsUpdate = new ByteTag("needsUpdate", (byte) 1);
        ListTag<ByteTag> AttachedBlocks = new ListTag("AttachedBlocks", ByteTag.class, new ArrayList());
        ListTag<ByteTag> BreakBlocks = new ListTag("BreakBlocks", ByteTag.class, new ArrayList());
        FloatTag LastProgress = new FloatTag("LastProgress", 0.0F);
        ByteTag NewState = new ByteTag("NewState", (byte) 0);
        ByteTag Progress = new ByteTag("Progress", (byte) 0);
        ByteTag State = new ByteTag("State", (byte) 0);
        ByteTag sticky = new ByteTag("Sticky", (byte) (blockId == 29 ? 1 : 0));
        StringTag id = new StringTag("id", "PistonArm");
        ByteTag isMovable = new ByteTag("isMovable", (byte) 1);
        IntTag x_value = new IntTag("x", x);
        IntTag y_value = new IntTag("y", y);
        IntTag z_value = new IntTag("z", z);
        List<Tag> tagList = new ArrayList<>();
        tagList.add(AttachedBlocks);
        tagList.add(BreakBlocks);
        tagList.add(LastProgress);
        // The optional fields are inserted at fixed places in the list rather than appended at the
        // end, so the field order depends on newVersion.
        if (!newVersion)
            tagList.add(LastRedstoneStrength);
        tagList.add(NewState);
        tagList.add(Progress);
        tagList.add(State);
        tagList.add(sticky);
        tagList.add(id);
        tagList.add(isMovable);
        if (!newVersion)
            tagList.add(NeedsUpdate);
        tagList.add(x_value);
        tagList.add(y_value);
        tagList.add(z_value);
        CompoundTag comp = new CompoundTag("", tagList);
        return comp;
    }

    /**
     * Appends tag to the record keyed by (coordinates.x + xOffset, coordinates.z + zOffset). No
     * check is made for a compound already at the same position, so two calls for one block store
     * two compounds. Exceptions are printed and swallowed.
     */
    public void writeTileEntitity(DB db, CompoundTag tag, int xOffset, int zOffset, Coordinates coordinates) {
        try {
            byte[] bytes = db.get(compileKey(coordinates.x + xOffset, coordinates.z + zOffset, TILE_DATA));
            // With no record yet, the new compound alone becomes the value.
            if (bytes == null) {
                WriteBatch btch = new WriteBatch();
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                (new NBTOutputStream(bos, false, true)).writeTag(tag);
                btch.put(ByteBuffer.wrap(compileKey(coordinates.x + xOffset, coordinates.z + zOffset, TILE_DATA)), ByteBuffer.wrap(bos.toByteArray()));
                db.write(btch);
                bos.close();
                btch.close();
            } else {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
                // Existing compounds are decoded and re-encoded one by one into bos, so the new
                // tag lands after them; an unreadable entry is rethrown, the outer catch reports
                // it, and nothing is written.
                while (bis.available() > 0) {
                    try {
                        CompoundTag tile = (CompoundTag) new NBTInputStream(bis, false, true).readTag();
                        (new NBTOutputStream(bos, false, true)).writeTag(tile);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        throw ex;
                    }
                }
                WriteBatch btch = new WriteBatch();
                (new NBTOutputStream(bos, false, true)).writeTag(tag);
                btch.put(ByteBuffer.wrap(compileKey(coordinates.x + xOffset, coordinates.z + zOffset, TILE_DATA)), ByteBuffer.wrap(bos.toByteArray()));
                db.write(btch);
                bos.close();
                bis.close();
                btch.close();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            System.out.println("Error in writeTileEntity");
        }
    }
}

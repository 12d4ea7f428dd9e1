/*
 * Builds an integer version number from a world's level.dat. It reads the root compound after a
 * fixed header and appends the parts of the lastOpenedWithVersion list to a fixed digit prefix.
 */
package com.miveno.mcredstone.builder.helpers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import org.spout.nbt.CompoundTag;
import org.spout.nbt.IntTag;
import org.spout.nbt.ListTag;
import org.spout.nbt.Tag;
import org.spout.nbt.stream.NBTInputStream;

public class MapVersionHelper {

    /**
     * Drops the last three characters of mapPath and appends level.dat, so /w/db/ becomes
     * /w/level.dat. Returns 0 if any IOException occurs.
     */
    public int getWorldVersion(String mapPath) {
        // The result always starts with these digits, and the version parts are appended after
        // them.
        String versionCode = "87";
        try {
            String levelPath = mapPath.substring(0, mapPath.length() - 3).concat("level.dat");
            File file = new File(levelPath);
            FileInputStream fis = new FileInputStream(file);
            BufferedInputStream bis = new BufferedInputStream(fis);
            CompoundTag compound;
            try {
                // Skip the 8-byte level.dat header
                bis.skip(8l);
                NBTInputStream nbtis = new NBTInputStream(bis,false,true);
                compound = (CompoundTag) nbtis.readTag();
                nbtis.close();
            } finally {
                fis.close();
            }

            for (Iterator<Tag> it = compound.getValue().iterator(); it.hasNext(); ) {
                Tag t = it.next();
                String name = t.getName();
                if (name.equals("lastOpenedWithVersion")) {
                    System.out.println("CLASS:" + t.getClass());
                    List<IntTag> values = ((ListTag)t).getValue();
                    boolean first = true;
                    for (IntTag value : values) {
                        int part = value.getValue();
                        // Every part after the first that is below 10 is zero-padded to two
                        // digits, so [1, 2, 0, 31] yields 87 + 1 + 02 + 00 + 31, which is
                        // 871020031.
                        if (part<10 && !first) {
                            versionCode += "0"+part;
                        } else {
                            versionCode+=part;
                            first = false;
                        }
                    }

                }
            }

            bis.close();
            // Without a lastOpenedWithVersion entry, only the prefix is parsed.
            return Integer.parseInt(versionCode);

        } catch (IOException e) {
            e.printStackTrace();
        }


        return 0;
    }

}

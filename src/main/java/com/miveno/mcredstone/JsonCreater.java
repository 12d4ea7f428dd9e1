/*
 * Fills in building sizes in the bundled plan list by reading each plan's schematic file, then
 * writes the updated JSON to external storage. create parses document.json from the assets. It
 * walks arrays named pack_0 up to pack_(packCount-1), opens the matching plan_i_j.schematic
 * asset for each entry, and reads its NBT Width, Height and Length. These values overwrite the
 * entry's size array in the order length, width, height, and the full JSON is then saved
 * through mCreateAndSaveFile.
 */
package com.miveno.mcredstone;

import android.content.Context;
import android.os.Environment;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.jnbt.CompoundTag;
import org.jnbt.NBTInputStream;
import org.jnbt.ShortTag;
import org.jnbt.Tag;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class is responsible for generating JSon with the sizes of the schematics.
 *
 */
public class JsonCreater {
    private Context mContext;

    public JsonCreater(Context context) {
        this.mContext = context;
    }

    private static Tag getChildTag( Map<String, Tag> items, String key, Class<? extends Tag> expected) {
        return items.get(key);
    }

    public boolean create(int packCount) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(loadJSONFromAssets());
            //Loop over packs
                for (int i = 0; i < packCount; i++) {
                    JSONArray m_jArry = null;
                    try {
                        m_jArry = jsonObject.getJSONArray("pack_"+ i);
                        // Loop over plans
                        for (int j = 0; j < m_jArry.length(); j++) {
                            JSONObject jo_inside = m_jArry.getJSONObject(j);
                            JSONArray size = jo_inside.getJSONArray("size");
                            //Get NBT file
                            String schematic = "plan_" + i + "_" + j + ".schematic";
                            InputStream inputStream = mContext.getAssets().open(schematic);
                            NBTInputStream nbt = new NBTInputStream(inputStream);
                            CompoundTag backuptag = (CompoundTag) nbt.readTag();
                            Map<String, Tag> tagCollection = backuptag.getValue();
                            Short Width = (Short) getChildTag(tagCollection, "Width", ShortTag.class).getValue();
                            Short Height = (Short) getChildTag(tagCollection, "Height", ShortTag.class).getValue();
                            Short Length = (Short) getChildTag(tagCollection, "Length", ShortTag.class).getValue();
                            size.put(0, Length.shortValue());
                            size.put(1, Width.shortValue());
                            size.put(2, Height.shortValue());
                            nbt.close();
                            inputStream.close();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    System.out.println("ADDED!: " + i);
                }
                System.out.println("ADDED!: LAST");
                mCreateAndSaveFile(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public String loadJSONFromAssets() {
        String json = null;
        try {
            InputStream is = mContext.getAssets().open("document.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Method is responsible for generating JSon file.
     *
     * @param data is the JSon text to write.
     */
    public void mCreateAndSaveFile(String data) {
        try {
            FileWriter writer = new FileWriter(Environment.getExternalStorageDirectory().toString() + "/games/output.json");
            writer.write(data);
            writer.flush();
            writer.close();
            System.out.println("FILE: SAVED");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}

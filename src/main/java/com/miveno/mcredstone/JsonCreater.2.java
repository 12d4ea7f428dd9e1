/*
 * Fills in building sizes in the bundled plan list by reading each plan's schematic file, then
 * writes the updated JSON to external storage. create parses document.json from the assets. It
 * walks arrays named pack_0 up to pack_(max_pack_count-1), opens the matching plan_j_i.schematic
 * asset for each entry, and reads its NBT Width, Height and Length. These values overwrite the
 * entry's size array, and the full JSON is then saved through mCreateAndSaveFile.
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

public class JsonCreater {
	
	private Context mContext;
	
	  public JsonCreater(Context context) {
	    this.mContext = context;
	  }
	
	/**
	 * Returns the map entry for key, or null when absent; the expected class is not checked, so
	 * the caller's cast decides whether the type fits.
	 */
	private static Tag getChildTag(Map<String, Tag> items, String key, Class<? extends Tag> expected) {
		Tag tag = items.get(key);
		return tag;
	}
	
	public boolean create(int max_pack_count){
		try {
			JSONObject settings_obj = new JSONObject(loadJSONFromAssets());
			for (int j = 0; j < max_pack_count; j++) {
				try {
					// A missing pack key throws JSONException, which the inner catch handles, so
					// only that pack is skipped and the loop moves to the next j.
					JSONArray plans_array = settings_obj.getJSONArray("pack_" +j);
					for (int i = 0; i < plans_array.length(); i++) {
						// get size array
						JSONObject plan = plans_array.getJSONObject(i);
						JSONArray size_array = plan.getJSONArray("size");
						
						// The asset name is derived from pack and plan index, e.g. j=2, i=1 gives
						// "plan_2_1.schematic".
						String schematicID = "plan_" +j +"_" +i + ".schematic";
						
						InputStream fs = mContext.getAssets().open(schematicID);
						
						final NBTInputStream nbtStream = new NBTInputStream(fs);
						// The schematic's root tag is read as a compound whose value map holds the
						// named child tags.
						CompoundTag backuptag = (CompoundTag) nbtStream.readTag();
						final Map<String, Tag> tagCollection = backuptag.getValue();
						
						final short width = (Short) getChildTag(tagCollection, "Width", ShortTag.class).getValue();
						final short height = (Short) getChildTag(tagCollection, "Height", ShortTag.class).getValue();
						final short length = (Short) getChildTag(tagCollection, "Length", ShortTag.class).getValue();   
						
						// The size array is written in the order length, width, height; put at an
						// existing index replaces that value, so a schematic with Width 5, Height
						// 3, Length 7 gives [7, 5, 3].
						size_array.put(0, (int) length);
						size_array.put(1, (int) width);
						size_array.put(2, (int) height);
						
						nbtStream.close();
						fs.close();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				System.out.println("ADDED!: " + j);
			}
			System.out.println("ADDED!: LAST");
			// The file is only written when no non-JSON exception escaped the loops; the method
			// returns true either way.
			mCreateAndSaveFile(settings_obj.toString());
		} 
		catch (Exception e) {e.printStackTrace();}
		return true;
	}
	
	public String loadJSONFromAssets() {
			String json = null;
		    try {
		        InputStream is = mContext.getAssets().open("document.json");
		        // available() is used as the buffer size, and a single read fills the buffer
		        // before it is decoded as UTF-8.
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
	public void mCreateAndSaveFile(String params) {
	     
	    try {
	 
	        // Writes to games/output.json under the external storage root, replacing any earlier
	        // content.
	        FileWriter file = new FileWriter(Environment.getExternalStorageDirectory().toString() + "/games/" + "output.json");
	        file.write(params);
	        file.flush();
	        file.close();
	        System.out.println("FILE: SAVED");
	    } catch (IOException e) {
	        e.printStackTrace();
	    }
	}
}

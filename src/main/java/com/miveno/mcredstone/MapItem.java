/*
 * Holds one saved map entry: its title, file, timestamp and a localised "how long ago" label.
 * setDateTime computes the label from the current clock when it is called and stores the date.
 * compareTo orders items by that date, oldest first.
 */
package com.miveno.mcredstone;

import android.content.Context;
import android.support.annotation.NonNull;

import java.io.File;
import java.util.Date;

class MapItem implements Comparable<MapItem> {
	private String Tittle, Time;
	private Date dateTime;
	private File mFile;
	/**
	 * Needed only to look up the localised label strings in setDateTime.
	 */
	private Context mContext;
	  MapItem(Context context) {
	      this.mContext = context;
	  }
	@Override
	public int compareTo(@NonNull MapItem o) {
		// Ascending by date; both items must have had setDateTime called, because dateTime stays
		// null until then.
		return getDateTime().compareTo(o.getDateTime());
	}
	Date getDateTime() {
		return dateTime;
	}
	String getFile() {
		return mFile.toString();}
	String getTime() {
		return Time;
	}
	String getTittle() {
		return Tittle;
	}
	void setDateTime(Date dt) {
		// Elapsed time is split into whole days, leftover hours (0–23) and leftover minutes
		// (0–59). For example, 90 minutes ago gives days 0, hours 1, minutes 30, so the hour
		// branch picks case 1.
		long difference = System.currentTimeMillis() - dt.getTime();
		int minutes = (int) ((difference / (1000*60)) % 60);
		int hours   = (int) ((difference / (1000*60*60)) % 24);
		int days 	= (int) (difference / (1000 * 60 * 60 * 24));
		// Minutes are shown only when less than an hour has passed, and hours only when less than
		// a day has passed; otherwise days are shown.
		if(days == 0 && hours ==0) {
			// Counts of 1, of 2 to 4 and of every other value, including 0, use three different
			// strings. The minute case 1 adds no space before its string.
			switch (minutes) {
			case 1:	Time = minutes + mContext.getString(R.string.last_game_b_a); break;
			case 2: Time = minutes + " " + mContext.getString(R.string.last_game_b_b); break;
			case 3: Time = minutes + " " + mContext.getString(R.string.last_game_b_b); break;
			case 4: Time = minutes + " " + mContext.getString(R.string.last_game_b_b); break;
			default:Time = minutes + " " + mContext.getString(R.string.last_game_b);
			break;}			
		} else if (days == 0 ){
			switch (hours) {
			case 1:	Time = hours + " " + mContext.getString(R.string.last_game_c_a); break;
			case 2: Time = hours + " " + mContext.getString(R.string.last_game_c_b); break;
			case 3: Time = hours + " " + mContext.getString(R.string.last_game_c_b); break;
			case 4: Time = hours + " " + mContext.getString(R.string.last_game_c_b); break;
			default:Time = hours + " " + mContext.getString(R.string.last_game_c);
			break;}		
		} else {
			switch (days) {
			case 1:	Time = days + " " + mContext.getString(R.string.last_game_d_a); break;
			case 2: Time = days + " " + mContext.getString(R.string.last_game_d_b); break;
			case 3: Time = days + " " + mContext.getString(R.string.last_game_d_b); break;
			case 4: Time = days + " " + mContext.getString(R.string.last_game_d_b); break;
		default:Time = days + " " + mContext.getString(R.string.last_game_d);
			break;}	
		}
		// The date is stored after the label, so the label reflects the moment this setter ran and
		// does not update later.
		this.dateTime = dt;
	}
	void setFile(File f) {this.mFile=f;}
	void setTittle(String t) {this.Tittle = t;}
}

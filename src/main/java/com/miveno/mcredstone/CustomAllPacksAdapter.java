/*
 * Adapter that turns a list of Building objects into rows, each showing the building's picture and
 * name. getView fills one row for the item at a position, and the other methods report the list's
 * size and items.
 */
package com.miveno.mcredstone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class CustomAllPacksAdapter extends BaseAdapter {
    private Context mContext;
    private ArrayList<Building> mBuildings;

    CustomAllPacksAdapter(Context context, ArrayList<Building> buildings) {
        this.mContext = context;
        this.mBuildings = buildings;
    }

    @Override
    public int getCount() {
        // Reads the list passed to the constructor, which the adapter holds by reference, so later
        // changes to that list show up after notifyDataSetChanged.
        return mBuildings.size();
    }

    @Override
    public Object getItem(int position) {
        return mBuildings.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so an id stays tied to an item only while the list keeps
        // its order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given. A new row is inflated against the parent with
        // attachToRoot false, so it gets the parent's layout params but is not added to the parent
        // here.
        View view = convertView != null ? convertView : LayoutInflater.from(mContext).inflate(R.layout.all_packs_item, parent, false);
        // The building's image field holds a drawable name, not an id. It is resolved by name in
        // the app's package each time a row is bound.
        Building building = mBuildings.get(position);
        ((ImageView) view.findViewById(R.id.all_packs_iv)).setImageResource(mContext.getResources().getIdentifier(building.getImage(), "drawable", mContext.getPackageName()));
        ((TextView) view.findViewById(R.id.all_packs_tv)).setText(building.getName());
        return view;
    }
}

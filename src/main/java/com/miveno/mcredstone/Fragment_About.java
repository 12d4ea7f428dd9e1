/*
 * Screen that shows the About text in the shared page layout, with the installed app's version
 * name filled in. It also sets the host activity's toolbar title, which assumes the host is
 * Main_Activity.
 */
package com.miveno.mcredstone;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Fragment_About extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page, container, false);
        ((Main_Activity) getActivity()).toolbar_tittle.setText(getActivity().getString(R.string.menu_about));
        // Stays empty if the package lookup fails, so the text still formats, with a blank
        // version.
        String version = "";
        try {
            // Flags 0 asks only for basic package info, which is enough for versionName.
            version = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        ((TextView) view.findViewById(R.id.page_tv)).setText(getString(R.string.about_text, version));
        return view;
    }
}

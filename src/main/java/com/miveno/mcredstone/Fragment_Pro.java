/*
 * Screen that fills the shared page layout with the pro text, formatted with a pack name and a
 * feature string. It also reveals the layout's button, which opens this app's store listing.
 */
package com.miveno.mcredstone;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Fragment_Pro extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page, container, false);
        ((Main_Activity) getActivity()).toolbar_tittle.setText(getActivity().getString(R.string.about_pro_tittle));
        ((TextView) view.findViewById(R.id.page_tv)).setText(getString(R.string.pro_text, getString(R.string.pack_name_4), getString(R.string.pro_function_4)));
        View btn = view.findViewById(R.id.page_btn);
        // About and Help leave this button of the shared layout untouched; only this screen makes
        // it visible and gives it an action.
        btn.setVisibility(View.VISIBLE);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The market: URI asks a store app for the listing of this app's own package name.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
            }
        });
        return view;
    }
}

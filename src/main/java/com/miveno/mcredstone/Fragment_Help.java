/*
 * Screen that shows the help text in the shared page layout and sets the toolbar title of the host
 * activity, which the cast requires to be Main_Activity.
 */
package com.miveno.mcredstone;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class Fragment_Help extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_page, container, false);
        ((Main_Activity) getActivity()).toolbar_tittle.setText(getActivity().getString(R.string.menu_help));
        ((TextView) view.findViewById(R.id.page_tv)).setText(getString(R.string.help_text));
        return view;
    }
}

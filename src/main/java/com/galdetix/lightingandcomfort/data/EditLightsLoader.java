/*
 * Turns an ordered list of selected light ids into one recycler section framed by header and
 * footer marker ids. The ids keep the caller's order, and the footer is only added when at least
 * one light is listed.
 */
package com.galdetix.lightingandcomfort.data;

import android.content.Context;

import com.galdetix.android.ui.recycler.object.RvSection;

import java.util.ArrayList;
import java.util.List;

public class EditLightsLoader extends SupportLoaderBase<List<RvSection<Integer>>> {
    
    /**
     * Negative marker values share the Integer section with the light ids, so rows for the header
     * and footer can be told apart by value.
     */
    public static final int HEADER_ID = -2;
    public static final int FOOTER_ID = -3;

    private List<Integer> mSelectedLightsOrdered;

    public EditLightsLoader(Context context, List<Integer> selectedLightsOrdered) {
        super(context);

        mSelectedLightsOrdered = selectedLightsOrdered;
    }

    @Override
    public List<RvSection<Integer>> loadInBackground() {
        // A single section holds the header, the lights and the footer
        RvSection<Integer> lights = new RvSection<Integer>();
        
        lights.add(HEADER_ID);
        for (Integer id : mSelectedLightsOrdered){
            lights.add(id.intValue());
        }
        
        //only add the footer if we have lights to show
        if (mSelectedLightsOrdered.size() > 0){
            lights.add(FOOTER_ID);
        }
        
        List<RvSection<Integer>> sections = new ArrayList<RvSection<Integer>>();
        // There is always exactly one section. An empty list gives [-2], while lights 5 and 7 give
        // [-2, 5, 7, -3].
        sections.add(lights);

        return sections;
    }

    @Override
    protected void onReleaseData(List<RvSection<Integer>> data) {
        // nada to release
    }
}

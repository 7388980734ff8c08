package com.velbevik.view.fragment.itinerary;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.friendly_corsica.guide.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * A dialog about the itinerary, whose Save button calls saveItinerary().
 */
public abstract class BaseItineraryDialog extends BaseDialogFragment {

    protected abstract void saveItinerary();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.itinerary_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.saveBtn).setOnClickListener(v -> saveItinerary());
    }
}

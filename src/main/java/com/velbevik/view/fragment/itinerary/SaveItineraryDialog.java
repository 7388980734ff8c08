/*
 * Saves the current itinerary under a name and starts a background sync, asking for a name first
 * when the stored one is empty. onViewCreated loads the itinerary and either starts SyncService or
 * shows a TextInputDialog. The typed name comes back through onPositiveAction, which stores it and
 * then syncs. saveItinerary reports success with a toast, notifies an ItinerarySavedListener and
 * dismisses the dialog.
 */
package com.velbevik.view.fragment.itinerary;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.View;

import com.friendly_corsica.guide.R;
import com.velbevik.AlertHelper;
import com.velbevik.dao.DatabaseHelper;
import com.velbevik.dao.services.SyncService;
import com.velbevik.model.Itinerary;
import com.velbevik.tools.AppTools;
import com.velbevik.tools.StringUtils;
import com.velbevik.tools.ToastTools;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.fragment.dialog.TextInputDialog;

public class SaveItineraryDialog extends BaseItineraryDialog implements BaseDialogFragment.ActionListener {

    public interface ItinerarySavedListener {
        void onItinerarySaved();
    }

    /**
     * Any dialog already shown under this class's tag is passed to dismissExisting first, and the
     * new one is shown under that same tag with an empty arguments bundle.
     */
    public static void showSaveDialog(final FragmentManager fm) {
        BaseDialogFragment.dismissExisting(fm, SaveItineraryDialog.class.toString());
        SaveItineraryDialog dialog = new SaveItineraryDialog();
        dialog.setArguments(new Bundle());
        dialog.show(fm, SaveItineraryDialog.class.toString());
    }

    @Override
    protected final void saveItinerary() {
        ((BaseMtripActivity) getActivity()).trackEvent("Itinerary", "Save", "", true);
        // The toast comes first. Then the parent fragment is notified if it implements
        // ItinerarySavedListener, and otherwise the activity is, so at most one listener hears
        // about the save.
        ToastTools.showToast(getActivity(), R.string.Your_Itinerary_has_been_saved);

        // notify caller that itinerary has been saved:
        if (getParentFragment() instanceof ItinerarySavedListener) {
            ((ItinerarySavedListener)getParentFragment()).onItinerarySaved();
        }
        else if (getActivity() instanceof ItinerarySavedListener) {
            ((ItinerarySavedListener)getActivity()).onItinerarySaved();
        }
        dismiss();
    }

    @Override
    public void onViewCreated(View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // An unnamed itinerary is not synced here. The user is asked for a name first, and the
        // sync then runs from onPositiveAction once a non-empty name arrives.
        Itinerary itinerary = Itinerary.load(getDataSource());

        // Begin by making sure itinerary has a name:
        if(StringUtils.isEmpty(itinerary.name)) {
            // prompt user for a label for their itinerary:
            TextInputDialog.newInstance(getString(R.string.Name_your_itinerary_before_saving)).show(getChildFragmentManager(), TextInputDialog.class.toString());
        }
        else {
            // A named itinerary needs no prompt, so the sync starts at once on the application
            // context, which outlives this dialog.
            SyncService.start(getActivity().getApplicationContext());
        }
    }

    @Override
    public final void onNegativeAction(final int requestCode, final String cancelData, final Object cancelContext) {
        switch (requestCode) {
            // Request code 570139 is also the code onPositiveAction reads the typed name under.
            // Here, on cancel, pending operations are cancelled through AppTools and the dialog
            // closes without saving.
            case 570139:
                new StringBuilder("CALL OFF FINISH IN ").append(getClass().toString()).append(".cancel() ");
                AppTools.cancelOperations();
                dismiss();
                break;
        }
    }

    @Override
    public final void onPositiveAction(final int requestCode, final String name, final Object nameContext) {
        switch (requestCode) {
            // This alert code is reached after an empty name was rejected below, and the name
            // prompt is shown again. This time it goes on the activity's fragment manager rather
            // than the child manager used in onViewCreated.
            case R.string.Missing_informations:
                // prompt user for a label for their itinerary:
                TextInputDialog.newInstance(getString(R.string.Name_your_itinerary_before_saving)).show(getActivity().getSupportFragmentManager(), TextInputDialog.class.toString());
                break;
            case 570139:
                // An empty name is refused with an alert tagged R.string.Missing_informations, the
                // code the case above answers by prompting again. Nothing is saved or synced on
                // this path.
                if (StringUtils.isEmpty(name)) {
                    AlertHelper.showAlert(getActivity().getSupportFragmentManager(), getString(R.string.OK), getString(R.string.Please_fill_every_fields), R.string.Missing_informations);
                }
                else {
                    // retrieve DB:
                    DatabaseHelper database = getDataSource();
                    Itinerary itinerary = Itinerary.load(database);

                    // set name and save:
                    if(!name.equalsIgnoreCase(itinerary.name)) {
                        itinerary.name = name;
                        if (Itinerary.save(database, name, itinerary.id, itinerary.ref)) {
                            Itinerary.persist(database);
                        }
                    }

                    SyncService.start(getActivity().getApplicationContext());
                }
                break;
        }
    }
    @Override
    public final void onDialogResult(final int requestCode) {
    }
}

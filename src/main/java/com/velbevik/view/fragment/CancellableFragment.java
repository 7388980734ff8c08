package com.velbevik.view.fragment;

/**
 * A fragment whose background work stops once it is destroyed.
 */
public class CancellableFragment extends BaseMtripFragment {
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    // A dialog may be shown while the fragment is added and its state not saved.
    public boolean canShowDialog() {
        return isAdded() && !isStateSaved();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelled = true;
    }
}

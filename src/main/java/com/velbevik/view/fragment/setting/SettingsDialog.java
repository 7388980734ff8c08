/*
 * Shows a full-screen settings screen that hosts a GeneralSettingsFragment in its child fragment
 * manager. Child dialog results go to the hosting BaseMtripActivity, and logout confirmation calls
 * the activity's logOut. reload() resets the title and forwards the reload to the parent fragment,
 * or to the activity when the parent does not implement the listener. When MoreMenuDialog shows
 * this dialog, that menu is the parent and records the reload.
 */
package com.velbevik.view.fragment.setting;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.friendly_corsica.guide.R;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

public class SettingsDialog extends BaseDialogFragment implements BaseDialogFragment.ActionListener, GeneralSettingsFragment.SettingsParentListener {
    private TextView        titleView;

    /**
     * Any dialog under the same tag is dismissed first, so only one settings dialog is open; the
     * arguments are an empty bundle.
     */
    public static void show(FragmentManager fm) {
        SettingsDialog.dismissExisting(fm, SettingsDialog.class.toString());
        SettingsDialog settings = new SettingsDialog();
        settings.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        settings.setArguments(args);
        settings.show(fm, SettingsDialog.class.toString());
    }

    @Override
    public final void onPositiveAction(int action, String message, Object data) {
        if (action == R.string.Log_out_from_account) ((BaseMtripActivity) getActivity()).logOut();
        else ((BaseMtripActivity) getActivity()).onPositiveAction(action, message, data);
    }

    @Override
    public final void onNegativeAction(int action, String message, Object data) {
        ((BaseMtripActivity) getActivity()).onNegativeAction(action, message, data);
    }

    @Override
    public final void onDialogResult(int length) {
        ((BaseMtripActivity) getActivity()).onDialogResult(length);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        titleView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_container_settings_activity, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new SettingsBackClickListener(this));
        // The child fragment manager restores the settings fragment after recreation, so it is
        // added only when no fragment with its tag exists, which avoids a duplicate.
        if (((GeneralSettingsFragment) getChildFragmentManager().findFragmentByTag(GeneralSettingsFragment.class.toString())) == null) {
            FragmentTransaction ft = getChildFragmentManager().beginTransaction();
            ft.add(R.id.fragment_container_general_settings, new GeneralSettingsFragment(), GeneralSettingsFragment.class.toString());
            ft.commit();
        }
        titleView = view.findViewById(R.id.titleDescriptionTV);
    }

    @Override
    public final void reload() {
        // The title is set only while the view exists; the reload is forwarded either way.
        if (titleView != null) titleView.setText(R.string.Settings);
        if (getParentFragment() instanceof GeneralSettingsFragment.SettingsParentListener) ((GeneralSettingsFragment.SettingsParentListener) getParentFragment()).reload();
        else if (getActivity() instanceof GeneralSettingsFragment.SettingsParentListener) ((GeneralSettingsFragment.SettingsParentListener) getActivity()).reload();
    }
}

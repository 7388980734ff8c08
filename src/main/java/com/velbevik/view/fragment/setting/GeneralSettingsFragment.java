package com.velbevik.view.fragment.setting;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.friendly_corsica.guide.R;
import com.velbevik.dao.DatabaseHelper;
import com.velbevik.model.Currency;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.fragment.BaseMtripFragment;

import java.util.ArrayList;

/**
 * The general settings: the profile row and the currency that prices are shown in.
 */
public class GeneralSettingsFragment extends BaseMtripFragment {

    // Told when a setting has changed what the screens show.
    public interface SettingsParentListener {
        void reload();
    }

    private TextView currencyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.general_settings_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getChildFragmentManager().findFragmentById(R.id.fragment_container_profile) == null) {
            getChildFragmentManager().beginTransaction().add(R.id.fragment_container_profile, new ProfileFragment()).commit();
        }
        currencyView = view.findViewById(R.id.currencyTV);
        currencyView.setOnClickListener(v -> chooseCurrency());
        showCurrency();
    }

    private void showCurrency() {
        Currency current = Currency.getCurrent(DatabaseHelper.getInstance(getActivity()), false);
        currencyView.setText(getString(R.string.Currency_STRING, current == null || !current.isValid() ? "" : current.toString()));
    }

    private void chooseCurrency() {
        final ArrayList<Currency> currencies = Currency.getAll(DatabaseHelper.getInstance(getActivity()));
        String[] names = new String[currencies.size()];
        for (int i = 0; i < names.length; i++) names[i] = currencies.get(i).longName + " " + currencies.get(i);
        new AlertDialog.Builder(getActivity()).setTitle(R.string.Currency).setItems(names, (dialog, which) -> {
            AppSettings settings = AppSettings.getInstance(getActivity());
            settings.put("currencyKey", currencies.get(which).name);
            settings.setCachedCurrency(null);
            showCurrency();
            if (getParentFragment() instanceof SettingsParentListener) ((SettingsParentListener) getParentFragment()).reload();
            else if (getActivity() instanceof SettingsParentListener) ((SettingsParentListener) getActivity()).reload();
        }).show();
    }
}

package com.velbevik.view.fragment.setting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;

import com.friendly_corsica.guide.R;
import com.velbevik.dao.DatabaseHelper;
import com.velbevik.files.FilePaths;
import com.velbevik.model.DownloadedGuide;
import com.velbevik.tools.AppSettings;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

import java.io.File;
import java.util.ArrayList;

/**
 * Lists the downloaded guides; the chosen one loses its files and rows.
 */
public class DeleteGuidesDialog extends BaseDialogFragment {
    // The tables whose rows belong to one guide, with the column that names it.
    private static final String[][] GUIDE_ROWS = {{"ZARTICLE", "ZGUIDE"}, {"ZCITY", "ZGUIDE"}, {"ZPICTURE", "ZGUIDE"},
            {"ZWEATHER", "ZGUIDE"}, {"ZDOWNLOADRECORD", "ZGUIDEID"}};

    public static void show(FragmentManager fm) {
        new DeleteGuidesDialog().show(fm, DeleteGuidesDialog.class.toString());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final DatabaseHelper db = DatabaseHelper.getInstance(getActivity());
        final ArrayList<DownloadedGuide> guides = DownloadedGuide.loadAll(db);
        String[] titles = new String[guides.size()];
        for (int i = 0; i < titles.length; i++) titles[i] = guides.get(i).getTitle(getResources());
        return new AlertDialog.Builder(getActivity()).setTitle(R.string.Delete_guides_and_maps)
                .setItems(titles, (dialog, which) -> delete(db, guides.get(which).getId()))
                .setNegativeButton(R.string.Cancel, null).create();
    }

    void delete(DatabaseHelper db, int guideId) {
        FilePaths paths = FilePaths.getInstance(getActivity());
        String[] files = {paths.getMapFile(guideId).getPath(), paths.getMetroFile(guideId).getPath(),
                paths.getDataDir() + "/" + paths.getWallpaperName(guideId)};
        for (String file : files) new File(file).delete();
        for (String[] rows : GUIDE_ROWS) db.delete(rows[0], rows[1] + "=?", new String[]{String.valueOf(guideId)});
        ContentValues values = new ContentValues();
        values.put("ZISDOWNLOADED", 0);
        db.update("ZGUIDE", "ZIDMTRIP=" + guideId, values);
        AppSettings.getInstance(getActivity()).remove("pictures_done_" + guideId);
        if (getParentFragment() instanceof GeneralSettingsFragment.SettingsParentListener) ((GeneralSettingsFragment.SettingsParentListener) getParentFragment()).reload();
    }
}

/*
 * Shows an HTML page in a dialog that has a title bar and a back button. The static show builds
 * the fragment, can switch it to a full-screen theme, and packs the HTML, title and base URL into
 * its arguments. onCreateView inflates the layout, and onViewCreated reads those arguments back to
 * set the title and load the web view. The argument keys written in show and read in onViewCreated
 * must therefore stay the same.
 */
package com.velbevik.view.web;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.friendly_corsica.guide.R;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;

/**
 * Shows HTML under a title; relative links resolve against the base URL. The page id of the
 * callers is not needed to show it.
 */
public class WebDialog extends BaseDialogFragment {

    public static void show(FragmentManager fm, String html, String title, String baseUrl, int pageId, boolean fullScreen) {
        WebDialog dialog = new WebDialog();
        // setStyle has to run before show, while the dialog window does not exist yet; called
        // later, it would not change the theme that was already applied.
        if (fullScreen) dialog.setStyle(STYLE_NORMAL, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putString("html", html);
        args.putString("title", title);
        args.putString("baseUrl", baseUrl);
        dialog.setArguments(args);
        dialog.show(fm, WebDialog.class.toString());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.web_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle args = getArguments();
        view.findViewById(R.id.backBtn).setOnClickListener(v -> dismiss());
        ((TextView) view.findViewById(R.id.titleDescriptionTV)).setText(args.getString("title"));
        ((WebView) view.findViewById(R.id.webView)).loadDataWithBaseURL(args.getString("baseUrl"), args.getString("html"), "text/html", "utf-8", null);
    }
}

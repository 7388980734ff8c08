/*
 * Forwards a tap on a general-info list row to GeneralInfoActivity.openArticle, passing the held
 * activity and the tapped position, which alone picks the article.
 */
package com.velbevik.view.settings;

import android.view.View;
import android.widget.AdapterView;

// Opens the tapped article of the general-info list.
final class ArticleItemClickListener implements AdapterView.OnItemClickListener {
    private final GeneralInfoActivity activity;

    ArticleItemClickListener(GeneralInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        GeneralInfoActivity.openArticle(activity, position);
    }
}

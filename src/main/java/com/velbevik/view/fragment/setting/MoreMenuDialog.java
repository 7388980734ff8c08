/*
 * Shows a full-screen menu that a background loader builds: five fixed entries followed by one
 * entry per downloaded guide, and each tap is dispatched on the entry's article id. The loader
 * starts once the activity exists. reload() restarts it and records that data changed, and when
 * the dialog is later dismissed that record starts a sync and passes the reload up to the parent
 * fragment or activity. Child dialogs such as the settings dialog are shown on this dialog's child
 * fragment manager, so this dialog is their parent fragment and receives their reload() calls.
 * Confirm results go to the hosting BaseMtripActivity, and logout confirmation is handled by
 * calling its logOut.
 */
package com.velbevik.view.fragment.setting;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.friendly_corsica.guide.R;
import com.velbevik.AlertHelper;
import com.velbevik.files.FilePaths;
import com.velbevik.dao.DatabaseHelper;
import com.velbevik.dao.services.PurchaseService;
import com.velbevik.dao.services.SyncService;
import com.velbevik.model.ArticleDescription;
import com.velbevik.model.Article;
import com.velbevik.model.DownloadedGuide;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.tools.StringUtils;
import com.velbevik.view.BaseMtripActivity;
import com.velbevik.view.adapter.decorator.UtilsRecyclerView;
import com.velbevik.view.component.list.StickyListHeadersRecyclerGridView;
import com.velbevik.view.fragment.dialog.BaseDialogFragment;
import com.velbevik.view.web.WebDialog;

import java.util.ArrayList;

public class MoreMenuDialog extends BaseDialogFragment implements LoaderManager.LoaderCallbacks<ArrayList<Article>>, BaseDialogFragment.ActionListener, GeneralSettingsFragment.SettingsParentListener {
    /**
     * Set in onViewCreated and nulled in onDestroy; the loader callbacks check it for null because
     * a load can finish after the views are gone.
     */
    private StickyListHeadersRecyclerGridView recyclerView;
    private TextView logoutButton;
    private TextView titleView;
    /**
     * Becomes true on the first reload() and is never reset here; onDismiss reads it to decide
     * whether to start a sync and forward the reload.
     */
    private boolean reloadPending;

    /**
     * Any dialog already registered under this class's tag is dismissed first, so repeated calls
     * leave a single menu. Both flags are stored as false, so the Help entry's read of
     * show_best_app_new with default true still yields false for dialogs created here.
     */
    public static void show(FragmentManager fm) {
        MoreMenuDialog.dismissExisting(fm, MoreMenuDialog.class.toString());
        MoreMenuDialog fragmentMore = new MoreMenuDialog();
        fragmentMore.setStyle(0, R.style.Theme_Mtrip_Dialog_FullScreen);
        Bundle args = new Bundle();
        args.putBoolean("show_best_app_new", false);
        args.putBoolean("onLanguageChange", false);
        fragmentMore.setArguments(args);
        fragmentMore.show(fm, MoreMenuDialog.class.toString());
    }

    @Override
    public final void onPositiveAction(int action, String message, Object data) {
        // Logout confirmation goes to the activity's logOut, and every other action id goes to its
        // generic handler; the cast requires the host to be a BaseMtripActivity.
        if (action == R.string.Log_out_from_account) ((BaseMtripActivity) getActivity()).logOut();
        else ((BaseMtripActivity) getActivity()).onPositiveAction(action, message, data);
    }

    @Override
    public final void onNegativeAction(int action, String message, Object data) {
        ((BaseMtripActivity) getActivity()).onNegativeAction(action, message, data);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Destroying loader 0, the id used by initLoader and restartLoader, keeps a pending menu
        // load from delivering results to this destroyed dialog.
        getLoaderManager().destroyLoader(0);
        // The list is released while the reference is still held; the fields are then nulled so
        // the loader callbacks' null checks skip work.
        if (recyclerView != null) recyclerView.release();
        recyclerView = null;
        titleView = null;
        logoutButton = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.guide_container_panel_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.findViewById(R.id.backBtn).setOnClickListener(new MoreMenuBackClickListener(this));
        recyclerView = view.findViewById(R.id.recyclerViewList);
        UtilsRecyclerView.setup(recyclerView, getActivity().getApplicationContext(), false, 1);
        logoutButton = view.findViewById(R.id.logoutBtn);
        titleView = view.findViewById(R.id.titleTV);
        // The shared layout's logout button and title are hidden, and this class never shows them
        // again.
        logoutButton.setVisibility(View.GONE);
        titleView.setVisibility(View.GONE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The sync and parent reload happen only if reload() ran during this dialog's life. The
        // parent fragment is preferred, and the activity is used only when the parent fragment
        // does not implement the listener.
        if (reloadPending) {
            SyncService.start(getActivity().getApplicationContext());
            if (getParentFragment() instanceof GeneralSettingsFragment.SettingsParentListener) (
                    (GeneralSettingsFragment.SettingsParentListener) getParentFragment()).reload();
            else if (getActivity() instanceof GeneralSettingsFragment.SettingsParentListener) (
                    (GeneralSettingsFragment.SettingsParentListener) getActivity()).reload();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with id 0 after a configuration change instead of
        // creating a new one.
        getLoaderManager().initLoader(0, null, this);
    }

    @Override
    public Loader<ArrayList<Article>> onCreateLoader(int arg0, Bundle arg1) {
        return new AsyncTaskLoader<ArrayList<Article>>(getActivity()) {

            @Override
            public ArrayList<Article> loadInBackground() {
                return loadMenuItems();
            }

            @Override
            protected void onStartLoading() {
                super.onStartLoading();
                // AsyncTaskLoader does not load by itself when started; forceLoad makes
                // loadInBackground run, and because no result is cached here, every start loads
                // again.
                forceLoad();
            }

            // Runs on a background thread. The five fixed entries always come first in this order,
            // then the guides in the order DownloadedGuide.loadAll returns them. Any exception is
            // logged and null is returned, which discards the entries already added.
            private ArrayList<Article> loadMenuItems() {
                ArrayList<Article> allArticles = new ArrayList<>();
                try {
                    allArticles.add(new Article(-10003, getString(R.string.Delete_guides_and_maps), " 3 "));
                    allArticles.add(new Article(-108, getString(R.string.Restore_purchased), " N "));
                    allArticles.add(new Article(-100, getString(R.string.Settings), " 1 "));
                    allArticles.add(new Article(22, getString(R.string.Help), " q "));
                    allArticles.add(new Article(6, getString(R.string.About), " t "));
                    for (DownloadedGuide guide : DownloadedGuide.loadAll(DatabaseHelper.getInstance(getContext()))) {
                        allArticles.add(new Article(guide.getId(), guide.getTitle(getResources()), guide.getIcon(), guide.content));
                    }
                    return allArticles;
                } catch (Exception ex) {
                    ErrorLogger.log(ex, false);
                    return null;
                }
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<ArrayList<Article>> arg0, ArrayList<Article> articles) {
        // A null or empty result keeps the current adapter, so a failed reload leaves the previous
        // menu visible; a closing dialog is not updated.
        if (recyclerView != null && articles != null && !articles.isEmpty() && !isClosing())
            recyclerView.setAdapter(new MenuAdapter(articles));
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Article>> arg0) {
        // On loader reset the adapter holding the old result is removed, unless the view is gone
        // or the dialog is closing.
        if (recyclerView != null && !isClosing()) recyclerView
                .setAdapter(null);
    }

    @Override
    public final void onDialogResult(int tempLangInfoId) {
    }

    @Override
    public final void reload() {
        // The flag is set before the restart, so onDismiss still starts the sync and parent reload
        // even if the dialog closes before the new load finishes.
        reloadPending = true;
        // restartLoader drops any running load and starts a new one, so the menu reflects the
        // current guide list.
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Adapter over one loaded snapshot; a new load replaces the whole adapter instead of changing
     * this list.
     */
    private final class MenuAdapter extends RecyclerView.Adapter {
        private final ArrayList<Article> items;

        private MenuAdapter(ArrayList a) {
            items = a;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Uses the activity's inflater service, so it needs the dialog to still be attached to
            // an activity.
            LayoutInflater inflater = (LayoutInflater) MoreMenuDialog.this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return new MenuViewHolder(inflater.inflate(R.layout.more_panel_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            MenuViewHolder vh = (MenuViewHolder) holder;
            Article item = itemAt(position);
            // A position outside the list leaves the recycled row as it was.
            if (item == null) return;
            TextView titleTV = vh.titleView;
            String iconName = item.icon;
            // Icon text is stored padded, e.g. " 3 ", and trimmed to "3" before display. A null or
            // empty icon clears the text so a recycled row keeps no earlier icon.
            if (!TextUtils.isEmpty(iconName)) ((TextView) vh.iconView).setText(iconName.trim());
            else ((TextView) vh.iconView).setText("");
            titleTV.setText(item.title);
        }

        @Override
        public long getItemId(int position) {
            // Gives -1 for positions outside the list; otherwise the article id, which is negative
            // for some fixed entries, e.g. -100 for Settings.
            long id = -1;
            Article item = itemAt(position);
            if (item != null) id = item.id;
            return id;
        }

        @Override
        public int getItemCount() {
            int size = 0;
            if (items != null) size = items.size();
            return size;
        }

        /**
         * Bounds-checked lookup shared by binding, ids and clicks, so a stale position yields null
         * instead of throwing.
         */
        private Article itemAt(int index) {
            Article item = null;
            if (index >= 0 && items != null && index < items.size()) item = items.get(index);
            return item;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Holds one row's icon and title views and handles taps on the whole row.
         */
        final class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public final TextView iconView;
            public final TextView titleView;

            public MenuViewHolder(View itemView) {
                super(itemView);
                itemView.setBackgroundResource(R.drawable.bkg_button_dialog_white_no_border);
                this.iconView = itemView.findViewById(R.id.itemIconIV);
                this.titleView = itemView.findViewById(R.id.itemTitleTV);
                itemView.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                // The position is read at click time, so the entry comes from the current list.
                // The branches below match only on article id, so a downloaded guide whose id
                // equals one of these values takes that branch.
                Article article = itemAt(getLayoutPosition());
                if (article == null) return;
                int id = article.id;
                if (id == -106) PurchaseService.launch(getActivity(), false, true, false, "example_guide");
                else if (id == -1000 || id == -1002)
                    WebDialog.show(MoreMenuDialog.this.getChildFragmentManager(), article.content, article.title, null, id, false);
                else if (id == -10003) {
                    // A sync is started before the delete dialog is shown.
                    SyncService.start(getActivity().getApplicationContext());
                    DeleteGuidesDialog.show(getChildFragmentManager());
                } else if (id == 22) {
                    ArticleDescription help = ArticleDescription.findArticleDescription(MoreMenuDialog.this.getDataSource(), 11);
                    WebDialog.show(MoreMenuDialog.this.getActivity().getSupportFragmentManager(), help == null ? "" : help.html, MoreMenuDialog.this.getString(R.string.FAQ), "file://" + FilePaths.getInstance(MoreMenuDialog.this.getActivity().getApplicationContext()).getDataDir() + "/files", -1, getArguments().getBoolean("show_best_app_new", true));
                } else if (id == -100) SettingsDialog.show(getChildFragmentManager());
                else if (id == -108) {
                    if (((BaseMtripActivity) getActivity()).checkInternetConnection(R.string.To_restore_your_purchased_guides_you_need_to_be_connected_to_the_internet))
                        MoreMenuDialog.this.getActivity();
                } else if (id == 6) {
                    // The About text is read from the data source off the main thread. The dialog
                    // appears only if the menu is still open and the text is non-empty, so a
                    // failed read, which returns null, shows nothing.
                    new AsyncTask() {
                        @Override
                        protected final Object doInBackground(Object[] params) {
                            return loadAboutText();
                        }

                        @Override
                        protected final void onPostExecute(Object objects) {
                            String text = (String) objects;
                            super.onPostExecute(text);
                            if (!isClosing() && !StringUtils.isEmpty(text)) {
                                WebDialog.show(MoreMenuDialog.this.getChildFragmentManager(),
                                        text,
                                        MoreMenuDialog.this.getString(R.string.About),
                                        "file://" + FilePaths.getInstance(MoreMenuDialog.this.getActivity().getApplicationContext()).getDataDir() + "/files",
                                        -1, MoreMenuDialog.this.getArguments().getBoolean("show_best_app_new", false));
                            }
                        }

                        private String loadAboutText() {
                            try {
                                return ArticleDescription.findDescriptionText(MoreMenuDialog.this.getDataSource());
                            } catch (Exception ex) {
                                ErrorLogger.log(ex, false);
                                return null;
                            }
                        }
                    }.execute();
                }
            }
        }
    }
}

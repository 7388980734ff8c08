/*
 * Shows a list of articles below the id passed in the intent, loading it on a background thread.
 * loadInBackground queries the database and packs the outcome into an Object[] whose first element
 * is a code. onPostExecute switches on that code to fill the list or to open a WebDialog with an
 * article's HTML. removeHiddenItems filters each list before it is shown: at load time, in
 * openArticle and in onBack. The CURRENT_ARTICLE setting records the article last opened from the
 * list so that onBack can move up one group level, and listView is shared by all these paths.
 */
package com.velbevik.view.settings;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.friendly_corsica.guide.R;
import com.velbevik.AlertHelper;
import com.velbevik.files.FilePaths;
import com.velbevik.dao.DatabaseHelper;
import com.velbevik.model.Article;
import com.velbevik.model.ArticleDescription;
import com.velbevik.model.ArticleGroup;
import com.velbevik.tools.Analytics;
import com.velbevik.tools.ErrorLogger;
import com.velbevik.view.web.WebDialog;
import com.velbevik.view.BaseMtripActivity;

import java.util.ArrayList;

public class GeneralInfoActivity extends BaseMtripActivity {

	/**
	 * Group whose articles are listed, read from the "facebook-session" intent extra and used for
	 * the top-level query in both loadInBackground and onBack.
	 */
	private String parentId;
	/**
	 * Package-visible so the static openArticle can reach the adapter; set to null in onDestroy.
	 */
	ListView listView;
	private TextView titleView;

	@Override
	protected final void onCreateContent(Bundle paramBundle) {
		super.onCreateContent(paramBundle);
		Analytics.trackScreen("General info");
		setContentView(R.layout.guide_general_info_panel_list_activity);
		findViewById(R.id.searchEdit).setVisibility(View.GONE);

		listView = (ListView) findViewById(R.id.moreListView);
		listView.setItemsCanFocus(false);
		listView.setOnItemClickListener(new ArticleItemClickListener(this));

		parentId = getIntent().getStringExtra("facebook-session");
		Analytics.init((FragmentActivity) this);

		// AsyncTask runs onPreExecute and onPostExecute on the main thread and doInBackground on a
		// worker thread, so the database queries in loadInBackground do not block the UI.
		new AsyncTask<Void, Void, Object[]>() {

			@Override
			protected final Object[] doInBackground(Void... paramArrayOfVoid) {
				return loadInBackground();
			}

			@Override
			protected final void onPreExecute() {
				super.onPreExecute();
				showProgressDialog(95);
			}

			@Override
			protected final void onPostExecute(Object[] result) {
				super.onPostExecute(result);
				// The activity may have been closed or destroyed (as on a rotation) while loading.
				// In that case no view is touched.
				if (isFinishing() || isDestroyed()) {
					return;
				}
				// This id must match the one passed to showProgressDialog in onPreExecute.
				hideProgressDialog(95);
				// A null result comes from an exception in loadInBackground or from the activity
				// finishing, and it falls back to onBack instead of leaving an empty screen.
				if (result == null || result.length < 2) {
					onBack();
					return;
				}
				// Codes from loadInBackground: 5 is the filtered top-level list, 3 the
				// sub-articles of a single top-level article plus its title, 4 a group page
				// resolved against the data dir's files folder, and 2 and 1 an article's HTML
				// resolved against the articles directory.
				switch (Integer.valueOf(result[0].toString())) {
				case 5:
					listView.setAdapter(new ArticleAdapter(
							(ArrayList<Article>) result[1]));
					titleView = (TextView) findViewById(R.id.titleDescription);
					titleView.setText(getIntent().getStringExtra("title_key"));
					break;
				case 4:
					// For code 4 the array is {4, title, id, html, title}, so index 3 is the HTML
					// and index 4 the title.
					WebDialog.show(getSupportFragmentManager(),
							result[3] != null ? result[3]
									.toString() : null,
							result[4] != null ? result[4]
									.toString() : null, "file://"
									+ FilePaths.getInstance(
											getApplicationContext())
											.getDataDir() + "/files", -1, true);
					break;
				case 3:
					listView.setAdapter(new ArticleAdapter(
							(ArrayList<Article>) result[1]));
					titleView = (TextView) findViewById(R.id.titleDescription);
					titleView.setText(result[2] != null ? result[2]
							.toString() : "");
					break;
				case 2:
					WebDialog.show(getSupportFragmentManager(),
							result[1] != null ? result[1]
									.toString() : null,
							result[2] != null ? result[2]
									.toString() : null, "file://"
									+ FilePaths.getInstance(
											getApplicationContext())
											.getArticlesDir(), -1, true);
					break;
				case 1:
					WebDialog.show(getSupportFragmentManager(),
							result[1] != null ? result[1]
									.toString() : null,
							result[2] != null ? result[2]
									.toString() : null, "file://"
									+ FilePaths.getInstance(
											getApplicationContext())
											.getArticlesDir(), -1, true);
				}
			}
		}.execute();
	}

	/**
	 * Removes from the list the articles that have neither a description nor
	 * the flag checked by {@link Article#isExcluded}.
	 */
	protected final void removeHiddenItems(ArrayList<Article> articles) {
		// Matching articles are collected first and removed afterwards. Removing from
		// articles while iterating it would throw ConcurrentModificationException.
		ArrayList<Article> hidden = new ArrayList<Article>();
		// Each article costs two queries, a description lookup and the exclusion check, and it is
		// kept when either one is true.
		DatabaseHelper db = DatabaseHelper
				.getInstance(getApplicationContext());
		for (Article article : articles) {
			boolean hasDescription = ArticleDescription.hasDescription(
					article.articleId, db);
			boolean excluded = Article.isExcluded(String.valueOf(article.articleId), db);
			if ((!hasDescription) && (!excluded))
				hidden.add(article);
		}
		// This guard only skips the removal pass; the loop above already iterates articles, so the
		// list must be non-null on entry.
		if ((articles != null) && (!articles.isEmpty()))
			for (Article article : hidden) {
				articles.remove(article);
			}
	}

	/**
	 * Callers treat a null return as "no description" and keep the article's own title.
	 */
	private ArticleDescription findDescription(int articleId) {
		return ArticleDescription.findDescription(articleId,
				DatabaseHelper.getInstance(getApplicationContext()));
	}

	/**
	 * Loads the articles; the first element of the result tells how
	 * onPostExecute displays the rest.
	 */
	private Object[] loadInBackground() {
		try {
			DatabaseHelper db = DatabaseHelper
					.getInstance(getApplicationContext());
			// The list is filtered before it is counted, so a hidden article never triggers the
			// single-article shortcut below.
			ArrayList<Article> articles = Article.findArticles(
					db, parentId, false);
			removeHiddenItems(articles);
			// Only a single visible top-level article is unwrapped; with zero or several, the
			// plain list goes out as code 5.
			if (articles.size() == 1) {
				Article article = articles.get(0);
				ArrayList<Article> subArticles = ArticleGroup
						.findGroupArticles("" + article.articleId,
								DatabaseHelper.getInstance(getApplicationContext()));
				removeHiddenItems(subArticles);
				// Returning null here makes onPostExecute take its failure path, unless it already
				// stops because the activity is finishing.
				if (isFinishing())
					return null;
				// A leaf article goes out as code 1 with its own HTML, and with the description's
				// subject as its title when a description exists.
				if ((subArticles == null) || (subArticles.isEmpty())) {
					ArticleDescription description = findDescription(article.articleId);
					String html = null;
					if (description != null)
						html = description.html;
					if (description != null)
						article.title = description.subject;
					return new Object[] { 1, html, article.title };
				}
				// Exactly one visible sub-article is opened directly as code 2 instead of showing
				// a one-row list.
				if (subArticles.size() == 1) {
					Article subArticle = subArticles.get(0);
					String html = null;
					ArticleDescription description = findDescription(subArticle.articleId);
					if (description != null)
						html = description.html;
					if (description != null)
						subArticle.title = description.subject;
					return new Object[] { 2, html, subArticle.title };
				}
				if (subArticles.size() > 0)
					return new Object[] { 3, subArticles,
							article.title, article.articleId };
				if ((article instanceof ArticleGroup)) {
					ArticleDescription description = findDescription(article.articleId);
					if (description != null) {
						String html = null;
						if (description != null)
							html = description.html;
						if (description != null) {
							String subject = description.subject;
							if (subject != null) {
								trackPage("Others/GeneralInfos", true, false);
								article.title = description.subject;
								return new Object[] { 4, article.title,
										article.articleId, html,
										article.title };
							}
						}
					}
				}
			}
			return new Object[] { 5, articles };
		} catch (Exception localException) {
			ErrorLogger.log(localException, false);
		}
		return null;
	}

	@Override
	public final void onBack() {
		int groupId = 0;
		boolean modeKey;
		// A positive CURRENT_ARTICLE means the user opened something from the list, so back shows
		// the enclosing level instead of going straight to AlertHelper.show.
		int currentArticle = settings.getInt("CURRENT_ARTICLE");
		modeKey = getIntent().getBooleanExtra("MODE_KEY", false);
		if (currentArticle > 0) {
			DatabaseHelper db = DatabaseHelper
					.getInstance(getApplicationContext());
			// A group id of 0 or less is treated as "no enclosing group".
			groupId = ArticleGroup.findGroupId(currentArticle, db);
			if (groupId > 0) {
				ArrayList<Article> articles = ArticleGroup
						.findGroupArticles(String.valueOf(groupId),
								db);
				removeHiddenItems(articles);
				if ((articles == null) || (articles.size() <= 0)) {
					AlertHelper.showEmpty(this);
					return;
				}
				// The stored id moves up one level. If article 12 sits in group 7, the list shows
				// group 7's articles and the value becomes the group of the first of them, 7, so
				// the next back press looks up the group containing 7.
				settings.put("CURRENT_ARTICLE", ArticleGroup.findGroupId(
						articles.get(0).articleId, db));
				listView.setAdapter(new ArticleAdapter(articles));
				return;
			}
			// With no enclosing group, the marker is cleared and the top-level list is rebuilt
			// before the alert is shown.
			settings.remove("CURRENT_ARTICLE");
			ArrayList<Article> articles = Article.findArticles(
					db, parentId, false);
			removeHiddenItems(articles);
			listView.setAdapter(new ArticleAdapter(articles));
			// MODE_KEY chooses between the Context and Activity overloads of AlertHelper.show.
			if (modeKey) {
				AlertHelper.show((Context) this);
				return;
			}
			AlertHelper.show((Activity) this);
			return;
		}
		if (modeKey) {
			AlertHelper.show((Context) this);
			return;
		}
		AlertHelper.show((Activity) this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the view references; onPostExecute skips all view work once the activity is
		// destroyed.
		listView = null;
		titleView = null;
	}

	/**
	 * Opens the tapped article, or the list of its sub-articles when it has
	 * several.
	 */
	static void openArticle(GeneralInfoActivity activity, int position) {
		// The item is read through whichever adapter is currently set, so position refers to the
		// list being shown, top-level or a group's.
		Article article = (Article) activity.listView.getAdapter()
				.getItem(position);
		// Recorded before anything opens, so onBack knows which level to step back from.
		activity.settings.put("CURRENT_ARTICLE", article.articleId);
		ArrayList<Article> subArticles = ArticleGroup.findGroupArticles(
				"" + article.articleId,
				DatabaseHelper.getInstance(activity.getApplicationContext()));
		activity.removeHiddenItems(subArticles);
		// For a non-empty sub-list, a single sub-article is shown directly, while several go to
		// AlertHelper.openGroup with the parent's title, id and this intent.
		if (subArticles != null && !subArticles.isEmpty()) {
			if (subArticles.size() == 1) {
				Article subArticle = subArticles.get(0);
				ArticleDescription description = activity
						.findDescription(subArticle.articleId);
				String html = description != null ? description.html
						: null;
				if (description != null)
					subArticle.title = description.subject;
				WebDialog.show(activity.getSupportFragmentManager(),
						html, subArticle.title, "file://"
								+ FilePaths.getInstance(
										activity.getApplicationContext())
										.getArticlesDir(), -1, true);
				return;
			}
			if (subArticles.size() > 0) {
				AlertHelper.openGroup(activity, article.title, ""
						+ article.articleId, activity.getIntent());
				return;
			}
			if (article instanceof ArticleGroup) {
				ArticleDescription description = activity
						.findDescription(article.articleId);
				String html = description != null ? description.html
						: null;
				if (description != null
						&& description.subject != null) {
					activity.trackPage("Others/GeneralInfos", true, false);
					article.title = description.subject;
					WebDialog.show(
							activity.getSupportFragmentManager(), html,
							article.title, "file://"
									+ FilePaths.getInstance(
											activity.getApplicationContext())
											.getDataDir() + "/files", -1, true);
				}
			}
			return;
		}
		// When no sub-article is visible, the article's own HTML opens, with the articles
		// directory as base.
		ArticleDescription description = activity
				.findDescription(article.articleId);
		String html = description != null ? description.html
				: null;
		if (description != null)
			article.title = description.subject;
		WebDialog.show(activity.getSupportFragmentManager(), html,
				article.title, "file://"
						+ FilePaths.getInstance(
								activity.getApplicationContext())
								.getArticlesDir(), -1, true);
	}

	/**
	 * Backs the list with the filtered articles, using one row layout in which only the title is
	 * shown.
	 */
	private final class ArticleAdapter extends ArrayAdapter<Article> {

		ArticleAdapter(ArrayList<Article> articles) {
			super(getApplicationContext(), R.layout.more_panel_list_item,
					articles);
		}

		@Override
		public final boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public final long getItemId(int position) {
			// The row id is the article's rowId, or -1 when the slot holds null.
			Article article = getItem(position);
			if (article != null) {
				return (article.rowId);
			}
			return -1;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Rows are inflated once and then recycled, and the ViewHolder kept in the tag saves
			// repeated findViewById calls.
			if (convertView == null) {
				convertView = LayoutInflater
						.from(parent.getContext())
						.inflate(R.layout.more_panel_list_item, parent,
								false);
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			Article article = getItem(position);
			TextView title = holder.titleView;
			// Colour 0 is fully transparent in ARGB, and it is set on every bind so that recycled
			// rows all start from the same background.
			title.setBackgroundColor(0);
			// The empty prefix leaves the text equal to the title; %s prints a null title as
			// "null".
			title.setText(String.format("%s%s", new Object[] {
					"", article.title }));

			return convertView;
		}

		private final class ViewHolder {
			public final TextView titleView;

			public ViewHolder(View row) {
				// The icon is hidden only when the row is first inflated, because the holder is
				// built only for new views.
				row.findViewById(
						R.id.itemIconIV).setVisibility(View.GONE);
				titleView = (TextView) row
						.findViewById(R.id.itemTitleTV);
			}
		}

	}
}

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
import java.util.Iterator;

/**
 * Lists the general-info articles and lets the user go down into article groups and back up. The
 * "CURRENT_ARTICLE" setting records how deep the user has gone.
 */
public class GeneralInfoActivity extends BaseMtripActivity {

	private String sessionKey;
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

		sessionKey = getIntent().getStringExtra("facebook-session");
		Analytics.init((FragmentActivity) this);

		// The database work runs off the UI thread. Element 0 of the result selects how
		// onPostExecute displays the remaining elements.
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
			protected final void onPostExecute(Object[] paramObject2) {
				super.onPostExecute(paramObject2);
				// The activity may have been closed or destroyed (as on a rotation) while loading.
				// In that case no view is touched.
				if (isFinishing() || isDestroyed()) {
					return;
				}
				// This id must match the one passed to showProgressDialog in onPreExecute.
				hideProgressDialog(95);
				// A null result comes from an exception or from finishing during the load. Either
				// way it falls back to onBack instead of showing an empty screen.
				if (paramObject2 == null || paramObject2.length < 2) {
					onBack();
					return;
				}
				switch (Integer.valueOf(paramObject2[0].toString())) {
				// This is the full top-level list. Its title comes from the "title_key" intent
				// extra, not from an article.
				case 5:
					listView.setAdapter(new ArticleAdapter(
							(ArrayList<Article>) paramObject2[1]));
					titleView = (TextView) findViewById(R.id.titleDescription);
					titleView.setText(getIntent().getStringExtra("title_key"));
					break;
				case 4:
					WebDialog.show(getSupportFragmentManager(),
							paramObject2[3] != null ? paramObject2[3]
									.toString() : null,
							paramObject2[4] != null ? paramObject2[4]
									.toString() : null, "file://"
									+ FilePaths.getInstance(
											getApplicationContext())
											.getDataDir() + "/files", -1, true);
					break;
				// Here the single top-level article has several sub-articles. They are listed
				// under that article's title, which is element 2.
				case 3:
					listView.setAdapter(new ArticleAdapter(
							(ArrayList<Article>) paramObject2[1]));
					titleView = (TextView) findViewById(R.id.titleDescription);
					titleView.setText(paramObject2[2] != null ? paramObject2[2]
							.toString() : "");
					break;
				// Codes 1 and 2 pass the article HTML, its title and a file URL of the articles
				// directory to AlertHelper.show.
				case 2:
					WebDialog.show(getSupportFragmentManager(),
							paramObject2[1] != null ? paramObject2[1]
									.toString() : null,
							paramObject2[2] != null ? paramObject2[2]
									.toString() : null, "file://"
									+ FilePaths.getInstance(
											getApplicationContext())
											.getArticlesDir(), -1, true);
					break;
				case 1:
					WebDialog.show(getSupportFragmentManager(),
							paramObject2[1] != null ? paramObject2[1]
									.toString() : null,
							paramObject2[2] != null ? paramObject2[2]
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
	protected final void removeHiddenItems(ArrayList<Article> paramArrayList) {
		// Matching articles are collected first and removed afterwards. Removing from
		// paramArrayList while iterating it would throw ConcurrentModificationException.
		ArrayList<Article> localArrayList = new ArrayList<Article>();
		DatabaseHelper localDatabaseHelper = DatabaseHelper
				.getInstance(getApplicationContext());
		Iterator<Article> localIterator = paramArrayList.iterator();
		for (;;) {
			if (!localIterator.hasNext())
				break;
			Article localArticle = (Article) localIterator.next();
			boolean bool1 = ArticleDescription.hasDescription(
					localArticle.articleId, localDatabaseHelper);
			String str = String.valueOf(localArticle.articleId);
			boolean bool2 = Article.isExcluded(str, localDatabaseHelper);
			if ((!bool1) && (!bool2))
				localArrayList.add(localArticle);
		}
		if ((paramArrayList != null) && (!paramArrayList.isEmpty()))
			for (Object localObject = localArrayList.iterator(); ((Iterator) localObject)
					.hasNext();) {
				Article localAbsArticle = (Article) ((Iterator) localObject)
						.next();
				paramArrayList.remove(localAbsArticle);
			}
	}

	private ArticleDescription findDescription(int paramInt) {
		DatabaseHelper localDatabaseHelper = DatabaseHelper
				.getInstance(getApplicationContext());
		return ArticleDescription.findDescription(paramInt,
				localDatabaseHelper);
	}

	/**
	 * Loads the articles; the first element of the result tells how
	 * onPostExecute displays the rest.
	 */
	private Object[] loadInBackground() {
		try {
			DatabaseHelper localDatabaseHelper = DatabaseHelper
					.getInstance(getApplicationContext());
			ArrayList<Article> localArrayList1 = Article.findArticles(
					localDatabaseHelper, sessionKey, false);
			removeHiddenItems(localArrayList1);
			if (localArrayList1.size() == 1) {
				Article localArticle1 = (Article) localArrayList1.get(0);
				ArrayList<Article> localArrayList2 = ArticleGroup
						.findGroupArticles("" + localArticle1.articleId,
								DatabaseHelper.getInstance(getApplicationContext()));
				removeHiddenItems(localArrayList2);
				// This stops before the description queries if the activity is already closing.
				if (isFinishing())
					return null;
				if ((localArrayList2 == null) || (localArrayList2.isEmpty())) {
					ArticleDescription localArticleDescription2 = findDescription(localArticle1.articleId);
					String str2 = null;
					if (localArticleDescription2 != null)
						str2 = localArticleDescription2.html;
					// When a description exists, its subject replaces the article title, even if
					// that subject is null.
					if (localArticleDescription2 != null)
						localArticle1.title = localArticleDescription2.subject;
					return new Object[] { 1, str2, localArticle1.title };
				}
				if (localArrayList2.size() == 1) {
					Article localArticle2 = (Article) localArrayList2.get(0);
					String str1 = null;
					ArticleDescription localArticleDescription1 = findDescription(localArticle2.articleId);
					if (localArticleDescription1 != null)
						str1 = localArticleDescription1.html;
					if (localArticleDescription1 != null)
						localArticle2.title = localArticleDescription1.subject;
					return new Object[] { 2, str1, localArticle2.title };
				}
				if (localArrayList2.size() > 0)
					return new Object[] { 3, localArrayList2,
							localArticle1.title, localArticle1.articleId };
				if ((localArticle1 instanceof ArticleGroup)) {
					ArticleDescription localArticleDescription3 = findDescription(localArticle1.articleId);
					if (localArticleDescription3 != null) {
						String str3 = null;
						if (localArticleDescription3 != null)
							str3 = localArticleDescription3.html;
						if (localArticleDescription3 != null) {
							String str4 = localArticleDescription3.subject;
							if (str4 != null) {
								trackPage("Others/GeneralInfos", true, false);
								localArticle1.title = localArticleDescription3.subject;
								return new Object[] { 4, localArticle1.title,
										localArticle1.articleId, str3,
										localArticle1.title };
							}
						}
					}
				}
			}
			return new Object[] { 5, localArrayList1 };
		} catch (Exception localException) {
			ErrorLogger.log(localException, false);
		}
		return null;
	}

	@Override
	public final void onBack() {
		int i = 0;
		boolean bool;
		int j = settings.getInt("CURRENT_ARTICLE");
		bool = getIntent().getBooleanExtra("MODE_KEY", false);
		if (j > 0) {
			DatabaseHelper localDatabaseHelper = DatabaseHelper
					.getInstance(getApplicationContext());
			i = ArticleGroup.findGroupId(j, localDatabaseHelper);
			if (i > 0) {
				ArrayList<Article> localArrayList = ArticleGroup
						.findGroupArticles(String.valueOf(i),
								localDatabaseHelper);
				removeHiddenItems(localArrayList);
				// If the parent group has nothing visible, the stored position stays unchanged and
				// only the empty notice is shown.
				if ((localArrayList == null) || (localArrayList.size() <= 0)) {
					AlertHelper.showEmpty(this);
					return;
				}
				// The stored position becomes the parent of the listed articles, so the next back
				// press climbs one more level.
				settings.put("CURRENT_ARTICLE", ArticleGroup.findGroupId(
						localArrayList.get(0).articleId, localDatabaseHelper));
				listView.setAdapter(new ArticleAdapter(localArrayList));
				return;
			}
			settings.remove("CURRENT_ARTICLE");
			ArrayList<Article> localArrayList = Article.findArticles(
					localDatabaseHelper, sessionKey, false);
			removeHiddenItems(localArrayList);
			listView.setAdapter(new ArticleAdapter(localArrayList));
			// The cast selects which AlertHelper.show overload is called, depending on the
			// "MODE_KEY" intent extra.
			if (bool) {
				AlertHelper.show((Context) this);
				return;
			}
			AlertHelper.show((Activity) this);
			return;
		}
		if (bool) {
			AlertHelper.show((Context) this);
			return;
		}
		AlertHelper.show((Activity) this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The views are released so nothing holds them after destruction.
		listView = null;
		titleView = null;
	}

	/**
	 * Opens the tapped article, or the list of its sub-articles when it has
	 * several.
	 */
	static void openArticle(GeneralInfoActivity activity, int paramInt) {
		Article localArticle = (Article) activity.listView.getAdapter()
				.getItem(paramInt);
		// The tapped id is stored before anything else, so onBack can find its parent group.
		activity.settings.put("CURRENT_ARTICLE", localArticle.articleId);
		ArrayList<Article> localArrayList = ArticleGroup.findGroupArticles(
				"" + localArticle.articleId,
				DatabaseHelper.getInstance(activity.getApplicationContext()));
		activity.removeHiddenItems(localArrayList);
		String str = null;
		if (localArrayList != null && !localArrayList.isEmpty()) {
			// A group with only one visible sub-article opens that article directly instead of a
			// one-row list.
			if (localArrayList.size() == 1) {
				Article localArticle2 = localArrayList.get(0);
				ArticleDescription localArticleDescription = activity
						.findDescription(localArticle2.articleId);
				String str2 = localArticleDescription != null ? localArticleDescription.html
						: str;
				if (localArticleDescription != null)
					localArticle2.title = localArticleDescription.subject;
				WebDialog.show(activity.getSupportFragmentManager(),
						str2, localArticle2.title, "file://"
								+ FilePaths.getInstance(
										activity.getApplicationContext())
										.getArticlesDir(), -1, true);
				return;
			}
			if (localArrayList.size() > 0) {
				AlertHelper.openGroup(activity, localArticle.title, ""
						+ localArticle.articleId, activity.getIntent());
				return;
			}
			if (localArticle instanceof ArticleGroup) {
				ArticleDescription localArticleDescription = activity
						.findDescription(localArticle.articleId);
				String str2 = localArticleDescription != null ? localArticleDescription.html
						: str;
				if (localArticleDescription != null
						&& localArticleDescription.subject != null) {
					activity.trackPage("Others/GeneralInfos", true, false);
					localArticle.title = localArticleDescription.subject;
					WebDialog.show(
							activity.getSupportFragmentManager(), str2,
							localArticle.title, "file://"
									+ FilePaths.getInstance(
											activity.getApplicationContext())
											.getDataDir() + "/files", -1, true);
				}
			}
			return;
		}
		// With no sub-articles, the tapped article's own description is shown. Without a
		// description, null HTML and the list title are passed.
		ArticleDescription localArticleDescription = activity
				.findDescription(localArticle.articleId);
		String str2 = localArticleDescription != null ? localArticleDescription.html
				: str;
		if (localArticleDescription != null)
			localArticle.title = localArticleDescription.subject;
		WebDialog.show(activity.getSupportFragmentManager(), str2,
				localArticle.title, "file://"
						+ FilePaths.getInstance(
								activity.getApplicationContext())
								.getArticlesDir(), -1, true);
	}

	private final class ArticleAdapter extends ArrayAdapter<Article> {

		ArticleAdapter(ArrayList<Article> paramArrayList) {
			// A null list is not allowed here, because getView dereferences every item.
			super(getApplicationContext(), R.layout.more_panel_list_item,
					paramArrayList);
		}

		@Override
		public final boolean areAllItemsEnabled() {
			return true;
		}

		@Override
		public final long getItemId(int paramInt) {
			// The row id is the article's rowId. Positions holding no article get -1.
			Article article = (Article) getItem(paramInt);
			if (article != null) {
				return (article.rowId);
			}
			return -1;
		}

		@Override
		public final View getView(int paramInt, View paramView,
				ViewGroup paramViewGroup) {
			ViewHolder localViewHolder;
			if (paramView == null) {
				paramView = LayoutInflater
						.from(paramViewGroup.getContext())
						.inflate(R.layout.more_panel_list_item, paramViewGroup,
								false);
				localViewHolder = new ViewHolder(paramView);
				paramView.setTag(localViewHolder);
			} else {
				localViewHolder = (ViewHolder) paramView.getTag();
			}
			Article localObject = getItem(paramInt);
			TextView localTextView = localViewHolder.titleView;
			// A recycled row may carry an old background. A value of 0 makes it fully transparent.
			localTextView.setBackgroundColor(0);
			// String.format prints a null title as "null".
			localTextView.setText(String.format("%s%s", new Object[] {
					"", localObject.title }));

			return paramView;
		}

		private final class ViewHolder {
			public final TextView titleView;

			public ViewHolder(View paramView) {
				// The icon is hidden once per inflated row. Recycled rows keep it hidden.
				paramView.findViewById(
						R.id.itemIconIV).setVisibility(View.GONE);
				titleView = (TextView) paramView
						.findViewById(R.id.itemTitleTV);
			}
		}

	}
}

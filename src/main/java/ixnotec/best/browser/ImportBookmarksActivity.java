package ixnotec.best.browser;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

import ixnotec.best.browser.db.BookmarkDao;
import ixnotec.best.browser.db.BookmarkTags;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.BrowserDatabaseHelper;
import ixnotec.best.browser.db.Tag;
import ixnotec.best.browser.db.TagManager;
import ixnotec.best.browser.util.DownloadHandler;
import ixnotec.best.browser.util.ListUtils;
import ixnotec.best.browser.util.ThemeUtils;
import ixnotec.best.browser.util.TimeUtils;
import ixnotec.best.browser.util.ToastUtils;
import ixnotec.best.browser.util.UrlUtils;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ImportBookmarksActivity extends Activity {

	private View rootView;
	private View uploadFileButton;
	private Button exportFileButton;
	private StringBuilder bookmarksBuilder;
	private SettingsHelper settingsHelper;


	private View.OnClickListener uploadClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			DownloadHandler.openFile(ImportBookmarksActivity.this, 482658, 2184392);
		}
	};

	private View.OnClickListener exportClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showLoading(R.string.writing_file);
			bookmarksBuilder = new StringBuilder();
			final int timestamp = TimeUtils.nowSeconds();
			new Thread(() -> {

				bookmarksBuilder.append(getHeader(ImportBookmarksActivity.this));
				for (Bookmark bookmark : BookmarkDao.getAll(ImportBookmarksActivity.this)) {
					String tags;
					if (bookmark.isFavourite())
						tags = bookmark.tags == null ? "" : bookmark.tags;
					else
						tags = getSavedForLaterHeading(ImportBookmarksActivity.this);

					String favicon = bookmark.thumbAddress != null ? bookmark.thumbAddress : "";
					bookmarksBuilder.append("<DT><A HREF=\"" + Html.escapeHtml(bookmark.address) +
							"\" ADD_DATE=\"" + timestamp + "\" LAST_MODIFIED=\"" + timestamp + "\"" +
							" TAGS=\"" + Html.escapeHtml(tags) + "\"" +
							" FP_THUMB_ADDRESS=\"" + Html.escapeHtml(favicon) + "\"" +
							" FP_PINNED=\"" + (bookmark.isPinned() ? 1 : 0) + "\"" +
							" FP_TYPE=\"" + Html.escapeHtml("" + bookmark.type) + "\""
							+ " FP_IS_FAVE=\"" + Html.escapeHtml("" + bookmark.fave) + "\""
							+ " FP_SAVED_FOR_LATER=\"" + Html.escapeHtml("" + bookmark.savedState) + "\">" +

							Html.escapeHtml(bookmark.title) + "</A></DT>");
				}
				bookmarksBuilder.append(getFooter());
				runOnUiThread(() -> openSaveDialog());
			}
		).start();
		}

		private void openSaveDialog() {
			DownloadHandler.createFile(ImportBookmarksActivity.this, 2947592, 2947153,
					"text/html", getExportFileName(ImportBookmarksActivity.this));
		}
	};

	public static String getExportFileName(Context context) {
		return context.getString(R.string.bookmarks_filename) +
				TimeUtils.format(TimeUtils.nowSeconds(), "yyyyMMdd") + ".html";
	}

	private static String getFooter() {
		return "        </DL>   </DT></DL>";
	}

	private static String getHeader(Context context) {
		final int timestamp = TimeUtils.nowSeconds();
		return "<!DOCTYPE NETSCAPE-Bookmark-file-1>\n" +
				"<!-- This is an automatically generated file.\n" +
				"     It will be read and overwritten.\n" +
				"     DO NOT EDIT! -->\n" +
				"<META HTTP-EQUIV=\"Content-Type\" CONTENT=\"text/html; charset=UTF-8\">\n" +
				"<TITLE>Bookmarks</TITLE>\n" +
				"<H1>Bookmarks Menu</H1>\n" +
				"\n" +
				"<DL><p>\n" +
				"    <DT>       <H3 ADD_DATE=\""+timestamp+"\" LAST_MODIFIED=\""+timestamp+"\">"+
				context.getString(R.string.app_name)+"</H3>\n" +
				"       <DL><p>";
	}

	public static org.jsoup.select.Elements parseBookmarkDocument(InputStream inputStream) throws IOException {
		return Jsoup.parse(inputStream, "UTF-8",
				"http://example.com/").select("h3,a[href]");
	}

	public static class ImportBookmarksTask extends AsyncTask<Uri, Integer, Void> {

		private final WeakReference<ImportBookmarksActivity> activityRef;
		private final String appName;
		private final String savedForLaterHeading;
		private Tag importTag;
		private int importedCount = 0;
		private int alreadyExistsCount = 0;
		private int errorCount = 0;
		private final String importTagName;
		private final Long startTime = TimeUtils.now();

		public ImportBookmarksTask(ImportBookmarksActivity importBookmarksActivity) {
			this.activityRef = new WeakReference<>(importBookmarksActivity);
			this.savedForLaterHeading = getSavedForLaterHeading(importBookmarksActivity);
			this.appName = importBookmarksActivity.getString(R.string.app_name);
			this.importTagName = String.format(importBookmarksActivity.getString(R.string.imported_n),
					TimeUtils.formatDateTime(TimeUtils.nowSeconds(), importBookmarksActivity));
		}

		private void enforceMinimumDelay() {
			final Long timePassed = TimeUtils.now() - startTime;
			if (timePassed < 1000L) { // at least one second
				try {
					Thread.sleep(1000L - timePassed);
				} catch (InterruptedException ignored) {
				}
			}
		}

		private static int countDtElements(Element ele) {
			if (ele == null)
				return 0;
			int i = 0;
			for (Element e : ele.parents()) {
				if (e.tagName() != null && e.tagName().equals("dt")) {
					i++;
				}
			}
			return i - 1;
		}

		private boolean isToolbarFolder(String folderText, int depth) {
			return folderText != null &&
					(depth == 0 && (
							folderText.trim().equals("Bookmarks bar") ||
									folderText.trim().equals("Bookmarks Toolbar") ||
									folderText.trim().equals("Favourites bar") ||
									folderText.trim().equals("Marcadores") ||
									folderText.trim().equals("Barra de marcadores") ||
									folderText.trim().equals("Barra de favoritos")
					));
		}

		private boolean isDefaultLink(String href) {
			return
				href == null ||
				href.equals("https://support.mozilla.org/en-US/products/firefox") ||
				href.startsWith("https://support.mozilla.org/en-US/kb/customize-firefox-controls-buttons-and-toolbars") ||
				href.equals("https://www.mozilla.org/en-US/contribute/") ||
				href.equals("https://www.mozilla.org/en-US/about/");

		}

		private void importBookmark(ImportBookmarksActivity activity,
									ArrayList<Tag> folderTags, SQLiteDatabase db,
									int total, Element ele,
									String tags, String href, String thumb_address,
									boolean pinned, Integer type, int savedForLater,
									boolean faveByUser, String title, Tag importTag) {

			final Bookmark newBookmark = new Bookmark();
			newBookmark.fave = 1;

			if (!UrlUtils.isValidUrl(thumb_address))
				thumb_address = null;

			if (type == null)
				type = UrlUtils.detectType(href, null);

			final Bookmark existingBookmark = BookmarkDao.saveItem(activity,
					0, href, title, 0,
					faveByUser,
					true, type, thumb_address, db, savedForLater, null, null);

			if (existingBookmark != null) {
				if (pinned) {
					BookmarkDao.pin(activity,
							existingBookmark.id);
				}
				importedCount++;
				final int numDtElements = countDtElements(ele) - 1;


				if (ListUtils.isValidIndex(numDtElements, folderTags)) {
					for (int i = numDtElements; i >= 0; i--) {
						final Tag tag = folderTags.get(i);

						if (isToolbarFolder(tag.getName(), i)) {
							// toolbar bookmark
							BookmarkDao.pin(activity,
									existingBookmark.id);
						}

						if (!BookmarkTags.getTagIds(existingBookmark.id, activity).contains(tag.getId()) &&
								!appName.equals(tag.getName())) {
							BookmarkTags.addTag(existingBookmark.id,
									tag.getId(), activity); // associate tag with bookmark
						}

					}
				}

				BookmarkTags.addTag(existingBookmark.id,
						importTag.getId(),activity); // associate tag with bookmark

				// multiple tags are separated by _%_
				if (tags != null && !tags.trim().equals("")) {
					final String[] tagList = tags.split("_%_");
					for (String currentTag : tagList) {
						if (currentTag.equals(savedForLaterHeading)) {
							BookmarkDao.markSavedForLater(db,
									existingBookmark.id);
							BookmarkDao.notifySavedForLater(activity,
									existingBookmark.id);
						} else {
							final Tag tag = TagManager.getOrCreateTag(currentTag.trim(),
									activity);
							if (!BookmarkTags.getTagIds(existingBookmark.id, activity)
									.contains(tag.getId())) {
								BookmarkTags.addTag(existingBookmark.id, tag.getId(),
										activity); // associate tag with bookmark
							}
						}
					}
				}

				publishProgress(total, importedCount + alreadyExistsCount + errorCount);
			} else {
				errorCount++;
			}
		}

		private static void addFolderIfNeeded(ImportBookmarksActivity activity,
											  ArrayList<Tag> folderTags,
											  Element ele, String appName) {
			final String title = ele.text();
			if (title != null) {
				int depth = countDtElements(ele);
				if (depth >= 0 && !appName.equals(title) &&
						!title.equals("Mozilla Firefox")) {
					folderTags.add(depth,
							TagManager.getOrCreateTag(title, activity));
				}
			}
		}

		@Override
		protected Void doInBackground(Uri... strings) {

			InputStream importReader = null;
			final ImportBookmarksActivity activity = activityRef.get();

			final ArrayList<Tag> folderTags = new ArrayList<>();

			if (strings.length == 1 && activity != null) {
				final Uri importUri = strings[0];
				try {
					final SQLiteDatabase db = BrowserDatabaseHelper.getInstance(activity)
							.getWritableDatabase();
					importTag = TagManager.getOrCreateTag(importTagName, activity);
					importReader = activity
							.getContentResolver().openInputStream(importUri);
					final ArrayList<Element> elements =
							parseBookmarkDocument(importReader);

					final int total = elements.size();
					for (Element ele : elements) {

						if (ele.tagName().toLowerCase().equals("h3")) {
							// this is a folder of some sort
							addFolderIfNeeded(activity, folderTags, ele, appName);
							continue;
						}
						final String tags = ele.attr("tags");
						String href = ele.attr("href");

						// skip Firefox's default links
						if (isDefaultLink(href))
							continue;

						final String thumb_address = ele.attr("FP_THUMB_ADDRESS");
						final String pin = ele.attr("FP_PINNED");
						final boolean pinned = pin != null && pin.equals("1");
						final String typeStr = ele.attr("FP_TYPE");
						Integer type = null;
						try {
							type = Integer.parseInt(typeStr);
						} catch (NumberFormatException ignored) {
						}

						final String savedForLaterString = ele.attr("FP_SAVED_FOR_LATER");
						final int savedForLater = savedForLaterString == null ||
								!savedForLaterString.matches("-?\\d+") ? 0 :
								Integer.parseInt(savedForLaterString);

						final String faveByUserString = ele.attr("FP_IS_FAVE");
						final boolean faveByUser = (faveByUserString != null &&
								faveByUserString.equals("1")) || (savedForLater == 0);

						final String title = ele.text();
						Log.d("FPIMPORTBOOKMARKS", "title:" + title +
								" tags:" + tags +
								" href:" + href);

						if (href == null || href.equals("")) {
							continue;
						}

						href = href.trim();
						if (type != null && type == 0)
							type = null;

						if (!UrlUtils.isValidUrl(href)) {
							errorCount++;
							continue;
						}

						final Bookmark alreadyHaveBookmark = BookmarkDao.findBookmark(href,
								type,
								title, db, false);
						if (alreadyHaveBookmark != null) {
							// this is a duplicate bookmark
							alreadyExistsCount++;
							continue;
						}

						importBookmark(activity, folderTags, db, total, ele, tags,
								href,
								thumb_address, pinned, type,
								savedForLater, faveByUser, title, importTag);

					}

					enforceMinimumDelay();
				} catch (IOException e) {
					activity.runOnUiThread(() -> Toast.makeText(activity,
							activity.getString(R.string.unable_to_open_file) + " #2234",
							Toast.LENGTH_LONG).show());
				} finally {
					if (importReader != null) {
						try {
							importReader.close();
						} catch (IOException e) {
							Log.e("FPERROR", "closing reader failed.", e);
						}
					}
				}
			}
			return null;
		}

		@SuppressLint("SetTextI18n")
		@Override
		protected void onProgressUpdate(Integer... values) {
			final int totalElements = values[0];
			final int processedCount = values[1];
			final Activity activity = activityRef.get();
			if (activity != null) {
				((TextView) activity.findViewById(R.id.import_progress_text_view))
						.setText(
								Math.round(((processedCount / (float) totalElements) * 100f))
										+ "%");
			}

			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Void aVoid) {
			super.onPostExecute(aVoid);

			final ImportBookmarksActivity activity = activityRef.get();
			if (activity == null) {
				return;
			}

			((TextView) activity.findViewById(R.id.import_progress_text_view))
					.setText("100%");

			final StringBuilder resultMessage = new StringBuilder();

			resultMessage.append(
					String.format(activity.getString(R.string.imported_n),
							"" + importedCount));

			if (alreadyExistsCount > 0) {
				resultMessage.append("\n" +
						String.format(activity.getString(R.string.already_exists_n),
								"" + alreadyExistsCount));
			}

			if (errorCount > 0) {
				resultMessage.append("\n" +
						String.format(activity.getString(R.string.errors_n),
								"" + errorCount));
			}

			final Runnable doFinish = () -> {
				activity.setResult(Activity.RESULT_OK, new Intent());
				activity.finish();
			};

			final ViewGroup viewGroup = activity.findViewById(R.id.activity_import_export_layout);
			if (importedCount > 0) {
				ToastUtils.showToast(activity, resultMessage.toString(), Gravity.CENTER);
				doFinish.run();
			} else {
				ToastUtils.showPopup(activity, resultMessage,
						R.drawable.ic_close_open_tabs, 20, 0,
						null, null, viewGroup);

				if (importTag != null && importTag.getId() > 0)
					TagManager.deleteTag(importTag.getId(), activity);

				activity.hideLoading();
			}
		}
	}

	public void hideLoading() {
		final View loadingGif = rootView.findViewById(R.id.import_loading_gif);
		findViewById(R.id.initial_import_form).setVisibility(View.VISIBLE);
		loadingGif.setVisibility(View.GONE);
		findViewById(R.id.loading_container).setVisibility(View.GONE);
	}

	public void showLoading(int message) {
		final View loadingGif = rootView.findViewById(R.id.import_loading_gif);
		Glide.with(this).load(R.raw.scanning_loader)
				.into((ImageView) loadingGif);
		findViewById(R.id.initial_import_form).setVisibility(View.GONE);
		((TextView) findViewById(R.id.import_progress_text_view)).setText(message);
		loadingGif.setVisibility(View.VISIBLE);
		findViewById(R.id.loading_container).setVisibility(View.VISIBLE);
	}

	public static String getSavedForLaterHeading(ImportBookmarksActivity importBookmarksActivity) {
		return importBookmarksActivity.getString(R.string.saved_for_later_heading);
	}


	private void writeBookmarksTo(Uri data) {
		if (bookmarksBuilder == null) {
			Toast.makeText(ImportBookmarksActivity.this,
					getString(R.string.error_saving_please_try_again) + " #9005",
					Toast.LENGTH_LONG).show();
			return;
		}
		FileOutputStream outputStream = null;
		try {
			outputStream = (FileOutputStream) getContentResolver().openOutputStream(data);
			if (outputStream == null) {
				Toast.makeText(ImportBookmarksActivity.this,
						getString(R.string.error_saving_please_try_again) + " #9002",
						Toast.LENGTH_LONG).show();
				return;
			}
			outputStream.write(bookmarksBuilder.toString().getBytes());
			outputStream.flush();
			ToastUtils.showToast(this, getString(R.string.saved),
					Gravity.CENTER);
		} catch (FileNotFoundException e) {
			Toast.makeText(ImportBookmarksActivity.this,
					getString(R.string.error_saving_please_try_again) + " #9003",
					Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(ImportBookmarksActivity.this,
					getString(R.string.error_saving_please_try_again) + " #9004",
					Toast.LENGTH_LONG).show();
		} finally {
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException ignored) {
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		Toast toast = null;
		switch (requestCode) {
			case 2184392:
				if (resultCode == RESULT_OK && intent.getData() != null) {
					showLoading(R.string.scanning_file);
					new ImportBookmarksTask(this)
							.execute(intent.getData());
				} else {
					toast = Toast.makeText(this,
							R.string.unable_to_open_file, Toast.LENGTH_LONG);
				}
				break;
			case 2947153:
				Uri data;
				if (resultCode == RESULT_OK && (data = intent.getData()) != null) {
					writeBookmarksTo(data);
					finish();
				} else {
					toast = Toast.makeText(ImportBookmarksActivity.this,
							getString(R.string.error_saving_please_try_again) + " #9001",
							Toast.LENGTH_LONG);
				}
				break;
		}
		if (toast != null)
			toast.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		settingsHelper = new SettingsHelper(this);
		ThemeUtils.applyTheme(this, settingsHelper);
		setContentView(R.layout.activity_import_bookmarks);
		rootView = findViewById(android.R.id.content);
		uploadFileButton = findViewById(R.id.upload_file_button);
		uploadFileButton.setOnClickListener(uploadClickListener);
		exportFileButton = findViewById(R.id.export_file_button);
		exportFileButton.setOnClickListener(exportClickListener);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		final boolean permissionGranted = Browser.arePermissionsGranted(grantResults);
		switch (requestCode) {
			case 482658:
				if (permissionGranted) {
					DownloadHandler.openFile(this, requestCode, 2184392);
					break;
				}
				ToastUtils.showToast(this,
						getString(R.string.permission_required_to_access_storage),
						Gravity.CENTER);
				break;
			case 2947592:
				if (permissionGranted) {
					DownloadHandler.createFile(this, requestCode, 2947153,
							"text/html", getExportFileName(this));
					break;
				}
				ToastUtils.showToast(this,
						getString(R.string.permission_required_to_access_storage),
						Gravity.CENTER);
				break;
		}
	}
}

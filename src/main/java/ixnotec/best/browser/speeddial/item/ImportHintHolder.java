/*
 * A speed-dial hint row. bind writes the item's title into the hint text and swaps in a drawable
 * for one known icon placeholder. For the import hint id it replaces the text with an "import from
 * file" string and adds a click listener. That listener starts ImportBookmarksActivity for a
 * result. Because rows are recycled, every bind clears the click listener first, so only the
 * import hint stays clickable.
 */
package ixnotec.best.browser.speeddial.item;

import android.content.Intent;
import android.os.Build;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.ImportBookmarksActivity;
import ixnotec.best.browser.R;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.BookmarkDao;
import ixnotec.best.browser.util.ThemeUtils;

public class ImportHintHolder extends SpeedDialViewHolder{

    public ImportHintHolder(Browser browser, ViewGroup parent){
        super(
                browser,
                browser.getLayoutInflater().inflate(R.layout.speed_dial_list_hint, parent, false)
        );
    }

    private void onImportClick(View view) {
        Intent intent = new Intent(browser, ImportBookmarksActivity.class);
        // The result comes back to the browser activity's onActivityResult under request code
        // 9986253.
        browser.startActivityForResult(intent, 9986253);
    }

    @Override
    public void bind(Bookmark item, int itemPosition, int dialType) {
        TextView hintTV = itemView.findViewById(R.id.speed_dial_list_hint_tv);
        // Concatenating with "" turns a null title into the text "null" instead of passing null
        // on.
        final String text = item.title + "";
        CharSequence title = text;

        // replace the icon placeholder in the hint with its drawable
        if (item.title != null && item.title.contains("$ADD_TO_READ_LATER_ICON$")) {
            // This is an if/else-if chain, so only one placeholder is replaced, and the read-later
            // placeholder wins when both are present.
            int iconRes = R.drawable.ic_context_menu_read_later_add_hint;
            title = ThemeUtils.replaceWithIcon(iconRes, text, "$ADD_TO_READ_LATER_ICON$", browser);
        } else if (item.title != null && item.title.contains("$ADD_TO_FAVES_ICON$")) {
            int iconRes = R.drawable.ic_add_fave_hint;
            title = ThemeUtils.replaceWithIcon(iconRes, text, "$ADD_TO_FAVES_ICON$", browser);
        }

        hintTV.setText(title);
        // This resets a listener that may be left over from an earlier bind of this recycled
        // holder to the import hint.
        hintTV.setOnClickListener(null);

        if (item.id==BookmarkDao.IMPORT_HINT_ID) {
            // Below API 24 the plain string is shown with no underline.
            if (Build.VERSION.SDK_INT<24) {
                hintTV.setText(browser.getString(R.string.or_import_from_file));
            } else {
                final String hintText = browser.getString(R.string.or_import_from_file);
                SpannableString hintSS = new SpannableString(hintText);
                // The underline starts after the first space. For "or import", startSpan is 3.
                // With no space, indexOf gives -1, so startSpan is 0 and the whole text is
                // underlined.
                int startSpan = hintText.indexOf(" ") + 1;
                // Any throw from setSpan is swallowed, and the string is then shown without the
                // underline.
                try {
                    hintSS.setSpan(
                            new UnderlineSpan(),
                            startSpan,
                            hintText.length(),
                            0
                    );
                } catch (Throwable t) {}

                hintTV.setText(hintSS);
            }
            hintTV.setOnClickListener(v -> onImportClick(v));
        }
    }
}

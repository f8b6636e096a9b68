/*
 * Lets the user add a new bookmark or edit an existing one, chosen by the "editId" launch extra. A
 * positive id loads that row into the title, address and daily limit fields and the type radio
 * group; otherwise the fields are prefilled from the "faveAddress" and "faveTitle" extras.
 * faveType is shared state: onCreate and the radio listener write it, and the save listener reads
 * it. Saving validates and normalizes the input, writes through BookmarkDao.saveItem and finishes
 * with RESULT_OK. The delete menu entry asks for confirmation first, and the pin actions act on
 * the loaded bookmark.
 */
package ixnotec.best.browser;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import ixnotec.best.browser.db.BrowserDatabaseHelper;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.db.BookmarkDao;
import ixnotec.best.browser.util.StringUtils;
import ixnotec.best.browser.util.ThemeUtils;
import ixnotec.best.browser.util.UrlUtils;
import ixnotec.best.browser.util.WebPageHelper;

public class EditItemActivity extends AppCompatActivity {

    public EditText titleField, addressField, limitField;
    /**
     * Zero, the default when the extra is absent, means a new item. A positive value is the row
     * being edited, shows the delete menu entry and is passed to saveItem.
     */
    public int itemId;

    public FloatingActionButton saveButton, cancelButton;
    private RadioGroup typeGroup;
    private TagPopupController tagPopup;
    private View pinView;

    private Bookmark fave;
    /**
     * True when the loaded bookmark has a linkedId of 1 or more; it hides the pin options and
     * sends deletion through deleteFave.
     */
    private boolean isLinked = false;
    /**
     * Numeric type stored with the item, kept in step with the radio group; new items start at 1.
     */
    private int faveType;

    /**
     * Set from the "hasJustBeenAdded" extra and only used to show the centered confirmation toast.
     */
    private boolean justAdded = false;
    private SettingsHelper settings;

    private MenuItem deleteItem;

    /**
     * Attached before onCreate fills the field, so loaded and prefilled addresses pass through it
     * too, e.g. a stored "Example.com" is shown as "example.com".
     */
    protected TextWatcher addressWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String addy = addressField.getText().toString();

            if(addy.length() == 0) {
                return;
            }

            // A trailing space is stripped at once and the caret moved to the end. Each setText
            // re-enters this watcher, and the nested call stops once there is nothing left to
            // change.
            if (addy.endsWith(" ")) {
                addressField.setText(addy.trim());
                addressField.setSelection(addressField.getText().toString().length());
            }

            // Only the first character is lowercased, so "Example.com/Page" becomes
            // "example.com/Page".
            if (Character.isUpperCase(addy.charAt(0))) {
                addressField.setText(Character.toLowerCase(addy.charAt(0)) + addy.substring(1));
                addressField.setSelection(addressField.getText().toString().length());
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    protected View.OnClickListener saveClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            try {

                String newAddress = addressField.getText().toString().trim();
                // Empty input or text that UrlUtils.isUrl rejects shows the required error and
                // stops before any write.
                if(newAddress.length() <= 0 || !UrlUtils.isUrl(newAddress)) {
                    addressField.setError(getString(R.string.item_address_required));
                    return;
                }

                // Addresses without an http or https scheme go through normalizeUrl, and the
                // result is then checked again with the platform URLUtil.
                if(!newAddress.startsWith("http://") && !newAddress.startsWith("https://") ) {
                    newAddress = UrlUtils.normalizeUrl(newAddress, true);
                }

                if(!URLUtil.isValidUrl(newAddress)) {
                    addressField.setError(getString(R.string.item_address_error));
                    return;
                }

                int limit = 0;

                // Unparsable text leaves limit at 0, and an empty field also gives 0, meaning no
                // limit.
                try {
                    limit = Integer.parseInt(limitField.getText().toString().trim());
                } catch (Exception e) {
                }

                // Non-empty text that is not a positive integer, e.g. "abc" or "-3", is rejected,
                // while an empty field passes with 0.
                if (limit <= 0 && limitField.getText().toString().trim().length() > 0) {
                    limitField.setError(getString(R.string.item_address_required));
                    return;
                }

                String newTitle = titleField.getText().toString().trim();
                if (newTitle.length() == 0) {
                    // A blank title falls back to a readable title derived from the normalized
                    // address.
                    newTitle = UrlUtils.getReadableTitle(newAddress);
                }

                // A null return means the save failed. The screen stays open with the edits.
                if(BookmarkDao.saveItem(EditItemActivity.this, itemId, newAddress, newTitle, limit, true, true, faveType, null, null, null, null, null) == null) {

                    Toast.makeText(EditItemActivity.this, getString(R.string.error_saving_please_try_again), Toast.LENGTH_SHORT).show();
                    return;
                } else {
                    Toast.makeText(EditItemActivity.this, getString(R.string.saved), Toast.LENGTH_SHORT).show();
                }

                // Save and cancel both hand the launch intent to Browser.handleActivityReturn
                // before finishing; only save reports RESULT_OK.
                Browser.handleActivityReturn(getIntent());
                finishWithResult(true);

            } catch(Exception e) {

                // Any exception during validation or saving is reported as a save error and
                // logged, and the screen stays open with the edits.
                Toast.makeText(getBaseContext(), getString(R.string.error_saving_please_try_again), Toast.LENGTH_SHORT).show();

                Browser.logException(e, EditItemActivity.this);
            }
        }
    };

    protected View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Browser.handleActivityReturn(getIntent());
            // No result is set here, so the caller gets the default canceled result.
            finishWithResult(false);
        }
    };

    /**
     * Nothing is deleted unless the positive button is pressed; after deletion the activity
     * finishes with RESULT_OK.
     */
    private void showDeleteConfirmation() {

        AlertDialog.Builder builder = new AlertDialog.Builder(EditItemActivity.this);
        builder.setMessage(R.string.are_you_sure);
        builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // linked items are removed through their own path rather than a plain row delete
                if (isLinked) {

                    BookmarkDao.deleteFave(EditItemActivity.this, itemId);

                } else {

                    SQLiteDatabase db = BrowserDatabaseHelper.getInstance(getBaseContext()).getWritableDatabase();
                    BookmarkDao.deleteItem(db, itemId, true);
                }

                Toast.makeText(getBaseContext(), getString(R.string.deleted), Toast.LENGTH_SHORT).show();

                finishWithResult(true);
            }
        });
        builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(dialog != null) {
                    dialog.cancel();
                }
            }
        });
        builder.show();
    }

    /**
     * The title and the delete visibility depend on itemId, so this must run after onCreate has
     * read the extra.
     */
    private void updateMenu(Menu menu) {

        deleteItem = menu.findItem(R.id.delete_item_btn);

        ActionBar actionBar = getSupportActionBar();

        if(this.itemId > 0) {

            if (actionBar != null) {
                actionBar.setTitle(R.string.edit_item_page_title);
            }
            deleteItem.setVisible(true);

        } else {

           if (actionBar != null) {
               actionBar.setTitle(R.string.add_fave_page_title);
             }
            deleteItem.setVisible(false);
        }
    }
    /**
     * Only a true result sets RESULT_OK with an empty intent; false leaves the result as it was,
     * which is canceled by default.
     */
    public void finishWithResult(boolean result) {

        if (result) {

            setResult(Activity.RESULT_OK, new Intent());
        }

        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        this.settings = new SettingsHelper(this);
        // The theme is applied before setContentView so the layout inflates with it.
        ThemeUtils.applyTheme(this, settings);

        this.setContentView(R.layout.activity_edit_item);

        tagPopup = new TagPopupController(this, (ViewGroup) this.findViewById(R.id.tag_fave_popup_mount_point), null);

        this.titleField = this.findViewById(R.id.item_title_field);
        this.addressField = this.findViewById(R.id.item_address_field);
        addressField.addTextChangedListener(addressWatcher);
        this.limitField = this.findViewById(R.id.item_daily_usage_limit_field);

        this.saveButton = this.findViewById(R.id.save_fave_button);
        this.cancelButton = this.findViewById(R.id.cancel_fave_button);
        pinView = this.findViewById(R.id.pinToOptions);

        SQLiteDatabase db = BrowserDatabaseHelper.getInstance(this).getWritableDatabase();

        Intent launchIntent = this.getIntent();

        typeGroup = findViewById(R.id.itemTypeRadioGroup);

        // A missing extra gives 0 and so selects add mode.
        this.itemId = launchIntent.getIntExtra("editId", 0);

        this.justAdded = launchIntent.getBooleanExtra("hasJustBeenAdded", false);

        if(justAdded) {

            Toast toast = Toast.makeText(this, R.string.fave_added, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }

        if(itemId > 0) {

            this.fave = BookmarkDao.getItemById(itemId, db);

            if (fave != null) {

                isLinked = (fave.linkedId != null && fave.linkedId >= 1);
                if (isLinked) {
                    pinView.setVisibility(View.GONE);
                }

                // The tag popup is only shown when the bookmark has tags.
                if (!fave.hasNoTags()) {
                    tagPopup.show(fave, getString(R.string.tags) + ":", 0, false);
                }

                this.titleField.setText(fave.title);
                this.addressField.setText(fave.address);
                if (fave.dailyUsageLimit > 0) {
                    limitField.setText(StringUtils.integerToString(fave.dailyUsageLimit));
                }

                // faveType keeps the stored value even when it matches no radio button. In that
                // case no button is checked, and saving writes the value back unchanged unless the
                // user picks a type.
                this.faveType = fave.type;

                // item types: 1 web page, 2 image, 3 quote, 4 video
                switch (faveType) {
                    case 1:
                        typeGroup.check(R.id.typeWebPage);
                        break;
                    case 2:
                        typeGroup.check(R.id.typeImage);
                        break;
                    case 4:
                        typeGroup.check(R.id.typeVideo);
                        break;
                    case 3:
                        typeGroup.check(R.id.typeQuote);
                        break;
                }

            } else {

                // A positive id with no matching row closes the screen, and the return skips
                // attaching the listeners.
                this.finish();
                return;
            }

        } else {

            // In add mode there is no stored row and fave stays null, so the pin options are
            // hidden.
            pinView.setVisibility(View.GONE);

            this.faveType = 1;
            typeGroup.check(R.id.typeWebPage);

            String fromAddy = launchIntent.getStringExtra("faveAddress");
            if (fromAddy != null && fromAddy.length() > 0) {

                // The passed address is normalized before display, and the title fallback below
                // uses this normalized form.
                fromAddy = UrlUtils.normalizeUrl(fromAddy, true);
                addressField.setText(fromAddy);
            }

            String fromTitle = launchIntent.getStringExtra("faveTitle");
            if (fromTitle != null && fromTitle.length() > 0) {
                titleField.setText(fromTitle);

            } else if (fromAddy != null && fromAddy.length() > 0) {
                titleField.setText(UrlUtils.getReadableTitle(fromAddy));
            }
        }

        this.saveButton.setOnClickListener(this.saveClickListener);
        this.cancelButton.setOnClickListener(cancelClickListener);

        // Attached after the initial check, so loading does not fire it; faveType was set directly
        // instead.
        typeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.typeWebPage:
                        faveType = 1;
                        break;
                    case R.id.typeImage:
                        faveType = 2;
                        break;
                    case R.id.typeVideo:
                        faveType = 4;
                        break;
                    case R.id.typeQuote:
                        faveType = 3;
                        break;
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.edit_item_title_menu, menu);
        updateMenu(menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.delete_item_btn:
                // The confirmation only opens when editing an existing item; the event still goes
                // to the superclass either way.
                if(this.itemId > 0) {
                    showDeleteConfirmation();
                }
                break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from the layout's pin view. fave is only set in edit mode, and the pin view is
     * visible only then, for unlinked items.
     */
    public void pinToFaveScreen(View origin) {
        BookmarkDao.pin(this, fave.id);
        Toast.makeText(this, R.string.pinned, Toast.LENGTH_SHORT).show();
    }

    public void pinToPhoneHome(View view) {

        // Passes the loaded bookmark to the shortcut dialog and is reachable under the same
        // condition as pinToFaveScreen.
        WebPageHelper.showAddShortcutDialog(fave, this);
    }
}

/*
 * Reads and writes the Tag table through the shared BrowserDatabaseHelper and drives the dialogs
 * that let a user rename or delete a tag. showTagMenu offers delete, edit and cancel. Delete goes
 * through DeleteClickListener, which may call confirmDeleteTag to also remove the tagged
 * bookmarks. Edit goes through showEditDialog and updateTagName. The methods that delete or rename
 * a tag set FavesAdapter.cachedFaves to null, dropping the cached list. addTagItems turns every
 * tag into a selectable list entry, and getOrCreateTag looks a name up before inserting it.
 */
package ixnotec.best.browser.db;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import ixnotec.best.browser.R;
import ixnotec.best.browser.speeddial.adapter.FavesAdapter;
import ixnotec.best.browser.util.ItemList;

import java.util.ArrayList;

public class TagManager {

    /**
     * Returns true only when at least one tag exists; with no tags nothing at all is added, not
     * even the all-tags item or the header. Each tag becomes a Bookmark of type -16 whose title is
     * the tag name and whose address holds the id as text, so tag 7 named "work" gives address
     * "7".
     */
    public static boolean addTagItems(ItemList items, Context context, ArrayList<Integer> tagIds, String header, boolean showAllTagsOption) {
        boolean showing = false;
        ArrayList<Tag> tags = TagManager.getAllTags(context);
        if(tags.size() > 0) {
            showing = true;
            if(showAllTagsOption) {
                items.add(BookmarkDao.createAllTagsItem(false));
            }
            if(header != null) {
                items.add(BookmarkDao.createHeading(header));
            }

            for(Tag tag : tags) {
                Bookmark bookmark = new Bookmark();
                bookmark.type = -16;
                bookmark.title = tag.getName();
                bookmark.address = String.valueOf(tag.getId());
                // A null tagIds list means no entry is marked selected.
                if(tagIds != null && tagIds.contains(tag.getId())) {
                    bookmark.selected = true;
                }
                items.add(bookmark);
            }
        }
        return showing;
    }

    /**
     * The tag name is shown as the dialog message. The same afterDelete is passed to both the
     * delete and the edit paths, so it runs after a rename as well as after a delete.
     */
    public static void showTagMenu(final Context context, final int tagId, String tagName, final Runnable afterDelete, final TextView textView) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        builder.setMessage(tagName);
        builder.setNegativeButton(R.string.delete, new DeleteClickListener(tagId, context, afterDelete, textView));
        builder.setNeutralButton(R.string.edit, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                showEditDialog(context, textView, tagId, afterDelete);
            }
        });
        builder.setPositiveButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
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
     * Yes deletes the tagged bookmarks and then runs afterDelete; No runs afterDelete alone;
     * Cancel does neither. When called from DeleteClickListener, afterDelete is the
     * AfterDeleteRunnable, so both Yes and No still delete the tag row itself.
     */
    static void confirmDeleteTag(final int tagId, final Context context, final Runnable afterDelete, final int numBookmarksUsingTag, String tagName) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(context);
        // The count is passed as text before the name, for example "3" and "work".
        builder.setMessage(String.format(context.getString(R.string.also_delete_n_faves_tagged_with_xxxx), String.valueOf(numBookmarksUsingTag), tagName));
        builder.setPositiveButton(R.string.dialog_yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The bookmarks are removed before afterDelete runs.
                BookmarkDao.deleteBookmarksWithTag(context, tagId);
                afterDelete.run();
            }
        });
        builder.setNegativeButton(R.string.dialog_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                afterDelete.run();
            }
        });
        builder.setNeutralButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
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
     * tagName must not be null, because findTagByName trims it. If no tag matches, a blank name
     * makes insertTag return 0 without inserting, so the result is a Tag with id 0.
     */
    public static Tag getOrCreateTag(String tagName, Context context) {
        Tag tag = TagManager.findTagByName(tagName, context);
        if (tag != null) {
            return tag;
        }
        int tagId = insertTag(tagName, context);
        return new Tag(tagId, tagName);
    }

    // all the DB actions!
    public static void deleteTag(int tagId, Context context) {
        StringBuilder where = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<>();
        where.append("id=?");
        selectionArgs.add(String.valueOf(tagId));

        String[] args = selectionArgs.toArray(new String[selectionArgs.size()]);
        BrowserDatabaseHelper databaseHelper = BrowserDatabaseHelper.getInstance(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.delete("Tag", where.toString(), args);
        FavesAdapter.cachedFaves = null;
    }

    /**
     * Returns every tag sorted by name, or an empty list, never null. SQLite's default comparison
     * is case-sensitive, so "Zeta" sorts before "alpha".
     */
    public static ArrayList<Tag> getAllTags(Context context) {
        ArrayList<Tag> list = new ArrayList<Tag>();

        String sql = "SELECT id, name";
        sql += " FROM Tag";

        sql += " ORDER BY name ASC ";

        ArrayList<String> selectionArgs = new ArrayList<>();
        // The query has no placeholders, so this is an empty argument array.
        String[] args = selectionArgs.toArray(new String[selectionArgs.size()]);

        Cursor cursor = null;
        try {
            SQLiteDatabase db = BrowserDatabaseHelper.getInstance(context).getReadableDatabase();
            cursor = db.rawQuery(sql, args);

            // If the exception below is raised part way through, the tags read so far are still
            // returned.
            if (cursor.moveToFirst()) {
                do {
                    Tag tag = new Tag(cursor);
                    list.add(tag);
                } while (cursor.moveToNext());
            }
        } catch(CursorIndexOutOfBoundsException e) {
            // That's not something to crash for!
        } finally {
            // The cursor is closed in finally, so it is released even when reading fails.
            if (cursor!= null && !cursor.isClosed()) {
                cursor.close();
            }
        }

        return list;
    }

    public static int insertTag(String tagName, Context context) {
        // A null or blank name returns 0 without touching the database.
        if (tagName == null || tagName.trim().equals("")) {
            return 0;
        }

        ContentValues cv = new ContentValues();
        cv.put("name", tagName.trim());
        BrowserDatabaseHelper databaseHelper = BrowserDatabaseHelper.getInstance(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        // The new row id comes back as a long and is narrowed to int. insertOrThrow throws
        // SQLException on failure, for example a constraint violation, instead of returning -1.
        return (int) db.insertOrThrow("Tag", null, cv);
    }

    /**
     * Matches the trimmed name exactly and returns the first row, or null when nothing matches or
     * the cursor throws CursorIndexOutOfBoundsException. A null tagName throws
     * NullPointerException at the trim.
     */
    public static Tag findTagByName(String tagName, Context context) {
        String sql = "SELECT id, name";
        sql += " FROM Tag";

        sql += " WHERE name=?";

        sql += " LIMIT 1 ";

        ArrayList<String> selectionArgs = new ArrayList<String>();
        selectionArgs.add("" + tagName.trim());
        String[] args = selectionArgs.toArray(new String[0]);

        Cursor cursor = null;
        try {
            SQLiteDatabase db = BrowserDatabaseHelper.getInstance(context).getReadableDatabase();
            cursor = db.rawQuery(sql, args);
            if (cursor.moveToFirst()) {
                Tag tag = new Tag(cursor);
                // Returning here still runs the finally block, so the cursor is closed.
                return tag;
            }
        } catch(CursorIndexOutOfBoundsException e) {
            // That's not something to crash for!
        } finally {
            if (cursor!= null && !cursor.isClosed()) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * The input is prefilled from the TextView's current text, not from the stored name.
     */
    private static void showEditDialog(final Context context, final TextView textView, final int tagId, final Runnable afterDelete) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getString(R.string.edit_tag));
        View editLayout = LayoutInflater.from(context).inflate(R.layout.dialog_text_input_layout, null);
        final EditText input = editLayout.findViewById(R.id.dialog_text_input);
        input.setText(textView.getText());
        input.setInputType(InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT);
        builder.setView(editLayout);

        builder.setPositiveButton(context.getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String newName = input.getText().toString();
                // Blank input closes the dialog with no rename and no callback. Otherwise the
                // trimmed name is saved and afterDelete runs as the refresh after the rename.
                if(!newName.trim().equals("")) {
                    updateTagName(tagId, newName.trim(), context);
                    afterDelete.run();
                }
            }
        });

        builder.setNegativeButton(context.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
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
     * Updates the name of the row with the given id; an unknown id changes zero rows. Like
     * deleteTag, it clears FavesAdapter.cachedFaves afterwards.
     */
    private static void updateTagName(int tagId, String newName, Context context) {
        ContentValues values = new ContentValues();
        values.put("name", newName.trim());
        String[] args = {"" + tagId};
        BrowserDatabaseHelper databaseHelper = BrowserDatabaseHelper.getInstance(context);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        db.update("Tag", values, "id=?",  args);
        FavesAdapter.cachedFaves = null;
    }

}

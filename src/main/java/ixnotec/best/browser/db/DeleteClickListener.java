/*
 * Handles the delete button of the tag menu: it counts the bookmarks carrying the tag and either
 * deletes the tag at once or first asks whether those bookmarks should go too. In both paths an
 * AfterDeleteRunnable built from this listener does the actual removal.
 */
package ixnotec.best.browser.db;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.TextView;

final class DeleteClickListener implements DialogInterface.OnClickListener {

    final int tagId;
    final Context context;
    final Runnable afterDelete;
    final TextView textView;

    DeleteClickListener(int tagId, Context context, Runnable afterDelete, TextView textView) {
        this.tagId = tagId;
        this.context = context;
        this.afterDelete = afterDelete;
        this.textView = textView;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        AfterDeleteRunnable deleteTag = new AfterDeleteRunnable(this);
        int numBookmarksUsingTag = BookmarkTags.countBookmarksWithTag(context, tagId);

        // If numBookmarksUsingTag > 1 then ask whether their BMs with this tag should
        // also be deleted?
        if(numBookmarksUsingTag > 1) {
            TagManager.confirmDeleteTag(tagId, context, deleteTag, numBookmarksUsingTag, textView.getText().toString());
        } else {
            // A count of 0 or 1 skips the question and deletes the tag straight away; a count of 3
            // instead hands the same runnable to confirmDeleteTag.
            deleteTag.run();
        }
    }
}

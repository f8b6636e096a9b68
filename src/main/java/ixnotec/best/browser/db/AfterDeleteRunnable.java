/*
 * Deletes the tag row held by a DeleteClickListener, then runs that listener's follow-up callback
 * when one was supplied.
 */
package ixnotec.best.browser.db;

class AfterDeleteRunnable implements Runnable {

    final DeleteClickListener listener;

    AfterDeleteRunnable(DeleteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        TagManager.deleteTag(listener.tagId, listener.context);
        if(listener.afterDelete != null) {
            listener.afterDelete.run();
        }
    }

}

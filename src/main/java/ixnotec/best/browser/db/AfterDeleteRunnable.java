package ixnotec.best.browser.db;

class AfterDeleteRunnable implements Runnable {

    final DeleteClickListener outer;

    AfterDeleteRunnable(DeleteClickListener del) {
        this.outer = del;
    }

    @Override
    public void run() {
        // The tag row is removed before the optional callback runs.
        TagManager.deleteTag(outer.tagId, outer.context);
        if(outer.afterDelete != null) {
            outer.afterDelete.run();
        }
    }

}

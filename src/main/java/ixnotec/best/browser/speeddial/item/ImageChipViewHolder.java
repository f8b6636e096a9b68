/*
 * Binds a speed dial chip that shows an image, a show-more hint and, for type 4 items, a title
 * caption. Taps and long presses go to the base class's shared onChipClick and onChipLongClick,
 * together with the item last stored by bind. The image view is shown only when a valid URL was
 * handed to Glide, so items without a usable address show just their hint and caption.
 */
package ixnotec.best.browser.speeddial.item;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import ixnotec.best.browser.Browser;
import ixnotec.best.browser.R;
import ixnotec.best.browser.db.Bookmark;
import ixnotec.best.browser.util.UrlUtils;

public class ImageChipViewHolder extends SpeedDialViewHolder {
    /**
     * Both listeners read this at event time; the shared handlers return early while it is still
     * null.
     */
    private Bookmark item;
    View.OnClickListener clickListener;
    View.OnLongClickListener longClickListener;

    public ImageChipViewHolder(Browser b, ViewGroup parent) {
        super(b, b.getLayoutInflater().inflate(R.layout.chip_image, parent, false));
        clickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onChipClick(item, b, v);
            }
        };
        longClickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return onChipLongClick(item, b, v);
            }
        };
        this.itemView.setOnClickListener(clickListener);
        this.itemView.setOnLongClickListener(longClickListener);
    }

    @Override
    public void bind(Bookmark bookmark, int position, int dialType) {
        this.item = bookmark;
        ImageView iv = this.itemView.findViewById(R.id.chip_image);
        if (bookmark.hasMore) {
            this.itemView.findViewById(R.id.chip_image_show_more_hint).setVisibility(View.VISIBLE);
        } else {
            this.itemView.findViewById(R.id.chip_image_show_more_hint).setVisibility(View.GONE);
        }
        boolean photoLoaded = false;
        try {
            String address = bookmark.thumbAddress;
            // Without a thumbnail, the item's own address is used only for type 2 items or
            // addresses that look like images; otherwise address stays empty or null and fails the
            // URL check.
            if (address == null || address.length() == 0) {
                if (bookmark.type == 2 || UrlUtils.isImageAddress(bookmark.address)) {
                    address = bookmark.address;
                }
            }
            if (UrlUtils.isValidUrl(address)) {
                RequestOptions opts = new RequestOptions();
                // Images load at 0.9 of the target size, with a loading placeholder shown until
                // they arrive; the options are applied as defaults on the request manager obtained
                // for the browser.
                opts = opts.sizeMultiplier(0.9f);
                opts = opts.placeholder(R.drawable.ic_loading_image);
                RequestManager requestManager = Glide.with(browser);
                requestManager.applyDefaultRequestOptions(opts);
                requestManager.load(address).into(iv);
                photoLoaded = true;
            }
        } catch (Exception ex) {
            // Any failure leaves photoLoaded false, so the image view is hidden below.
            ex.printStackTrace();
        }
        // Hidden first on every bind so a recycled holder does not keep the caption of an earlier
        // video item.
        this.itemView.findViewById(R.id.chip_view_video_title).setVisibility(View.GONE);
        if (bookmark.type == 4) {
            // Only type 4 items with a non-empty title get a caption.
            if (bookmark.title != null && bookmark.title.length() > 0) {
                TextView tv = this.itemView.findViewById(R.id.chip_view_video_title);
                String display_url = bookmark.title;
                if (display_url == null || display_url.length() == 0) {
                    display_url = UrlUtils.formatForDisplay(bookmark.address, null, false);
                }
                tv.setText(display_url);
                tv.setVisibility(View.VISIBLE);
            }
        }
        iv.setVisibility(photoLoaded ? View.VISIBLE : View.GONE);
    }
}

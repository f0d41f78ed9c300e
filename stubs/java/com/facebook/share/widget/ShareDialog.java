// Stand-in for the Facebook SDK's ShareDialog (the SDK is not served here): a plain dialog that
// shows the content to share: a link's title, or the photos' bitmaps.
package com.facebook.share.widget;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

public class ShareDialog extends Dialog {
    private final Object content;

    private ShareDialog(Activity activity, Object content) {
        super(activity);
        this.content = content;
    }

    /**
     * Always true for these two types here; the SDK also checks the installed Facebook app.
     */
    public static boolean canShow(Class<?> contentType) {
        return contentType == ShareLinkContent.class || contentType == SharePhotoContent.class;
    }

    public static void show(Activity activity, ShareLinkContent content) {
        ShareDialog dialog = new ShareDialog(activity, content);
        dialog.setTitle(content.getContentTitle());
        dialog.show();
    }

    public static void show(Activity activity, SharePhotoContent content) {
        ShareDialog dialog = new ShareDialog(activity, content);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        for (SharePhoto photo : content.getPhotos()) {
            ImageView image = new ImageView(activity);
            image.setImageBitmap(photo.getBitmap());
            layout.addView(image);
        }
        dialog.setContentView(layout);
        dialog.show();
    }

    /** Test hook: the ShareLinkContent or SharePhotoContent this dialog shows. */
    public Object getShareContent() {
        return content;
    }
}

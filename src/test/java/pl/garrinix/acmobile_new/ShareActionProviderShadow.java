/*
 * A Robolectric shadow that replaces ShareActionProvider's setShareIntent and onCreateActionView,
 * so menus with a share item can be built, and keeps the intent for tests to read.
 */
package pl.garrinix.acmobile_new;

import android.content.Intent;
import android.view.View;
import android.widget.ShareActionProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric lacks the package monitor that ShareActionProvider's chooser model registers, so
 * setShareIntent and its action view would throw there; this host-side shadow keeps the intent
 * and leaves the item a plain menu item.
 */
@Implements(ShareActionProvider.class)
public class ShareActionProviderShadow {
    /**
     * Null until setShareIntent is called; each call replaces the previous intent.
     */
    private Intent shareIntent;

    @Implementation
    protected void setShareIntent(Intent shareIntent) {
        this.shareIntent = shareIntent;
    }

    @Implementation
    protected View onCreateActionView() {
        return null;
    }

    public Intent getShareIntent() {
        return shareIntent;
    }
}

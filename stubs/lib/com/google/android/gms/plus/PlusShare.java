/*
 * Stand-in for Google Play services' Google+ share API, which no registry serves: builds a send
 * intent aimed at the Google+ app, so starting it fails with ActivityNotFoundException where that
 * app is not installed.
 */
package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {

    private static final String PLUS_PACKAGE = "com.google.android.apps.plus";
    private static final String EXTRA_CONTENT_URL = "com.google.android.apps.plus.CONTENT_URL";

    public static class Builder {
        private final Intent intent;

        public Builder(Activity activity) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(PLUS_PACKAGE);
        }

        public Builder setText(CharSequence text) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            intent.putExtra(EXTRA_CONTENT_URL, uri == null ? null : uri.toString());
            return this;
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Intent getIntent() {
            return intent;
        }
    }
}

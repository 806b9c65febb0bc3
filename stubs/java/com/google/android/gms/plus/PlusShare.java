// Stand-in for Google Play services' PlusShare: the Builder makes a plain ACTION_SEND intent.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class PlusShare {

    private PlusShare() {
    }

    public static class Builder {
        private final Intent intent = new Intent(Intent.ACTION_SEND);
        private CharSequence text;
        private Uri contentUrl;

        public Builder(Context context) {
        }

        public Builder setType(String mimeType) {
            intent.setType(mimeType);
            return this;
        }

        public Builder setText(CharSequence text) {
            this.text = text;
            return this;
        }

        public Builder setContentUrl(Uri uri) {
            contentUrl = uri;
            return this;
        }

        /** EXTRA_TEXT holds the text, followed by the content URL on a new line when both are set. */
        public Intent getIntent() {
            Intent result = new Intent(intent);
            StringBuilder extra = new StringBuilder();
            if (text != null) {
                extra.append(text);
            }
            if (contentUrl != null) {
                if (extra.length() > 0) {
                    extra.append('\n');
                }
                extra.append(contentUrl.toString());
            }
            if (extra.length() > 0) {
                result.putExtra(Intent.EXTRA_TEXT, extra.toString());
            }
            return result;
        }
    }
}

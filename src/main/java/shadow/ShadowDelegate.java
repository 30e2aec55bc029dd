/*
 * Lets shadow code read the compat-padding setting and set the background drawable and shadow
 * padding.
 */
package shadow;

import android.graphics.drawable.Drawable;

public interface ShadowDelegate {
    boolean isCompatPaddingEnabled();
    void setBackgroundDrawable(Drawable background);
    void setShadowPadding(int left, int top, int right, int bottom);
}

/*
 * Binds a single linear layout as the root and exposes no child views; getRoot returns that same
 * layout.
 */
package app.layouts;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;

public final class PlainLinearBinding implements ViewBinding {
    @NonNull
    public final LinearLayout root;

    public PlainLinearBinding(@NonNull LinearLayout root) {
        this.root = root;
    }

    @Override
    @NonNull
    public View getRoot() {
        return root;
    }
}

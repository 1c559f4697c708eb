/*
 * Wraps an already-inflated constraint layout and one of its text views, so callers reach them
 * through the ViewBinding contract.
 */
package app.layouts;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

public final class ConstraintTextBinding implements ViewBinding {
    @NonNull
    public final ConstraintLayout root;

    @NonNull
    public final TextView label;

    // Only the last text view is kept as a field.
    public ConstraintTextBinding(@NonNull ConstraintLayout root, @NonNull TextView title, @NonNull TextView text, @NonNull TextView label) {
        this.root = root;
        this.label = label;
    }

    @Override
    @NonNull
    public View getRoot() {
        // Returns the constraint layout given at construction, the same object as the root field.
        return root;
    }
}

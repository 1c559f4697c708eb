/*
 * Bundles the views of a coordinator-based screen: the root, a linear layout, a fragment container
 * and a nested text binding. All are supplied by the caller and fixed after construction.
 */
package app.layouts;

import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentContainerView;
import androidx.viewbinding.ViewBinding;

public final class CoordinatorFragmentBinding implements ViewBinding {
    @NonNull
    public final CoordinatorLayout root;

    @NonNull
    public final LinearLayout linearLayout;

    @NonNull
    public final FragmentContainerView fragmentContainer;

    /**
     * A nested binding whose own root is a ConstraintLayout, so it is a different object from the
     * coordinator root that getRoot returns.
     */
    @NonNull
    public final ConstraintTextBinding innerBinding;

    public CoordinatorFragmentBinding(@NonNull CoordinatorLayout root, @NonNull LinearLayout linearLayout, @NonNull FragmentContainerView fragmentContainer, @NonNull ConstraintTextBinding innerBinding) {
        this.root = root;
        this.linearLayout = linearLayout;
        this.fragmentContainer = fragmentContainer;
        this.innerBinding = innerBinding;
    }

    @Override
    @NonNull
    public View getRoot() {
        return root;
    }
}

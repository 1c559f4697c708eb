/*
 * Hosts the navigation fragments inside a bottom sheet and navigates in response to a
 * connection-state flow shared through the companion. onCreate inflates the layout and builds the
 * bindings by hand. It then takes the NavController from the NavHostFragment and finally collects
 * connectionState through ConnectionStateCollector. connectionState must be assigned before
 * onCreate runs, or reading it throws. Hiding the sheet finishes the activity.
 */
package io.weldaria.weldariaMasterConnect.ui

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentContainerView
import androidx.lifecycle.lifecycleScope
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import androidx.viewbinding.ViewBindings
import app.layouts.ConstraintTextBinding
import app.layouts.CoordinatorFragmentBinding
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.weldaria.masterConnect.R
import io.weldaria.weldariaMasterConnect.data.ConnectionState
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class ShowActivity : AppCompatActivity() {
    companion object {
        lateinit var connectionState: StateFlow<ConnectionState>
        lateinit var bluetoothConnection: (Boolean) -> Unit
        lateinit var webSocketConnection: (Boolean) -> Unit
        lateinit var retry: () -> Unit
    }

    /**
     * Nullable so onDestroy can drop it; built in onCreate from the root and footer views.
     */
    var binding: CoordinatorFragmentBinding? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflate the layout and bind its required child views
        val root = layoutInflater.inflate(R.layout.activity_show, null, false)
        // Each failed lookup throws with the missing ID's resource name, so a layout lacking a
        // required view fails at startup.
        val bottomContainer = ViewBindings.findChildViewById<LinearLayout>(root, R.id.bottom_container)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.bottom_container))
        val fragmentContainer = ViewBindings.findChildViewById<FragmentContainerView>(root, R.id.fragment_container)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.fragment_container))
        val footer = ViewBindings.findChildViewById<View>(root, R.id.weldaria_footer_layout)
            ?: throw NullPointerException("Missing required view with ID: " + root.resources.getResourceName(R.id.weldaria_footer_layout))
        // These three are searched inside the footer, not the root.
        val weldaria = ViewBindings.findChildViewById<TextView>(footer, R.id.weldaria)
            ?: throw NullPointerException("Missing required view with ID: " + footer.resources.getResourceName(R.id.weldaria))
        val poweredBy = ViewBindings.findChildViewById<TextView>(footer, R.id.powered_by)
            ?: throw NullPointerException("Missing required view with ID: " + footer.resources.getResourceName(R.id.powered_by))
        val version = ViewBindings.findChildViewById<TextView>(footer, R.id.version)
            ?: throw NullPointerException("Missing required view with ID: " + footer.resources.getResourceName(R.id.version))

        // The casts assume the footer is a ConstraintLayout and the root a CoordinatorLayout;
        // otherwise they throw ClassCastException.
        val innerBinding = ConstraintTextBinding(footer as ConstraintLayout, weldaria, poweredBy, version)
        binding = CoordinatorFragmentBinding(root as CoordinatorLayout, bottomContainer, fragmentContainer, innerBinding)
        setContentView(root)

        // Runs after setContentView so the NavHostFragment exists; navController must be set
        // before collection starts below.
        val fragment =
            supportFragmentManager.findFragmentById(fragmentContainer.id) as NavHostFragment
        navController = fragment.navController

        BottomSheetBehavior.from(bottomContainer).apply {
            state = BottomSheetBehavior.STATE_EXPANDED
            // Opens fully expanded, and skipCollapsed keeps the sheet from settling at the
            // collapsed height.
            skipCollapsed = true

            addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                override fun onStateChanged(bottomSheet: View, newState: Int) {
                    // Hiding the sheet closes the whole activity, not just the sheet.
                    if (newState == BottomSheetBehavior.STATE_HIDDEN)
                        finish()
                }

                override fun onSlide(bottomSheet: View, slideOffset: Float) {
                }
            })
        }

        version.setText("2.0.19")

        // A StateFlow gives a new collector its current value first, so the screen matches the
        // state at once; lifecycleScope cancels collection on destroy.
        lifecycleScope.launch {
            connectionState.collect(ConnectionStateCollector(this@ShowActivity))
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Drops the view references.
        binding = null
    }

    /**
     * Assigned in onCreate; reading it before then throws.
     */
    lateinit var navController: NavController

}

/*
 * Base of the connecting and session screens: a subclass passes a string resource, which is
 * formatted with one connection argument into the root view.
 */
package io.weldaria.weldariaMasterConnect.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.weldaria.masterConnect.R

/**
 * Shows one line made from the screen's text and the argument that ConnectionStateCollector
 * passes: "bluetooth" (the device) or "wireless" (ip:port).
 */
open class StatusFragment(private val text: Int) : Fragment(R.layout.fragment_status) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The bluetooth argument wins over wireless, and the layout's root must be a TextView or
        // the cast throws.
        val arguments = requireArguments()
        (view as TextView).text =
            getString(text, arguments.getString("bluetooth") ?: arguments.getString("wireless"))
    }
}

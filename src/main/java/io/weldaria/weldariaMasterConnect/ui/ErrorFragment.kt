/*
 * Error screen: shows the errorMsg argument and lets the retry button call ShowActivity.retry.
 */
package io.weldaria.weldariaMasterConnect.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import io.weldaria.masterConnect.R

class ErrorFragment : Fragment(R.layout.fragment_error) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // requireArguments throws when the fragment has no arguments, and a missing errorMsg key
        // leaves the text null.
        view.findViewById<TextView>(R.id.error_message)!!.text = requireArguments().getString("errorMsg")
        view.findViewById<Button>(R.id.retry_button)!!.setOnClickListener { ShowActivity.retry() }
    }
}

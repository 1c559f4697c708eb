/*
 * Opens the connection sheet through WeldariaMasterConnect.show and prints the resource name of
 * the current navigation destination and every text inside the bottom container. show only records
 * the activity start, so the test builds ShowActivity from that recorded intent and idles the main
 * looper before reading the screen.
 */
package io.weldaria.weldariaMasterConnect

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.weldaria.masterConnect.R
import io.weldaria.sdk.WeldaRia
import io.weldaria.weldariaMasterConnect.ui.ShowActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The library's example: a host app's part under Robolectric, printing what the sheet shows.
 * Not in the default test run; run it with `mvn -B test -Dtest=ExampleHost`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun showTheConnectionSheet() {
        val context = RuntimeEnvironment.getApplication()
        val connect = WeldariaMasterConnect(context, WeldaRia())
        connect.show()
        // Android would start the activity that show() asked for; Robolectric records it instead.
        val activity = Robolectric.buildActivity(ShowActivity::class.java, shadowOf(context).nextStartedActivity)
            .setup().get()
        // Runs the work posted during setup, so the navigation destination and the fragment views
        // exist before they are read.
        shadowOf(Looper.getMainLooper()).idle()

        println("screen: " + activity.resources.getResourceEntryName(activity.navController.currentDestination!!.id))
        printTexts(activity.findViewById(R.id.bottom_container)!!)
    }

    /**
     * Depth-first walk that prints each TextView in layout order; buttons print too, being
     * TextView subclasses.
     */
    private fun printTexts(view: View) {
        if (view is TextView) println("  ${view.javaClass.simpleName}: ${view.text}")
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}

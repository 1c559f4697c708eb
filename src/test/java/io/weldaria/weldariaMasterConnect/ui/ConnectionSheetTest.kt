/*
 * Drives ShowActivity's navigation by calling WeldariaMasterConnect's connectionListener directly,
 * then checks which destination and texts follow each call. open builds the activity from the
 * start that show recorded and idles the main looper. showsState makes one change and idles again
 * before reading the destination, because the screen changes only once the main looper runs.
 */
package io.weldaria.weldariaMasterConnect.ui

import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import io.weldaria.masterConnect.R
import io.weldaria.sdk.WeldaRia
import io.weldaria.weldariaMasterConnect.WeldariaMasterConnect
import io.weldaria.weldariaMasterConnect.connection.webSocket.WebSocketConnectService
import io.weldaria.weldariaMasterConnect.data.ConnectingData
import io.weldaria.weldariaMasterConnect.data.ConnectionSession
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Job 1: show() opens the sheet, and each connection state moves it to its screen. */
@RunWith(RobolectricTestRunner::class)
class ConnectionSheetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connect = WeldariaMasterConnect(app, WeldaRia())

    private fun open(): ShowActivity {
        connect.show()
        val activity = Robolectric.buildActivity(ShowActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    private fun ShowActivity.screen() = navController.currentDestination!!.id

    private fun ShowActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()

    private fun ShowActivity.showsState(change: () -> Unit): Int {
        change()
        shadowOf(Looper.getMainLooper()).idle()
        return screen()
    }

    @Test
    fun sheetFollowsTheConnectionState() {
        val activity = open()
        assertEquals(R.id.selectConnectionFragment, activity.screen())
        // The literal must match the version text the sheet shows, so it needs updating whenever
        // that text changes.
        assertEquals("2.0.19", activity.text(R.id.version))

        // This is the listener the services report through; calling it moves the sheet without any
        // real link.
        val listener = connect.connectionListener
        assertEquals(R.id.connectingFragment,
            activity.showsState { listener.onConnecting(ConnectingData.WebSocket("10.0.0.5", "8080")) })
        assertEquals("Connecting: 10.0.0.5:8080", activity.text(R.id.status_text))
        assertEquals(R.id.sessionFragment,
            activity.showsState { listener.onConnectionSucceed(ConnectionSession.Bluetooth("AA:BB:CC:DD:EE:FF")) })
        assertEquals("Connected: AA:BB:CC:DD:EE:FF", activity.text(R.id.status_text))
        assertEquals(R.id.errorFragment,
            activity.showsState { listener.onConnectionFailed("Error: BluetoothDisabled") })
        assertEquals("Error: BluetoothDisabled", activity.text(R.id.error_message))

        // Retry on the error screen returns to the connection choice.
        assertEquals(R.id.selectConnectionFragment,
            activity.showsState { activity.findViewById<TextView>(R.id.retry_button)!!.performClick() })

        // Hiding the bottom sheet finishes the activity once the looper runs the state callback.
        BottomSheetBehavior.from(activity.findViewById<View>(R.id.bottom_container)!!).state = BottomSheetBehavior.STATE_HIDDEN
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun webSocketButtonStartsTheWebSocketService() {
        val activity = open()
        activity.findViewById<TextView>(R.id.web_socket_button)!!.performClick()
        // The button starts WebSocketConnectService with the job extra enableJob, rather than
        // opening a socket in the activity.
        val started = shadowOf(app).nextStartedService
        assertEquals(WebSocketConnectService::class.java.name, started.component!!.className)
        assertEquals("enableJob", started.getStringExtra("job"))
    }
}

/*
 * First screen of the sheet, whose two buttons start a Bluetooth or a WebSocket connection through
 * ShowActivity.
 */
package io.weldaria.weldariaMasterConnect.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import io.weldaria.masterConnect.R

class SelectConnectionFragment : Fragment(R.layout.fragment_select_connection) {
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // A layout without either button id fails here with a NullPointerException.
        view.findViewById<Button>(R.id.bluetooth_button)!!
            .setOnClickListener { ShowActivity.bluetoothConnection(true) }
        view.findViewById<Button>(R.id.web_socket_button)!!
            .setOnClickListener { ShowActivity.webSocketConnection(true) }
    }
}

/*
 * Turns each emitted connection state into a navigation call on the activity's NavController, so
 * the shown fragment follows the flow. Connected and Connecting states pass the endpoint in a
 * bundle: a Bluetooth device under "bluetooth", or an "address:port" string under "wireless".
 * Failed passes its error under "errorMsg", and Idle navigates with no arguments.
 */
package io.weldaria.weldariaMasterConnect.ui

import androidx.core.os.bundleOf
import io.weldaria.masterConnect.R
import io.weldaria.weldariaMasterConnect.data.ConnectingData
import io.weldaria.weldariaMasterConnect.data.ConnectionSession
import io.weldaria.weldariaMasterConnect.data.ConnectionState
import kotlinx.coroutines.flow.FlowCollector

class ConnectionStateCollector(private val activity: ShowActivity) :
    FlowCollector<ConnectionState> {

    override suspend fun emit(value: ConnectionState) {
        when (value) {
            is ConnectionState.Connected -> {
                val data = when (val session = value.connectionSession) {
                    is ConnectionSession.Bluetooth -> bundleOf("bluetooth" to session.device)
                    is ConnectionSession.WebSocket -> bundleOf(
                        "wireless" to "${session.ipv4Address}:${session.port}"
                    )
                }
                // Relies on activity.navController already being assigned, which onCreate does
                // before collection starts.
                activity.navController.navigate(R.id.sessionFragment, data)
            }

            is ConnectionState.Connecting -> {
                val data = when (val connectionData = value.connectingData) {
                    is ConnectingData.Bluetooth -> bundleOf("bluetooth" to connectionData.device)
                    is ConnectingData.WebSocket -> bundleOf(
                        "wireless" to "${connectionData.ipv4Address}:${connectionData.port}"
                    )
                }
                activity.navController.navigate(R.id.connectingFragment, data)
            }

            is ConnectionState.Failed -> activity.navController.navigate(
                R.id.errorFragment,
                bundleOf("errorMsg" to value.error)
            )

            is ConnectionState.Idle -> activity.navController.navigate(R.id.selectConnectionFragment)
        }
    }

}

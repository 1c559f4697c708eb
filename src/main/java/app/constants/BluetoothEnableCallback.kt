/*
 * Turns the answer of the Bluetooth enable prompt into advertising on the given service, or into a
 * BluetoothDisabled failure on the shared listener.
 */
package app.constants

import io.weldaria.weldariaMasterConnect.connection.bluetooth.BluetoothConnectService

/**
 * Called after enabling Bluetooth via BluetoothEnableActivity.
 * Starts advertising if Bluetooth was enabled successfully.
 */
internal class BluetoothEnableCallback(
    private val service: BluetoothConnectService
) : (Boolean) -> Unit {
    override fun invoke(isEnable: Boolean) {
        if (isEnable) {
            service.startAdvertising()
        } else {
            // With no listener set, this failure goes nowhere.
            BluetoothConnectService.connectionListener?.onConnectionFailed("Error: BluetoothDisabled")
        }
    }
}

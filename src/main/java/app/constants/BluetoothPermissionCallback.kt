/*
 * Handles the result of a Bluetooth permission request for the connect service. When permission is
 * granted, it watches adapter state changes and stores the system BluetoothManager on the service.
 * It then either launches an enable screen or starts advertising. When permission is denied, it
 * reports a failure to the shared connection listener.
 */
package app.constants

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import io.weldaria.weldariaMasterConnect.connection.bluetooth.BluetoothConnectService
import io.weldaria.weldariaMasterConnect.connection.bluetooth.BluetoothEnableActivity

/**
 * Callback after requesting Bluetooth permission.
 * Starts advertising if granted and Bluetooth is on, or requests enable otherwise.
 */
internal class BluetoothPermissionCallback(
    private val service: BluetoothConnectService
) : (Boolean) -> Unit {
    override fun invoke(isGranted: Boolean) {
        if (isGranted) {
            // The state receiver is registered before the adapter check, so it is in place on both
            // paths: advertising now, or after the enable screen.
            service.registerReceiver(
                service.bluetoothStateReceiver,
                IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED)
            )

            service.bluetoothManager = service.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
            val adapter = service.bluetoothManager?.adapter

            // A null adapter falls through to the else branch, so startAdvertising is called even
            // when no adapter is reported.
            if (adapter != null && !adapter.isEnabled) {
                // The static result callback is assigned before the activity is started, so it is
                // already set when the activity runs.
                BluetoothEnableActivity.resultCallback = BluetoothEnableCallback(service)

                service.applicationContext.run {
                    val intent = Intent(
                        this,
                        BluetoothEnableActivity::class.java
                    ).apply {
                        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from
                        // the application context, not from an activity.
                        flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                                Intent.FLAG_ACTIVITY_NO_ANIMATION
                    }
                    startActivity(intent)
                }
            } else {
                service.startAdvertising()
            }

        } else {
            BluetoothConnectService.connectionListener?.onConnectionFailed("Error: BluetoothPermissionMissing")
        }
    }
}

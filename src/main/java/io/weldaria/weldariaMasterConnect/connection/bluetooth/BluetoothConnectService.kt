/*
 * Runs the device as a Bluetooth LE peripheral that takes transactions from a peer and hands back
 * their results. The "enableJob" start checks for Bluetooth hardware, installs
 * BluetoothPermissionCallback and opens BluetoothPermissionActivity. startAdvertising is called
 * from outside once bluetoothManager is set, and a started advertisement opens a GATT server with
 * one write and one read characteristic. A peer writes a JSON RemoteTransaction,
 * transactionHandler processes it, and the peer reads the updated transaction back as JSON.
 * Adapter off, a peer disconnect or "disableJob" all lead to shutdown, which tears everything down
 * and stops the service.
 */
package io.weldaria.weldariaMasterConnect.connection.bluetooth

import android.annotation.SuppressLint
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattServerCallback
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.IBinder
import android.os.ParcelUuid
import app.constants.BluetoothPermissionCallback
import app.constants.UuidConstants
import io.weldaria.weldariaMasterConnect.ConnectionListener
import io.weldaria.weldariaMasterConnect.data.ConnectingData
import io.weldaria.weldariaMasterConnect.data.ConnectionSession
import io.weldaria.weldariaMasterConnect.data.RemoteTransaction
import io.weldaria.weldariaMasterConnect.data.ShortReceipt
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

/**
 * Lint's missing-permission check is turned off for the whole class. The runtime permissions are
 * only requested through BluetoothPermissionActivity on the enableJob path.
 */
@SuppressLint("MissingPermission")
internal class BluetoothConnectService : Service() {

    /**
     * These fields are static, so every instance of the service shares them, and outside code sets
     * them.
     */
    companion object {
        /**
         * Gets onConnecting, onConnectionSucceed, onConnectionFailed and onDisconnected. shutdown
         * sets it to null, so a caller has to set it again before the next start.
         */
        var connectionListener: ConnectionListener? = null
        /**
         * Runs synchronously inside each decoded write. The first element of its pair becomes the
         * transaction's status and the second its receipts. While it is null, a valid write stores
         * nothing and gets no response.
         */
        var transactionHandler: ((RemoteTransaction) -> Pair<String, List<ShortReceipt>?>)? = null

        /**
         * Runs after advertising has started, or when it was already running. The listener hears
         * onConnecting with the service UUID before the server exists.
         */
        private fun startGattServer(service: BluetoothConnectService) {
            connectionListener?.onConnecting(
                ConnectingData.Bluetooth(
                    UuidConstants.serviceUuid.toString()
                )
            )
            // A server from an earlier start is closed before a new one replaces it.
            service.gattServer?.close()
            val server = service.bluetoothManager?.openGattServer(
                service.applicationContext,
                service.gattServerCallback
            )
            // Both characteristics need an encrypted link, so the peer has to pair before it can
            // write a transaction or read a result. If openGattServer returned null, gattServer
            // becomes null and requests go unanswered.
            server?.addService(
                BluetoothGattService(
                    UuidConstants.serviceUuid,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY
                ).apply {
                    addCharacteristic(
                        BluetoothGattCharacteristic(
                            UuidConstants.writeCharacteristicUuid,
                            BluetoothGattCharacteristic.PROPERTY_WRITE,
                            BluetoothGattCharacteristic.PERMISSION_WRITE_ENCRYPTED
                        )
                    )
                    addCharacteristic(
                        BluetoothGattCharacteristic(
                            UuidConstants.readCharacteristicUuid,
                            BluetoothGattCharacteristic.PROPERTY_READ,
                            BluetoothGattCharacteristic.PERMISSION_READ_ENCRYPTED
                        )
                    )
                }
            )
            service.gattServer = server
        }
    }

    /**
     * Stays null until it is set from outside. While it is null, advertising, server opening and
     * the unregister in shutdown are all skipped.
     */
    internal var bluetoothManager: BluetoothManager? = null

    /**
     * Holds one server at a time. startGattServer replaces it and shutdown closes it, and every
     * sendResponse in the callback goes through it.
     */
    private var gattServer: BluetoothGattServer? = null

    internal val bluetoothStateReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            // The default is STATE_OFF, so a broadcast without the state extra also shuts the
            // service down. Every other state is ignored.
            when (intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF)) {
                BluetoothAdapter.STATE_OFF -> shutdown()
            }
        }
    }

    /**
     * The same instance has to reach stopAdvertising in shutdown, because the advertiser
     * identifies the advertisement by its callback.
     */
    private val advertiseCallback = object : AdvertiseCallback() {

        override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) {
            super.onStartSuccess(settingsInEffect)
            startGattServer(this@BluetoothConnectService)
        }

        override fun onStartFailure(errorCode: Int) {
            super.onStartFailure(errorCode)
            // ALREADY_STARTED is handled like a success and reopens the server. Error codes not
            // listed here are ignored, and the listener hears nothing.
            when (errorCode) {
                ADVERTISE_FAILED_DATA_TOO_LARGE -> connectionListener?.onConnectionFailed("Error: AdvertisingFailed cause ADVERTISE_FAILED_DATA_TOO_LARGE")
                ADVERTISE_FAILED_TOO_MANY_ADVERTISERS -> connectionListener?.onConnectionFailed("Error: AdvertisingFailed cause ADVERTISE_FAILED_TOO_MANY_ADVERTISERS")
                ADVERTISE_FAILED_ALREADY_STARTED -> startGattServer(this@BluetoothConnectService)
                ADVERTISE_FAILED_INTERNAL_ERROR -> connectionListener?.onConnectionFailed("Error: AdvertisingFailed cause ADVERTISE_FAILED_INTERNAL_ERROR")
                ADVERTISE_FAILED_FEATURE_UNSUPPORTED -> connectionListener?.onConnectionFailed("Error: AdvertisingFailed cause ADVERTISE_FAILED_FEATURE_UNSUPPORTED")
            }
        }
    }

    private val gattServerCallback = object : BluetoothGattServerCallback() {
        // Processed transactions, as the JSON bytes the peer reads back, keyed by device address
        private val pendingTransactions = mutableMapOf<String, ByteArray>()
        // ATT MTU by device address, 23 until the peer negotiates another
        private val mtus = mutableMapOf<String, Int>()

        // Records the negotiated MTU that the read path uses to spot the last part of a result. A
        // null device is ignored.
        override fun onMtuChanged(device: BluetoothDevice?, mtu: Int) {
            device?.let { mtus[it.address] = mtu }
        }

        // A null device reports an empty address. Any peer disconnecting shuts the whole service
        // down, advertising included.
        override fun onConnectionStateChange(device: BluetoothDevice?, status: Int, newState: Int) {
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> connectionListener?.onConnectionSucceed(
                    ConnectionSession.Bluetooth(
                        device?.address ?: ""
                    )
                )
                BluetoothProfile.STATE_DISCONNECTED -> shutdown()
            }
        }

        override fun onCharacteristicReadRequest(
            device: BluetoothDevice?,
            requestId: Int,
            offset: Int,
            characteristic: BluetoothGattCharacteristic?
        ) {
            characteristic ?: return
            // A read of any other characteristic fails. A null device gets no response at all.
            if (characteristic.uuid != UuidConstants.readCharacteristicUuid) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null)
                return
            }
            device ?: return
            // A result can be read once. The stack sends at most MTU - 1 bytes of each response and
            // the peer reads on from the next offset until fewer come, so the result is removed with
            // its last part, and a read after that, before another write, gets GATT_FAILURE, as does
            // a read from beyond its end.
            val value = pendingTransactions[device.address]

            // An offset equal to the size is allowed and sends an empty array.
            if (value == null || offset > value.size) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null)
                return
            }

            // consume pending response
            if (offset + (mtus[device.address] ?: 23) - 1 > value.size) {
                pendingTransactions.remove(device.address)
            }

            // The full remainder from the offset is passed, and the offset is sent back with it.
            gattServer?.sendResponse(
                device,
                requestId,
                BluetoothGatt.GATT_SUCCESS,
                offset,
                value.copyOfRange(offset, value.size)
            )
        }

        override fun onCharacteristicWriteRequest(
            device: BluetoothDevice?,
            requestId: Int,
            characteristic: BluetoothGattCharacteristic?,
            preparedWrite: Boolean,
            responseNeeded: Boolean,
            offset: Int,
            value: ByteArray?
        ) {
            characteristic ?: return
            value ?: return
            // A write to another characteristic, or from a null device, fails. A null
            // characteristic or value returns with no response.
            if (characteristic.uuid != UuidConstants.writeCharacteristicUuid) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null)
                return
            }

            if (device == null) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null)
                return
            }

            // preparedWrite and offset are not looked at. Each write's value must hold one whole
            // JSON object, decoded as UTF-8.
            val jsonString = String(value)
            // Any Throwable from decoding, such as malformed JSON or a missing field, becomes null
            // and answers GATT_FAILURE.
            val transaction = try {
                Json.decodeFromString<RemoteTransaction>(jsonString)
            } catch (e: Throwable) {
                null
            }

            if (transaction == null) {
                gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_FAILURE, 0, null)
                return
            }

            val result = transactionHandler?.invoke(transaction) ?: return

            // The decoded transaction itself is mutated with status and receipts, then kept as JSON
            // until the peer reads it. A newer write from the same device replaces an unread one.
            pendingTransactions[device.address] = Json.encodeToString(transaction.apply {
                status = result.first
                receipts = result.second
            }).toByteArray()

            // Success is sent only after the result is stored, so a read made after this
            // acknowledgement finds it.
            gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, null)
        }
    }

    /**
     * Binding is refused, so the service can only be used through startService intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Dispatches on the "job" extra. A missing or unknown value, or the null intent of a sticky
        // restart, does nothing.
        when (intent?.extras?.getString("job")) {
            "enableJob" -> {
                // Both classic Bluetooth and LE are needed. If either is missing, the failure is
                // reported and nothing is launched.
                if (!this.packageManager.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) || !this.packageManager.hasSystemFeature(
                        PackageManager.FEATURE_BLUETOOTH_LE
                    )
                ) {
                    connectionListener?.onConnectionFailed("Error: BluetoothNotSupported")
                    return super.onStartCommand(intent, flags, startId)
                }
                // This is set before the activity starts, because the activity invokes it once
                // with the result and then clears it.
                BluetoothPermissionActivity.resultCallback = BluetoothPermissionCallback(this)
                applicationContext.startActivity(
                    Intent(
                        applicationContext,
                        BluetoothPermissionActivity::class.java
                    ).apply {
                        // NEW_TASK is needed because the activity is started from a non-activity
                        // context.
                        this.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
                    }
                )
            }
            "disableJob" -> shutdown()
        }
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Timeout 0 advertises with no time limit. Connectable lets peers reach the GATT server. Only
     * the service UUID is sent, with no name or power level. The outcome arrives in
     * advertiseCallback, and if the manager, adapter or advertiser is null nothing happens and
     * nothing is reported.
     */
    internal fun startAdvertising() {
        val settings = AdvertiseSettings.Builder()
            .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
            .setConnectable(true)
            .setTimeout(0)
            .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
            .build()

        val data = AdvertiseData.Builder()
            .setIncludeDeviceName(false)
            .setIncludeTxPowerLevel(false)
            .addServiceUuid(ParcelUuid(UuidConstants.serviceUuid))
            .build()

        bluetoothManager?.adapter?.bluetoothLeAdvertiser?.startAdvertising(
            settings,
            data,
            advertiseCallback
        )
    }

    /**
     * Advertising stops first, then the server closes, then the listener is told. The listener is
     * cleared only after it is notified, and stopSelf comes last.
     */
    private fun shutdown() {
        bluetoothManager?.adapter?.bluetoothLeAdvertiser?.stopAdvertising(advertiseCallback)

        this.gattServer?.close()
        connectionListener?.onDisconnected()
        // BluetoothPermissionCallback registers the receiver as it sets the manager, on a grant.
        if (bluetoothManager != null) unregisterReceiver(bluetoothStateReceiver)

        connectionListener = null
        stopSelf()
    }
}

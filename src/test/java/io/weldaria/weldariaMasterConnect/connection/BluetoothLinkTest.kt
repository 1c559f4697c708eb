/*
 * Drives BluetoothConnectService the way Android would, under Robolectric. WeldariaMasterConnect
 * records a service start, deliverStartedIntent replays it into a ServiceController, and the
 * permission and enable screens are built from the recorded activity starts. The peer side is
 * simulated on the shadow GATT server, reached through the service's gattServer field: writes go
 * in as characteristic write requests, and reads are pulled back in parts until a short one
 * arrives. Each test checks the state that WeldariaMasterConnect publishes after each step, so the
 * order of setUp, start and the server notifications matters.
 */
package io.weldaria.weldariaMasterConnect.connection

import android.Manifest
import android.app.Activity
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import app.constants.UuidConstants
import io.weldaria.sdk.WeldaRia
import io.weldaria.weldariaMasterConnect.WeldariaMasterConnect
import io.weldaria.weldariaMasterConnect.connection.bluetooth.BluetoothConnectService
import io.weldaria.weldariaMasterConnect.connection.bluetooth.BluetoothEnableActivity
import io.weldaria.weldariaMasterConnect.connection.bluetooth.BluetoothPermissionActivity
import io.weldaria.weldariaMasterConnect.data.ConnectingData
import io.weldaria.weldariaMasterConnect.data.ConnectionSession
import io.weldaria.weldariaMasterConnect.data.ConnectionState
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

/** Job 2, and job 8 on it: the Bluetooth LE link under Robolectric's Bluetooth shadows. */
@RunWith(RobolectricTestRunner::class)
class BluetoothLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connect = WeldariaMasterConnect(app, WeldaRia())
    /**
     * The adapter whose shadow setUp switches on or off; it also supplies the simulated peer and
     * the LE advertiser.
     */
    private val adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
    /**
     * Set only by a delivered start with startId 1, so that must run before any later startId or
     * any call to server().
     */
    private lateinit var service: ServiceController<BluetoothConnectService>

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Takes the next service start the library recorded and runs onStartCommand with it. startId 1
     * creates a new service and later ids reuse it, so a stop reaches the running instance as it
     * would on a device.
     */
    private fun deliverStartedIntent(startId: Int) {
        val intent = shadowOf(app).nextStartedService
        if (startId == 1) service = Robolectric.buildService(BluetoothConnectService::class.java, intent).create()
        service.withIntent(intent).startCommand(0, startId)
    }

    /**
     * Starts the link as the sheet's button would. The permission screen that the service opens asks
     * the user only for permissions not granted yet, and the user refuses them.
     */
    private fun start() {
        connect.bluetoothConnection(true)
        deliverStartedIntent(1)
        val activity = Robolectric.buildActivity(BluetoothPermissionActivity::class.java, shadowOf(app).nextStartedActivity)
            .setup().get()
        shadowOf(activity).lastRequestedPermission?.let {
            // The result array has three entries, one per Bluetooth permission that setUp grants;
            // when everything is already granted no request is recorded, and this step is skipped.
            activity.onRequestPermissionsResult(it.requestCode, it.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_DENIED })
        }
        // Runs what the activity and service posted to the main looper, so their response is done
        // before the caller checks the state.
        idle()
    }

    /**
     * Builds the enable activity from its recorded start and answers the system prompt it launched
     * for a result with the given code, as a user accepting or refusing would.
     */
    private fun answerEnablePrompt(resultCode: Int) {
        val activity = Robolectric.buildActivity(BluetoothEnableActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, resultCode, null)
        idle()
    }

    /**
     * Gives the device the Bluetooth and LE features, optionally grants the three Bluetooth
     * permissions and sets the adapter on or off. A test that never calls it runs on a device
     * without Bluetooth, and eachFailureEndsInItsMessage relies on that for its first case.
     */
    private fun setUp(granted: Boolean = true, adapterOn: Boolean = true) {
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        if (granted) shadowOf(app).grantPermissions(
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE)
        shadowOf(adapter).setEnabled(adapterOn)
    }

    private fun state() = connect.connectionState.value

    /**
     * Reads the service's private gattServer field by reflection, so renaming that field breaks
     * these tests at run time, not at compile time.
     */
    private fun server() = ReflectionHelpers.getField<BluetoothGattServer>(service.get(), "gattServer")

    /**
     * lazy keeps one remote device object for the whole test, so the connection, writes and reads
     * all name the same peer.
     */
    private val peer by lazy { adapter.getRemoteDevice("00:11:22:33:AA:BB") }

    /**
     * Looks the characteristic up on the GATT service registered under serviceUuid; if that
     * service is absent, the call on it throws.
     */
    private fun characteristic(uuid: java.util.UUID) = server().getService(UuidConstants.serviceUuid).getCharacteristic(uuid)

    private fun write(json: String) {
        // Arguments: request id 1, not a prepared write, response needed, offset 0, then the JSON
        // bytes as the value.
        shadowOf(server()).notifyOnCharacteristicWriteRequest(
            peer, 1, characteristic(UuidConstants.writeCharacteristicUuid), false, true, 0, json.toByteArray())
    }

    /**
     * What the peer gets back for a read; null is a failure, which carries no value. At the least MTU the
     * stack sends 22 bytes of each response, and the peer reads on from the next offset until fewer come.
     */
    private fun read(uuid: java.util.UUID = UuidConstants.readCharacteristicUuid): String? {
        var value = ByteArray(0)
        do {
            // Each request asks from offset value.size, the bytes gathered so far: a 50-byte reply
            // is read as 22 at 0, 22 at 22 and 6 at 44, and a 44-byte reply needs a third read
            // that returns 0 bytes.
            shadowOf(server()).gattServerCallback.onCharacteristicReadRequest(peer, 2, value.size, characteristic(uuid))
            // Only the latest recorded response counts; a null value there ends the whole read
            // with null, even after earlier parts.
            val part = shadowOf(server()).responses.last()?.take(22)?.toByteArray() ?: return null
            value += part
        } while (part.size == 22)
        return String(value)
    }

    /**
     * Parses a reply and returns its status; a null reply fails here with a NullPointerException.
     */
    private fun status(json: String?) = Json.parseToJsonElement(json!!).jsonObject.getValue("status").jsonPrimitive.content

    /**
     * Full path to a connected peer: features and permissions, a started service with its GATT
     * server, then the peer's connection.
     */
    private fun connectPeer() {
        setUp()
        start()
        shadowOf(server()).notifyConnection(peer)
    }

    @Test
    fun linkCarriesTransactions() {
        setUp()
        start()
        // Before a peer connects, the state is Connecting, with the service UUID as its Bluetooth
        // data.
        assertEquals(ConnectionState.Connecting(ConnectingData.Bluetooth(UuidConstants.serviceUuid.toString())), state())
        shadowOf(server()).notifyConnection(peer)
        // A peer's connection becomes a Bluetooth session named by the peer's address.
        assertEquals(ConnectionSession.Bluetooth("00:11:22:33:AA:BB"), connect.getSession())

        write("""{"id":"p-1","amount":1500,"type":"purchase","status":"new"}""")
        assertEquals("PurchaseDeclined", status(read()))
        // Reading again after the whole reply was taken fails, so each reply can be read once.
        assertNull(read())
        write("""{"id":"r-1","amount":0,"type":"reconcile","status":"new"}""")
        assertEquals("onReconcileFinished", status(read()))
    }

    @Test
    fun permissionAnswerOutlivesRotation() {
        setUp(granted = false)
        connect.bluetoothConnection(true)
        deliverStartedIntent(1)
        val prompt = Robolectric.buildActivity(BluetoothPermissionActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        // The request is taken from the first activity; after recreate, the new instance must not
        // ask again, and the answer given to it still moves the link on to Connecting.
        val request = shadowOf(prompt.get()).lastRequestedPermission
        val rotated = prompt.recreate().get()
        assertNull(shadowOf(rotated).lastRequestedPermission)
        rotated.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(3) { PackageManager.PERMISSION_GRANTED })
        idle()
        assertTrue(state() is ConnectionState.Connecting)
    }

    @Test
    fun startsWithoutLinkDoNothing() {
        val idleService = Robolectric.buildService(BluetoothConnectService::class.java).create().get()
        // A sticky restart hands onStartCommand a null intent; the service must accept it and keep
        // START_STICKY.
        assertEquals(Service.START_STICKY, idleService.onStartCommand(null, 0, 1))
        // bluetoothConnection(false) still records a service start, and delivering it leaves the
        // state Idle.
        connect.bluetoothConnection(false)
        deliverStartedIntent(1)
        assertEquals(ConnectionState.Idle, state())
    }

    @Test
    fun gattFailsWhatItCannotServe() {
        connectPeer()
        // Failed reads: a write that is not a transaction leaves nothing to read, a read on the
        // write characteristic fails, and an offset of 1000, past the reply's end, fails. None of
        // these use up the pending purchase reply, which the last read still gets.
        write("not a transaction")
        assertNull(read())
        write("""{"id":"p-1","amount":1500,"type":"purchase","status":"new"}""")
        assertNull(read(UuidConstants.writeCharacteristicUuid))
        shadowOf(server()).gattServerCallback.onCharacteristicReadRequest(
            peer, 2, 1000, characteristic(UuidConstants.readCharacteristicUuid))
        assertNull(shadowOf(server()).responses.last())
        assertEquals("PurchaseDeclined", status(read()))
    }

    @Test
    fun eachFailureEndsInItsMessage() {
        // Without setUp the device lacks Bluetooth, so the very first start fails as
        // BluetoothNotSupported.
        connect.bluetoothConnection(true)
        deliverStartedIntent(1)
        assertEquals(ConnectionState.Failed("Error: BluetoothNotSupported"), state())

        // Granted permissions stay granted, so the denied case must come before the first setUp
        // that grants them; each start also builds a new service.
        setUp(granted = false)
        start()
        assertEquals(ConnectionState.Failed("Error: BluetoothPermissionMissing"), state())

        setUp(adapterOn = false)
        start()
        answerEnablePrompt(Activity.RESULT_CANCELED)
        assertEquals(ConnectionState.Failed("Error: BluetoothDisabled"), state())

        // With the adapter still off, accepting the enable prompt lets the service move on to
        // Connecting.
        start()
        answerEnablePrompt(Activity.RESULT_OK)
        assertTrue(state() is ConnectionState.Connecting)

        // The platform reports a failed advertising start through the callback that the service gave it.
        ReflectionHelpers.getField<AdvertiseCallback>(service.get(), "advertiseCallback")
            .onStartFailure(AdvertiseCallback.ADVERTISE_FAILED_FEATURE_UNSUPPORTED)
        // The message carries the name of the failure constant after AdvertisingFailed cause, not
        // its number.
        assertEquals(ConnectionState.Failed("Error: AdvertisingFailed cause ADVERTISE_FAILED_FEATURE_UNSUPPORTED"), state())
    }

    @Test
    fun shutdownReturnsToIdle() {
        val advertiser = shadowOf(adapter.bluetoothLeAdvertiser)
        connectPeer()
        // A peer's disconnection ends the link: state Idle, server closed, and no advertisement
        // still requested.
        shadowOf(server()).notifyDisconnection(peer)
        assertEquals(ConnectionState.Idle, state())
        assertTrue(shadowOf(server()).isClosed)
        assertEquals(0, advertiser.advertisementRequestCount)

        connectPeer()
        // Switching the adapter off arrives as the platform's state-changed broadcast, and idle
        // delivers it before the state is checked.
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF))
        idle()
        assertEquals(ConnectionState.Idle, state())

        connectPeer()
        // disconnect returns true while a link is up and records another service start, delivered
        // here with startId 2 to the running service.
        assertTrue(connect.disconnect())
        deliverStartedIntent(2)
        assertEquals(ConnectionState.Idle, state())
        assertTrue(shadowOf(server()).isClosed)
    }
}

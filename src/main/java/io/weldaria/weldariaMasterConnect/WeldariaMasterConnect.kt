/*
 * Keeps one connection state for either a Bluetooth or a WebSocket link and runs remote
 * transactions against the wrapped WeldaRia SDK. Each connection lambda gives the shared listener
 * to its service's static fields, then starts that service with a "job" extra of enableJob or
 * disableJob. Within this class, connectionState is written only by that listener and the retry
 * hook. Each SDK operation gets its own StateFlow and suspends until its listener writes a result.
 * show() and disconnect() read the state to drive the UI and to pick which service to stop.
 */
package io.weldaria.weldariaMasterConnect

import android.content.Context
import android.content.Intent
import android.os.Bundle
import io.weldaria.weldariaMasterConnect.connection.bluetooth.BluetoothConnectService
import io.weldaria.weldariaMasterConnect.connection.webSocket.WebSocketConnectService
import io.weldaria.weldariaMasterConnect.data.ConnectingData
import io.weldaria.weldariaMasterConnect.data.ConnectionSession
import io.weldaria.weldariaMasterConnect.data.ConnectionState
import io.weldaria.weldariaMasterConnect.data.RemoteTransaction
import io.weldaria.weldariaMasterConnect.data.ShortReceipt
import io.weldaria.weldariaMasterConnect.ui.ShowActivity
import io.weldaria.sdk.WeldaRia
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import transaction.TransactionDispatcher

/**
 * Wraps a WeldaRia instance and exposes the Bluetooth or WebSocket link as one observable
 * connection state. Remote transactions arriving over either link run through operate().
 */
class WeldariaMasterConnect {
    /**
     * Only its applicationContext is used below, to start the services and the activity.
     */
    val context: Context
    val weldaRia: WeldaRia
    /**
     * Starts as Idle. show() hands this same flow object to ShowActivity.
     */
    val connectionState = MutableStateFlow<ConnectionState>(ConnectionState.Idle)

    constructor(context: Context, weldaRia: WeldaRia) {
        this.context = context
        this.weldaRia = weldaRia
    }

    /**
     * One listener object serves both services, so whichever link reports last sets the state.
     */
    val connectionListener = object : ConnectionListener {
        override fun onConnecting(connectingData: ConnectingData) {
            connectionState.value = ConnectionState.Connecting(connectingData)
        }

        override fun onConnectionFailed(error: String) {
            connectionState.value = ConnectionState.Failed(error)
        }

        override fun onConnectionSucceed(connectionSession: ConnectionSession) {
            connectionState.value = ConnectionState.Connected(connectionSession)
        }

        override fun onDisconnected() {
            connectionState.value = ConnectionState.Idle
        }

    }

    // Starts (true) or stops (false) the Bluetooth connection service
    val bluetoothConnection: (Boolean) -> Unit = { enable ->
        val applicationContext = context.applicationContext
        BluetoothConnectService.connectionListener = connectionListener
        BluetoothConnectService.transactionHandler = OperateTransactionLambda(this)
        val job = if (enable) "enableJob" else "disableJob"
        val bundle = Bundle()
        bundle.putString("job", job)
        val intent = Intent(applicationContext, BluetoothConnectService::class.java)
        intent.putExtras(bundle)
        applicationContext.startService(intent)
    }

    // Starts (true) or stops (false) the WebSocket connection service
    val webSocketConnection: (Boolean) -> Unit = { enable ->
        val applicationContext = context.applicationContext
        WebSocketConnectService.connectionListener = connectionListener
        WebSocketConnectService.transactionHandler = ::operate
        val job = if (enable) "enableJob" else "disableJob"
        val bundle = Bundle()
        bundle.putString("job", job)
        val intent = Intent(applicationContext, WebSocketConnectService::class.java)
        intent.putExtras(bundle)
        applicationContext.startService(intent)
    }

    // Each call waits for the first result reported by its listener
    internal suspend fun purchase(amount: Long): Pair<String, List<ShortReceipt>?> {
        // A new flow for each call keeps one operation's result from satisfying another's wait.
        // Its starting null means no result yet.
        val flow = MutableStateFlow<Pair<String, List<ShortReceipt>?>?>(null)
        // The listener is the only way a result comes back. If it is never called, the wait below
        // never ends, because a StateFlow never completes.
        weldaRia.purchase(amount, null, true, true, 1000L, PurchaseFlowListener(flow))
        // Skips the initial null and returns the first pair seen. A StateFlow keeps only its
        // latest value, so if the listener wrote twice before collection began, only the second
        // pair is returned.
        return flow.filterNotNull().first()
    }

    internal suspend fun refund(transactionUuid: String, amount: Long): Pair<String, List<ShortReceipt>?> {
        val flow = MutableStateFlow<Pair<String, List<ShortReceipt>?>?>(null)
        weldaRia.refund(amount, transactionUuid, null, true, false, true, 1000L, RefundFlowListener(flow))
        return flow.filterNotNull().first()
    }

    internal suspend fun reconcile(): Pair<String, List<ShortReceipt>?> {
        val flow = MutableStateFlow<Pair<String, List<ShortReceipt>?>?>(null)
        weldaRia.reconcile(true, 1000L, ReconcileFlowListener(flow))
        return flow.filterNotNull().first()
    }

    internal suspend fun reversal(transactionUuid: String): Pair<String, List<ShortReceipt>?> {
        val flow = MutableStateFlow<Pair<String, List<ShortReceipt>?>?>(null)
        weldaRia.reverse(transactionUuid, true, 1000L, ReversalFlowListener(flow))
        return flow.filterNotNull().first()
    }

    /**
     * runBlocking blocks the calling service thread until the SDK listener reports.
     * TransactionDispatcher picks the call by the transaction's type.
     */
    internal fun operate(transaction: RemoteTransaction): Pair<String, List<ShortReceipt>?> = runBlocking {
        // The qualified this is needed because a bare this inside runBlocking refers to the
        // CoroutineScope. The dispatcher's result becomes operate's return value.
        TransactionDispatcher(transaction, this@WeldariaMasterConnect)()
    }


    fun show() {
        val applicationContext = context.applicationContext

        // These class-level hand-offs are set before the activity starts, so it launches with this
        // instance's flow and callbacks. A later show() call replaces them.
        ShowActivity.connectionState = connectionState
        ShowActivity.bluetoothConnection = bluetoothConnection
        ShowActivity.webSocketConnection = webSocketConnection
        // Retry only moves Failed back to Idle and starts no connection. In any other state it
        // does nothing.
        ShowActivity.retry = {
            if (connectionState.value is ConnectionState.Failed)
                this@WeldariaMasterConnect.connectionState.value = ConnectionState.Idle
        }

        val intent = Intent(applicationContext, ShowActivity::class.java)
        // Android requires NEW_TASK when an activity is started from a non-activity context such
        // as the application context.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_NO_ANIMATION
        applicationContext.startActivity(intent)
    }

    /**
     * Returns false when there is nothing to stop (Idle or Failed) and true after asking the
     * matching service to stop. It does not change connectionState itself; the state becomes Idle
     * only when the listener's onDisconnected runs. For example, Connected over WebSocket calls
     * webSocketConnection(false) and returns true.
     */
    fun disconnect(): Boolean {
        val currentState = connectionState.value
        return when (currentState) {

            is ConnectionState.Idle, is ConnectionState.Failed -> false
            is ConnectionState.Connecting -> {
                when (currentState.connectingData) {
                    is ConnectingData.Bluetooth -> {
                        bluetoothConnection(false)
                    }

                    is ConnectingData.WebSocket -> {

                        webSocketConnection(false)
                    }
                }
                // True means the stop request was sent, not that the link is already closed,
                // because startService returns before the service handles the intent.
                true
            }

            is ConnectionState.Connected -> {

                when (currentState.connectionSession) {
                    is ConnectionSession.Bluetooth -> {
                        bluetoothConnection(false)
                    }

                    is ConnectionSession.WebSocket -> {
                        webSocketConnection(false)
                    }
                }
                true
            }
        }
    }

    /**
     * Returns the session only in the Connected state. While Connecting, Failed or Idle it gives
     * null.
     */
    fun getSession(): ConnectionSession? {
        val state = connectionState.value
        return if (state is ConnectionState.Connected)
            state.connectionSession
        else
            null
    }
}

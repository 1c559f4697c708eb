/*
 * Runs an embedded Jetty server on port 8080 inside an Android service, which is started and
 * stopped by the "job" string extra of each start intent. Binary frames reach processFrame, which
 * decodes them into a RemoteTransaction and passes it to the shared transactionHandler. It then
 * sends the transaction back as JSON with its status and receipts filled in. The companion fields
 * are shared with the rest of the app, and ServerModuleConfigurator receives this service to set
 * up the server.
 */
package io.weldaria.weldariaMasterConnect.connection.webSocket

import android.app.Service
import android.content.Intent
import android.os.IBinder
import io.ktor.server.engine.embeddedServer
import io.ktor.server.jetty.Jetty
import io.ktor.server.jetty.JettyApplicationEngine
import io.ktor.websocket.Frame
import io.weldaria.weldariaMasterConnect.ConnectionListener
import io.weldaria.weldariaMasterConnect.data.ConnectingData
import io.weldaria.weldariaMasterConnect.data.ExceptionResult
import io.weldaria.weldariaMasterConnect.data.RemoteTransaction
import io.weldaria.weldariaMasterConnect.data.ShortReceipt
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.Collections
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import websocket.ServerModuleConfigurator

class WebSocketConnectService : Service() {

	private var engine: JettyApplicationEngine? = null

	override fun onBind(intent: Intent?): IBinder? {
		return null
	}

	override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
		val job = intent?.extras?.getString("job")
		job?.let {
			when (it) {
				"enableJob" -> {
					if (engine != null) {
						// A repeated enableJob while a server exists only reports the address and
						// port to the listener, sending an empty address if no IPv4 address is
						// found.
						connectionListener?.onConnecting(ConnectingData.WebSocket(ipv4Address = getLocalIpAddress() ?: "", port = "8080"))
					} else {
						// start(wait = false) returns at once, so onStartCommand does not block
						// while the server runs.
						engine = embeddedServer(
							Jetty,
							port = 8080
						) {
							ServerModuleConfigurator(this@WebSocketConnectService)(this)

						}.start(wait = false)
					}
				}

				"disableJob" -> {
					// Allows a 1000 ms grace period and a 2000 ms timeout before the listener is
					// told and then cleared.
					engine?.stop(1000, 2000)
					connectionListener?.onDisconnected()
					connectionListener = null
					stopSelf()
				}
			}
		}
		return super.onStartCommand(intent, flags, startId)
	}


	// Host address of the first non-loopback IPv4 address found on any network interface.
	internal fun getLocalIpAddress(): String? {
		val interfaces = NetworkInterface.getNetworkInterfaces() ?: return null
		for (intf in Collections.list(interfaces)) {
			val addrs = intf.inetAddresses ?: continue
			for (addr in Collections.list(addrs)) {
				if (addr is Inet4Address && !addr.isLoopbackAddress) {
					// Only an interface's first non-loopback IPv4 address is tried; if its host is
					// null, break moves on to the next interface.
					addr.hostAddress?.let { host -> return host }
					break
				}
			}
		}
		return null
	}

	companion object {
		var connectionListener: ConnectionListener? = null
		/**
		 * The handler returns a status string and optional receipts, which are written back into
		 * the transaction.
		 */
		var transactionHandler: ((transaction: RemoteTransaction) -> Pair<String, List<ShortReceipt>?>)? =
			null

		// Decodes a binary frame as a transaction, runs it through the handler and sends back the result,
		// or an ExceptionResult if the frame could not be decoded.
		@JvmStatic
		suspend fun processFrame(
			service: WebSocketConnectService,
			frame: Frame,
			sendText: suspend (String) -> Unit,
			closeSession: suspend (String) -> Unit
		) {
			// Text and control frames get no reply.
			if (frame !is Frame.Binary) return

			val remoteTransaction = try {
				Json.decodeFromString<RemoteTransaction>(String(frame.data))
			} catch (e: Throwable) {
				// Any decode failure is answered with the exception message and stops processing.
				sendText(Json.encodeToString(ExceptionResult(true, e.message.toString())))
				return
			}

			// Without a handler the frame is dropped with no reply.
			val result = transactionHandler?.invoke(remoteTransaction) ?: return

			// The decoded object itself is changed and echoed, so the client's other fields come
			// back unchanged.
			remoteTransaction.status = result.first
			remoteTransaction.receipts = result.second
			sendText(Json.encodeToString(remoteTransaction))
		}
	}
}

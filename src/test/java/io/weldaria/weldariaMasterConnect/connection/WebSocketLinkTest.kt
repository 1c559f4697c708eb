/*
 * Runs the real WebSocket server that WebSocketConnectService opens on port 8080 and talks to it
 * with a Ktor CIO client over the loopback address. connected starts the link, delivers the
 * recorded service start, and runs the test body inside an open client session only after the
 * state turns Connected. After each test, stopServer disconnects and delivers the stop start, so
 * the port is free for the next test.
 */
package io.weldaria.weldariaMasterConnect.connection

import android.app.Service
import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.websocket.DefaultClientWebSocketSession
import io.ktor.client.plugins.websocket.WebSockets
import io.ktor.client.plugins.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readBytes
import io.weldaria.sdk.WeldaRia
import io.weldaria.weldariaMasterConnect.WeldariaMasterConnect
import io.weldaria.weldariaMasterConnect.connection.webSocket.WebSocketConnectService
import io.weldaria.weldariaMasterConnect.data.ConnectingData
import io.weldaria.weldariaMasterConnect.data.ConnectionSession
import io.weldaria.weldariaMasterConnect.data.ConnectionState
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** Job 3, and job 8 on it: the WebSocket link as WeldariaMasterConnect starts it, on port 8080. */
@RunWith(RobolectricTestRunner::class)
class WebSocketLinkTest {
    private val app = RuntimeEnvironment.getApplication()
    private val connect = WeldariaMasterConnect(app, WeldaRia())
    private lateinit var service: ServiceController<WebSocketConnectService>

    // Android would deliver each intent that the library starts the service with; Robolectric records it.
    private fun deliverStartedIntent(startId: Int) {
        val intent = shadowOf(app).nextStartedService
        if (startId == 1) service = Robolectric.buildService(WebSocketConnectService::class.java, intent).create()
        service.withIntent(intent).startCommand(0, startId)
    }

    /**
     * runBlocking keeps the test thread until the session and its block finish, and use closes the
     * client even when an assertion throws.
     */
    private fun connected(block: suspend DefaultClientWebSocketSession.() -> Unit) = runBlocking {
        connect.webSocketConnection(true)
        deliverStartedIntent(1)
        // Before the client connects, the state must be Connecting with WebSocket data whose port
        // is 8080; for any other state a cast throws.
        assertEquals("8080", (connect.connectionState.value as ConnectionState.Connecting).connectingData
            .let { (it as ConnectingData.WebSocket).port })
        HttpClient(CIO) { install(WebSockets) }.use { client ->
            client.webSocket(host = "127.0.0.1", port = 8080, path = "/") {
                // Waits up to 5000 ms for Connected, since the state may change only after the
                // handshake; a longer wait fails the test with a timeout.
                withTimeout(5000) { connect.connectionState.first { it is ConnectionState.Connected } }
                block()
            }
        }
    }

    /**
     * Sends one binary frame and takes the next incoming frame as its reply; the cast throws if
     * the server answers with anything but a binary frame.
     */
    private suspend fun DefaultClientWebSocketSession.ask(json: String) =
        send(Frame.Binary(true, json.toByteArray())).let {
            Json.parseToJsonElement(String((incoming.receive() as Frame.Binary).readBytes())).jsonObject
        }

    @After
    fun stopServer() {
        // disconnect returns false when no link is up, so a stop start is delivered only when one
        // was recorded.
        if (connect.disconnect()) deliverStartedIntent(2)
    }

    @Test
    fun stickyRestartTakesNullIntent() {
        val restarted = Robolectric.buildService(WebSocketConnectService::class.java).create().get()
        // A sticky restart passes a null intent, which the service must accept.
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1))
    }

    @Test
    fun framesAreAnswered() = connected {
        val purchase = ask("""{"id":"p-1","amount":1500,"type":"purchase","status":"new"}""")
        assertEquals("PurchaseDeclined", purchase.getValue("status").jsonPrimitive.content)
        // A text frame gets no reply; otherwise the next ask would read that reply instead of its
        // own.
        send(Frame.Text("ignored"))
        // A request missing its fields gets an error reply with a message, and the connection
        // stays usable for the reversal after it.
        val malformed = ask("""{"id":"p-2"}""")
        assertEquals("true", malformed.getValue("error").jsonPrimitive.content)
        assertTrue(malformed.containsKey("message"))
        val reversal = ask("""{"id":"t-7","amount":0,"type":"reversal","status":"new"}""")
        assertEquals("ReversalFinished", reversal.getValue("status").jsonPrimitive.content)
    }

    @Test
    fun disconnectEndsTheSession() {
        // Before and after a link, disconnect returns false; inside the session it returns true,
        // and the delivered stop clears both state and session.
        assertFalse(connect.disconnect())
        connected {
            assertEquals(ConnectionSession.WebSocket("127.0.0.1", "8080"), connect.getSession())
            assertTrue(connect.disconnect())
            deliverStartedIntent(2)
            assertEquals(ConnectionState.Idle, connect.connectionState.value)
            assertNull(connect.getSession())
        }
        assertFalse(connect.disconnect())
    }
}

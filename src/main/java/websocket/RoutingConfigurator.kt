/*
 * Mounts a WebSocket handler at the root path. For every client that connects, it runs a new
 * SessionLoop bound to the shared service.
 */
package websocket

import io.ktor.server.routing.Routing
import io.ktor.server.websocket.webSocket
import io.weldaria.weldariaMasterConnect.connection.webSocket.WebSocketConnectService

/**
 * Configures the routing for WebSocket endpoints in that application.
 */
class RoutingConfigurator(
    private val service: WebSocketConnectService
) : (Routing) -> Unit {
    override fun invoke(routing: Routing) {
        routing.webSocket("/") {
            SessionLoop(service)(this)
        }
    }
}

/*
 * Sets up the Ktor application module for the WebSocket service. It installs WebSockets, announces
 * the connecting endpoint to the shared listener, and then mounts the routes.
 */
package websocket

import io.ktor.server.application.Application
import io.ktor.server.application.install
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import io.weldaria.weldariaMasterConnect.connection.webSocket.WebSocketConnectService
import io.weldaria.weldariaMasterConnect.data.ConnectingData

/**
 * Configures the main Ktor application module:
 * - Installs WebSocket support
 * - Triggers connection listener callback (Connecting state)
 * - Registers routing via RoutingConfigurator
 */
class ServerModuleConfigurator(
    private val service: WebSocketConnectService
) : (Application) -> Unit {
    override fun invoke(application: Application) {
        // WebSockets must be installed before routing calls webSocket, otherwise route setup fails
        // at runtime.
        application.install(WebSockets)

        // If no local IP address is found, an empty string is reported as the host. The port is a
        // fixed string, not read from the server.
        val webSocketConnecting = ConnectingData.WebSocket(
            service.getLocalIpAddress() ?: "",
            "8080"
        )

        WebSocketConnectService.connectionListener?.onConnecting(webSocketConnecting)

        application.routing(RoutingConfigurator(service))
    }
}

/*
 * Runs one WebSocket client session. It reports the peer to the shared listener as connected, then
 * passes each incoming frame to the service's frame processor with send and close functions bound
 * to this session.
 */
package websocket

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.weldaria.weldariaMasterConnect.connection.webSocket.WebSocketConnectService
import io.weldaria.weldariaMasterConnect.data.ConnectionSession

/**
 * Handles an individual WebSocket session, processes incoming frames,
 * and manages session lifecycle.
 */
class SessionLoop(
    private val service: WebSocketConnectService,
) {
    suspend operator fun invoke(session: DefaultWebSocketServerSession) {
        // remoteHost names the client, while local.port is the port the request reached on this
        // server, not the client's port.
        val webSocket = ConnectionSession.WebSocket(
            session.call.request.local.remoteHost,
            session.call.request.local.port.toString()
        )
        WebSocketConnectService.connectionListener?.onConnectionSucceed(webSocket)

        // Listen for incoming frames and dispatch to frame processor
        for (frame in session.incoming) {
            // Frames are handled one at a time: the next frame is not read until processFrame
            // returns. The loop ends when the incoming channel closes.
            WebSocketConnectService.processFrame(
                service = service,
                frame = frame,
                sendText = SendTextLambda(session)::invoke,
                closeSession = CloseSessionLambda(session)::invoke
            )
        }
    }
}

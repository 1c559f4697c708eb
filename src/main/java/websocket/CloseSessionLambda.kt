/*
 * Wraps a server WebSocket session so callers can close it by passing only a reason text.
 */
package websocket

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.CloseReason
import io.ktor.websocket.close

/**
 * Helper to close the WebSocket session with a normal close frame.
 */
class CloseSessionLambda(
    private val session: DefaultWebSocketServerSession
) {
    suspend operator fun invoke(reason: String) {
        // The close code is always NORMAL; only the reason text varies.
        session.close(CloseReason(CloseReason.Codes.NORMAL, reason))
    }
}

/*
 * Wraps a server session so frame processing can send replies through a plain suspend function
 * that takes a string.
 */
package websocket

import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.websocket.send

/**
 * Helper to send a message as UTF-8 bytes in a binary frame over the WebSocket session.
 */
class SendTextLambda(
    private val session: DefaultWebSocketServerSession
) {
    suspend operator fun invoke(message: String) {
        session.send(message.toByteArray())
    }
}

/*
 * Models the connection lifecycle: idle, connecting with endpoint data, failed with an error
 * message, or connected with a session.
 */
package io.weldaria.weldariaMasterConnect.data

sealed class ConnectionState {
	object Idle : ConnectionState()

	data class Connecting(val connectingData: ConnectingData) : ConnectionState()

	data class Failed(val error: String) : ConnectionState()

	data class Connected(val connectionSession: ConnectionSession) : ConnectionState()
}

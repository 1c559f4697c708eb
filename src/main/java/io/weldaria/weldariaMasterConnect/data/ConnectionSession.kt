/*
 * Describes an established connection, either a WebSocket address and port or a Bluetooth device.
 */
package io.weldaria.weldariaMasterConnect.data

sealed class ConnectionSession {
	data class WebSocket(
		val ipv4Address: String,
		val port: String,
	) : ConnectionSession()

	data class Bluetooth(val device: String) : ConnectionSession()
}

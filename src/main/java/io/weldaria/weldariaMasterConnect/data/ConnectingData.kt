/*
 * Describes the endpoint being connected to, either a WebSocket address and port or a Bluetooth
 * device.
 */
package io.weldaria.weldariaMasterConnect.data

sealed class ConnectingData {
	data class WebSocket(
		val ipv4Address: String,
		val port: String,
	) : ConnectingData()

	data class Bluetooth(val device: String) : ConnectingData()
}

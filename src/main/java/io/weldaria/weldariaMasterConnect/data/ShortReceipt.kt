/*
 * Carries a transaction UUID and QR code string, serialized under the names transaction_uuid and
 * qr_code.
 */
package io.weldaria.weldariaMasterConnect.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShortReceipt(
    @SerialName("transaction_uuid")
    val uuid: String,
    @SerialName("qr_code")
    val qrCode: String
)

package io.weldaria.weldariaMasterConnect.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ShortReceipt(
    @SerialName("transaction_uuid")
    val transaction_uuid: String,
    @SerialName("qr_code")
    val qr_code: String
)

/*
 * Describes a serialized transaction whose status and receipts can change after decoding; receipts
 * map to the JSON key "receipt".
 */
package io.weldaria.weldariaMasterConnect.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Because receipts defaults to null, input without a "receipt" key still decodes.
 */
@Serializable
data class RemoteTransaction(
    @SerialName("id") val id:String,
    @SerialName("amount") val amount:Long,
    @SerialName("type") val type:String,
    @SerialName("status") var status:String,
    @SerialName("receipt") var receipts:List< ShortReceipt>? = null
)

/*
 * Carries an error flag and message, serialized under the JSON keys "error" and "message".
 */
package io.weldaria.weldariaMasterConnect.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ExceptionResult(
    @SerialName("error") val error:Boolean,
    @SerialName("message") val message:String
)

// Stand-in for the maker's payment SDK (io.weldaria.sdk), which is not to be had: only the members
// that WeldariaMasterConnect and its flow listeners use.
package io.weldaria.sdk.utils.enums

import io.weldaria.sdk.data.models.TransactionReceipt

sealed class RefundFailure {
    object AuthenticationFailed : RefundFailure()
    object GeneralFailure : RefundFailure()
    object InvalidStatus : RefundFailure()
    data class RefundDeclined(val receipts: List<TransactionReceipt>?) : RefundFailure()
    object RefundRejected : RefundFailure()
}

// Stand-in for the maker's payment SDK (io.weldaria.sdk), which is not to be had: only the members
// that WeldariaMasterConnect and its flow listeners use.
package io.weldaria.sdk.utils.enums

import io.weldaria.sdk.data.models.TransactionReceipt

sealed class PurchaseFailure {
    object AuthenticationFailed : PurchaseFailure()
    object GeneralFailure : PurchaseFailure()
    object InvalidStatus : PurchaseFailure()
    data class PurchaseDeclined(val receipts: List<TransactionReceipt>?) : PurchaseFailure()
    object PurchaseRejected : PurchaseFailure()
}

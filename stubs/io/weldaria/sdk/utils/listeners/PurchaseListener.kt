// Stand-in for the maker's payment SDK (io.weldaria.sdk), which is not to be had: only the members
// that WeldariaMasterConnect and its flow listeners use.
package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.utils.enums.PurchaseFailure

interface PurchaseListener {
    fun onPurchaseApproved(transactionReceipts: List<TransactionReceipt>?)
    fun onPurchaseFailed(failureData: PurchaseFailure)
}

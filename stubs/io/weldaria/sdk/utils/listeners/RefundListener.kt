// Stand-in for the maker's payment SDK (io.weldaria.sdk), which is not to be had: only the members
// that WeldariaMasterConnect and its flow listeners use.
package io.weldaria.sdk.utils.listeners

import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.utils.enums.RefundFailure

interface RefundListener {
    fun onRefundApproved(receipts: List<TransactionReceipt>?)
    fun onRefundFailed(failureData: RefundFailure)
}

// Stand-in for the maker's payment SDK (io.weldaria.sdk), which is not to be had: only the members
// that WeldariaMasterConnect and its flow listeners use.
// It stands for a payment terminal that takes no payment: purchase and refund are declined unless
// a test sets approvePayments. Each call answers at once, through its listener, from its input.
package io.weldaria.sdk

import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.listeners.PurchaseListener
import io.weldaria.sdk.utils.listeners.ReconcileListener
import io.weldaria.sdk.utils.listeners.RefundListener
import io.weldaria.sdk.utils.listeners.ReversalListener
import java.util.UUID

class WeldaRia {
    /** Set only by a test's own call; nothing in the library or a host's start sets it. */
    internal var approvePayments = false

    private fun receipt(uuid: String, amount: Long?) =
        TransactionReceipt(uuid, if (amount == null) "weldaria:$uuid" else "weldaria:$uuid:$amount")

    fun purchase(
        amount: Long, reference: String?, showProgress: Boolean, showResult: Boolean,
        timeoutMillis: Long, listener: PurchaseListener,
    ) {
        val receipts = listOf(receipt(UUID.randomUUID().toString(), amount))
        if (approvePayments) listener.onPurchaseApproved(receipts)
        else listener.onPurchaseFailed(PurchaseFailure.PurchaseDeclined(receipts))
    }

    fun refund(
        amount: Long, transactionUuid: String, reference: String?, showProgress: Boolean,
        partial: Boolean, showResult: Boolean, timeoutMillis: Long, listener: RefundListener,
    ) {
        val receipts = listOf(receipt(UUID.randomUUID().toString(), amount))
        if (approvePayments) listener.onRefundApproved(receipts)
        else listener.onRefundFailed(RefundFailure.RefundDeclined(receipts))
    }

    fun reverse(transactionUuid: String, showResult: Boolean, timeoutMillis: Long, listener: ReversalListener) {
        listener.onReversalFinished(listOf(receipt(transactionUuid, null)))
    }

    fun reconcile(showResult: Boolean, timeoutMillis: Long, listener: ReconcileListener) {
        val id = UUID.randomUUID().toString()
        listener.onReconcileFinished(ReconciliationReceipt(id, "weldaria:reconciliation:$id"))
    }
}

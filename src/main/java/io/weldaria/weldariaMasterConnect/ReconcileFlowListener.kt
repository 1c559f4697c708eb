/*
 * Maps the SDK's reconciliation callbacks onto a (label, receipts) pair stored in a
 * MutableStateFlow that the caller owns. WeldariaMasterConnect.reconcile waits for the first
 * non-null value written here. Failures never carry receipts.
 */
package io.weldaria.weldariaMasterConnect

import io.weldaria.weldariaMasterConnect.data.ShortReceipt
import io.weldaria.sdk.data.models.ReconciliationReceipt
import io.weldaria.sdk.utils.enums.ReconcileFailure
import io.weldaria.sdk.utils.listeners.ReconcileListener
import kotlinx.coroutines.flow.MutableStateFlow

class ReconcileFlowListener(
    val flow: MutableStateFlow<Pair<String, List<ShortReceipt>?>?>,
) : ReconcileListener {

    override fun onReconcileFailed(reconcileFailure: ReconcileFailure) {

        flow.value =
            when (reconcileFailure) {
                is ReconcileFailure.AuthenticationFailed -> {
                    Pair("AuthenticationFailed", null)
                }

                is ReconcileFailure.FailureMessage -> {
                    Pair("FailureMessage", null)
                }

                is ReconcileFailure.GeneralFailure -> {
                    Pair("GeneralFailure", null)
                }

                is ReconcileFailure.InvalidStatus -> {
                    Pair("InvalidStatus", null)
                }

                else -> {
                    // ReconcileFailure subtypes not listed above share the GeneralFailure label.
                    Pair("GeneralFailure", null)
                }
            }

    }

    override fun onReconcileFinished(reconciliationReceipt: ReconciliationReceipt?) {
        // The success label is the exact string "onReconcileFinished", so code that matches on
        // labels must use it as written.
        flow.value = Pair("onReconcileFinished",
            reconciliationReceipt?.let {
                // One reconciliation receipt becomes a list of one, with uuid taken from its id
                // field. A null receipt gives a null list, not an empty one.
                listOf(
                    ShortReceipt(
                        uuid = it.id,
                        qrCode = it.qr_code
                    )
                )
            })
    }


}

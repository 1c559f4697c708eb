/*
 * Relays the SDK's reversal outcome into the caller's MutableStateFlow as a (label, receipts)
 * pair, which WeldariaMasterConnect.reversal awaits. Failures always carry null; a finished
 * reversal carries its receipts trimmed to uuid and QR code.
 */
package io.weldaria.weldariaMasterConnect

import io.weldaria.weldariaMasterConnect.data.ShortReceipt
import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.utils.enums.ReversalFailure
import io.weldaria.sdk.utils.listeners.ReversalListener
import kotlinx.coroutines.flow.MutableStateFlow

class ReversalFlowListener(
    val flow: MutableStateFlow<Pair<String, List<ShortReceipt>?>?>
) : ReversalListener {

    override fun onReversalFailed(reversalFailure: ReversalFailure) {
        this.flow.value =
            when (reversalFailure) {
                is ReversalFailure.AuthenticationFailed -> {
                    Pair("AuthenticationFailed", null)
                }

                is ReversalFailure.FailureMessage -> {
                    Pair("FailureMessage", null)
                }

                is ReversalFailure.GeneralFailure -> {
                    Pair("GeneralFailure", null)
                }

                is ReversalFailure.InvalidStatus -> {
                    Pair("InvalidStatus", null)
                }

                else -> {
                    // ReversalFailure subtypes not listed above fall back to the GeneralFailure
                    // label.
                    Pair("GeneralFailure", null)
                }
            }
    }

    override fun onReversalFinished(receipts: List<TransactionReceipt>?) {
        // The "ReversalFinished" label is set even when receipts is null, so a null list does not
        // mean failure here.
        this.flow.value = Pair("ReversalFinished",
            receipts?.map {
                ShortReceipt(
                    uuid = it.transaction_uuid,
                    qrCode = it.qr_code
                )

            })
    }


}

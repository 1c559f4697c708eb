/*
 * Converts the SDK's refund callbacks into a (label, receipts) pair written to the
 * MutableStateFlow that WeldariaMasterConnect.refund creates for each call and then awaits. The
 * first non-null value written here ends that wait. Only approval and decline results carry
 * receipts, each reduced to its uuid and QR code.
 */
package io.weldaria.weldariaMasterConnect

import io.weldaria.weldariaMasterConnect.data.ShortReceipt
import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.utils.enums.RefundFailure
import io.weldaria.sdk.utils.listeners.RefundListener
import kotlinx.coroutines.flow.MutableStateFlow

class RefundFlowListener(
    val flow: MutableStateFlow<Pair<String, List<ShortReceipt>?>?>,
) : RefundListener {

    override fun onRefundApproved(receipts: List<TransactionReceipt>?) {

        flow.value = Pair(
            "RefundApproved",
            receipts?.map {
                ShortReceipt(
                    uuid = it.transaction_uuid,
                    qrCode = it.qr_code
                )

            })
    }

    override fun onRefundFailed(failureData: RefundFailure) {


        flow.value =
            when (failureData) {
                is RefundFailure.AuthenticationFailed -> {
                    Pair("AuthenticationFailed", null)
                }

                is RefundFailure.GeneralFailure -> {
                    Pair("GeneralFailure", null)
                }

                is RefundFailure.InvalidStatus -> {
                    Pair("InvalidStatus", null)
                }

                is RefundFailure.RefundDeclined -> {
                    // Declined refunds keep their receipts, mapped the same way as approved ones.
                    Pair(
                        "RefundDeclined",
                        failureData.receipts?.map {
                            ShortReceipt(
                                uuid = it.transaction_uuid,
                                qrCode = it.qr_code
                            )

                        }
                    )
                }

                is RefundFailure.RefundRejected -> {
                    Pair("RefundRejected", null)
                }

                else -> {
                    // Other RefundFailure subtypes are reported with the GeneralFailure label.
                    Pair("GeneralFailure", null)
                }
            }
    }


}

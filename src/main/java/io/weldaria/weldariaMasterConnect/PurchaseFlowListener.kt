/*
 * Turns the SDK's purchase callbacks into one (label, receipts) pair and writes it to the
 * MutableStateFlow the caller passes in. WeldariaMasterConnect.purchase creates that flow holding
 * null and waits for the first non-null value, so the first write here ends that wait. Receipts
 * are cut down to their uuid and QR code.
 */
package io.weldaria.weldariaMasterConnect

import io.weldaria.weldariaMasterConnect.data.ShortReceipt
import io.weldaria.sdk.data.models.TransactionReceipt
import io.weldaria.sdk.utils.enums.PurchaseFailure
import io.weldaria.sdk.utils.listeners.PurchaseListener
import kotlinx.coroutines.flow.MutableStateFlow

class PurchaseFlowListener(
    val flow: MutableStateFlow<Pair<String, List<ShortReceipt>?>?>,
) : PurchaseListener {

    override fun onPurchaseApproved(transactionReceipts: List<TransactionReceipt>?) {
        flow.value = Pair(
            "PurchaseApproved",
            transactionReceipts?.map {
                ShortReceipt(
                    uuid = it.transaction_uuid,
                    qrCode = it.qr_code
                )

            })
    }

    override fun onPurchaseFailed(failureData: PurchaseFailure) {


        flow.value =
            when (failureData) {
                is PurchaseFailure.AuthenticationFailed -> {
                    Pair("AuthenticationFailed", null)
                }

                is PurchaseFailure.GeneralFailure -> {
                    Pair("GeneralFailure", null)
                }

                is PurchaseFailure.InvalidStatus -> {
                    Pair("InvalidStatus", null)
                }

                is PurchaseFailure.PurchaseDeclined -> {
                    // Declined is the only failure that passes receipts on; every other failure
                    // branch sends null.
                    Pair(
                        "PurchaseDeclined",
                        failureData.receipts?.map {
                            ShortReceipt(
                                uuid = it.transaction_uuid,
                                qrCode = it.qr_code
                            )

                        }
                    )


                }

                is PurchaseFailure.PurchaseRejected -> {

                    Pair("PurchaseRejected", null)

                }

                else -> {
                    // Any other PurchaseFailure subtype gets the GeneralFailure label, so callers
                    // see it the same as a real GeneralFailure.
                    Pair("GeneralFailure", null)
                }
            }


    }

}

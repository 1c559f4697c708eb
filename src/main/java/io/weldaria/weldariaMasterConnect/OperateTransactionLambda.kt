/*
 * Adapts a WeldariaMasterConnect to the function type of
 * BluetoothConnectService.transactionHandler: each call hands the transaction to operate and
 * returns its string and optional receipt list unchanged.
 */
package io.weldaria.weldariaMasterConnect

import io.weldaria.weldariaMasterConnect.data.RemoteTransaction
import io.weldaria.weldariaMasterConnect.data.ShortReceipt

internal class OperateTransactionLambda(
    private val connect: WeldariaMasterConnect,
) : (RemoteTransaction) -> Pair<String, List<ShortReceipt>?> {
    override fun invoke(transaction: RemoteTransaction): Pair<String, List<ShortReceipt>?> {
        return connect.operate(transaction)
    }
}

/*
 * Wraps a WeldariaMasterConnect as the function type that
 * BluetoothConnectService.transactionHandler holds, forwarding each transaction to operate and
 * returning that call's pair as it is.
 */
package io.weldaria.weldariaMasterConnect

import io.weldaria.weldariaMasterConnect.data.RemoteTransaction
import io.weldaria.weldariaMasterConnect.data.ShortReceipt

internal class OperateTransactionRetryLambda(
    private val connect: WeldariaMasterConnect,
) : (RemoteTransaction) -> Pair<String, List<ShortReceipt>?> {
    override fun invoke(transaction: RemoteTransaction): Pair<String, List<ShortReceipt>?> {
        return connect.operate(transaction)
    }
}

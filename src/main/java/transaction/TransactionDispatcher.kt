/*
 * Routes a remote transaction to the matching WeldariaMasterConnect operation by its type string,
 * and returns that operation's message with optional short receipts.
 */
package transaction

import io.weldaria.weldariaMasterConnect.WeldariaMasterConnect
import io.weldaria.weldariaMasterConnect.data.RemoteTransaction
import io.weldaria.weldariaMasterConnect.data.ShortReceipt

class TransactionDispatcher(
    private val transaction: RemoteTransaction,
    private val connect: WeldariaMasterConnect,
) {
    /**
     * Matching is exact and case-sensitive. Any other value, such as "Purchase", calls nothing and
     * yields "unsupported type" with null receipts.
     */
    suspend operator fun invoke(): Pair<String, List<ShortReceipt>?> =
        when (transaction.type) {
            "purchase"  -> connect.purchase(transaction.amount)
            "reconcile" -> connect.reconcile()
            "reversal"  -> connect.reversal(transaction.id)
            "refund"    -> connect.refund(transaction.id, transaction.amount)
            else        -> "unsupported type" to null
        }
}

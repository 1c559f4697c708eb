/*
 * Checks the JSON reply to each transaction type by feeding one binary frame straight to
 * WebSocketConnectService.processFrame, with no socket. Every send first asks
 * WeldariaMasterConnect for a WebSocket connection, then builds a fresh service and captures the
 * reply through the send callback before parsing it. JUnit builds a new test instance per test, so
 * approvePayments set in one test never reaches another.
 */
package io.weldaria.weldariaMasterConnect

import io.ktor.websocket.Frame
import io.weldaria.sdk.WeldaRia
import io.weldaria.weldariaMasterConnect.connection.webSocket.WebSocketConnectService
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Jobs 4-7: a JSON transaction through the handler that WeldariaMasterConnect hands a service. */
@RunWith(RobolectricTestRunner::class)
class RemoteTransactionTest {
    private val weldaRia = WeldaRia()

    private fun send(json: String): JsonObject {
        WeldariaMasterConnect(RuntimeEnvironment.getApplication(), weldaRia).webSocketConnection(true)
        val service = Robolectric.buildService(WebSocketConnectService::class.java).get()
        var reply = ""
        runBlocking {
            // runBlocking waits for the suspend call, so reply is set before parsing; if nothing
            // is sent, the empty string makes parseToJsonElement throw.
            WebSocketConnectService.processFrame(service, Frame.Binary(true, json.toByteArray()), { reply = it }, {})
        }
        return Json.parseToJsonElement(reply).jsonObject
    }

    /**
     * content is a primitive's literal text, so the number 1500 compares as the string 1500.
     */
    private fun JsonObject.text(key: String) = getValue(key).jsonPrimitive.content

    /**
     * single throws unless the receipt array holds exactly one element.
     */
    private fun JsonObject.receipt() = getValue("receipt").jsonArray.single().jsonObject

    @Test
    fun purchaseIsDeclinedWithItsReceipt() {
        val reply = send("""{"id":"p-1","amount":1500,"type":"purchase","status":"new"}""")
        assertEquals(listOf("p-1", "1500", "purchase", "PurchaseDeclined"),
            listOf(reply.text("id"), reply.text("amount"), reply.text("type"), reply.text("status")))
        val receipt = reply.receipt()
        // WeldaRia writes qr_code as weldaria:<uuid>:<amount>; with uuid u read back from the
        // reply, an amount of 1500 gives weldaria:u:1500.
        assertEquals("weldaria:${receipt.text("transaction_uuid")}:1500", receipt.text("qr_code"))
    }

    @Test
    fun approvedPurchaseAnswersPurchaseApproved() {
        weldaRia.approvePayments = true
        val reply = send("""{"id":"p-2","amount":700,"type":"purchase","status":"new"}""")
        assertEquals("PurchaseApproved", reply.text("status"))
        assertEquals("weldaria:${reply.receipt().text("transaction_uuid")}:700", reply.receipt().text("qr_code"))
    }

    @Test
    fun refundIsDeclinedWithItsReceipt() {
        val reply = send("""{"id":"t-9","amount":250,"type":"refund","status":"new"}""")
        assertEquals("RefundDeclined", reply.text("status"))
        assertEquals("weldaria:${reply.receipt().text("transaction_uuid")}:250", reply.receipt().text("qr_code"))
    }

    @Test
    fun reversalFinishesWithTheGivenTransaction() {
        val reply = send("""{"id":"t-7","amount":0,"type":"reversal","status":"new"}""")
        assertEquals("ReversalFinished", reply.text("status"))
        // The reversal receipt reuses the request id as its uuid and carries no amount, so request
        // t-7 gives qr_code weldaria:t-7.
        assertEquals(listOf("t-7", "weldaria:t-7"), listOf(reply.receipt().text("transaction_uuid"), reply.receipt().text("qr_code")))
    }

    @Test
    fun reconcileFinishesWithOneReceipt() {
        val reply = send("""{"id":"r-1","amount":0,"type":"reconcile","status":"new"}""")
        assertEquals("onReconcileFinished", reply.text("status"))
        val receipt = reply.receipt()
        // The reconciliation receipt's id comes back under transaction_uuid, and its code has the
        // weldaria:reconciliation: prefix.
        assertEquals("weldaria:reconciliation:${receipt.text("transaction_uuid")}", receipt.text("qr_code"))
    }

    @Test
    fun unknownTypeIsUnsupported() {
        val reply = send("""{"id":"x-1","amount":5,"type":"preauth","status":"new"}""")
        assertEquals("unsupported type", reply.text("status"))
        assertFalse(reply.containsKey("receipt"))
    }
}

// Stand-in for the maker's payment SDK (io.weldaria.sdk), which is not to be had: only the members
// that WeldariaMasterConnect and its flow listeners use.
package io.weldaria.sdk.data.models

data class ReconciliationReceipt(val id: String, val qr_code: String)

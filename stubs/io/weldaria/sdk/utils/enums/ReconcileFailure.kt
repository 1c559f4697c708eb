// Stand-in for the maker's payment SDK (io.weldaria.sdk), which is not to be had: only the members
// that WeldariaMasterConnect and its flow listeners use.
package io.weldaria.sdk.utils.enums

sealed class ReconcileFailure {
    object AuthenticationFailed : ReconcileFailure()
    object FailureMessage : ReconcileFailure()
    object GeneralFailure : ReconcileFailure()
    object InvalidStatus : ReconcileFailure()
}

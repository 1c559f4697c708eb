// Stand-in for the maker's payment SDK (io.weldaria.sdk), which is not to be had: only the members
// that WeldariaMasterConnect and its flow listeners use.
package io.weldaria.sdk.utils.enums

sealed class ReversalFailure {
    object AuthenticationFailed : ReversalFailure()
    object FailureMessage : ReversalFailure()
    object GeneralFailure : ReversalFailure()
    object InvalidStatus : ReversalFailure()
}

package mx.com.rendatro.smsgw

/**
 * delivered defaults to null, which stays distinct from false.
 */
data class SendResult(val sent: Boolean, val delivered: Boolean? = null, val error: String? = null)

package mx.com.rendatro.smsgw

/**
 * deliveredOk defaults to null, which stays distinct from false.
 */
data class SendResult(val sent: Boolean, val deliveredOk: Boolean? = null, val reason: String? = null)

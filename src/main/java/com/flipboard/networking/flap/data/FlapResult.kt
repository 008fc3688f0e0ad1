package com.flipboard.networking.flap.data

/** The server's answer to a call that changes something: whether it took, and its message if not. */
class FlapResult(val success: Boolean = false, val message: String? = null)

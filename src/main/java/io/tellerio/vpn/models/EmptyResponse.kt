package io.tellerio.vpn.models

/**
 * Reply with only a status, 200 on success, and a message to show.
 */
data class EmptyResponse(
    val status: Int,
    val message: String
)

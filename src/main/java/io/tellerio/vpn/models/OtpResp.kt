/*
 * Holds a status code and message; accessToken is nullable and may be absent.
 */
package io.tellerio.vpn.models

data class OtpResp(
	val accessToken: String?,
	val message: String,
	val status: Int
)

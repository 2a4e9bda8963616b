/*
 * Adds orgId and serverId to the login fields; only these two properties are declared var.
 */
package io.tellerio.vpn.models

data class OtpLoginBody(
	val userName: String,
	val userPassword: String,
	val deviceType: String,
	val clientId: String,
	val appVersion: String,
	val isVpnSession: Int,
	val deviceName: String,
	val portalName: String,
	var orgId: Int,
	var serverId: Int
)

/*
 * Groups a user's credentials with device, client, app and portal details for login.
 */
package io.tellerio.vpn.models

data class LoginBody(
	val userName: String,
	val userPassword: String,
	val deviceType: String,
	val clientId: String,
	val appVersion: String,
	val isVpnSession: Int,
	val deviceName: String,
	val portalName: String
)

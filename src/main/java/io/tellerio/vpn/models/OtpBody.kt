/*
 * Carries a numeric two-factor token and session flag; serverId may be null.
 */
package io.tellerio.vpn.models

data class OtpBody(
	val twoFactorToken: Int,
	val isVpnSession: Int,
	val serverId: Int?
)

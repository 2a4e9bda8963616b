/*
 * Response model for an organization check, with the SSO setting, identity provider name,
 * organization name and redirect URL.
 */
package io.tellerio.vpn.models

import java.io.Serializable

data class VerifyOrgApi (val status: Int, val isSsoEnabled: Int, val idpName: String, val orgName: String, val redirectUrl: String): Serializable

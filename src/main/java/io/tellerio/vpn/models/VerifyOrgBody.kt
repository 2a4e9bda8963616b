/*
 * Request body that sends a portal name when verifying an organization.
 */
package io.tellerio.vpn.models

data class VerifyOrgBody (val portalName: String) {

}

/*
 * Serializable login callback whose default onResult ignores the result. Subclasses override it to
 * receive the user.
 */
package io.tellerio.vpn.fragments

import io.tellerio.vpn.models.User
import java.io.Serializable

open class SSOnComplete : Serializable {

    open fun onResult(user: User?) = Unit
}

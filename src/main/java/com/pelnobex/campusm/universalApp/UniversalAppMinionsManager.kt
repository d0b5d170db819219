/*
 * Holds one process-wide mutable string, which stays null until something assigns it.
 */
package com.pelnobex.campusm.universalApp

object UniversalAppMinionsManager {
    var minionOrgImage: String? = null
}

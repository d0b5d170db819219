package com.pelnobex.campusm.universalApp

object UniversalAppMinionsManager {
    /** The URL of the organisation's image, which the action bar shows as its icon; null until a caller sets it. */
    var minionOrgImage: String? = null
}

/*
 * Looks up a string resource by its id through the given Context.
 */
package com.pelnobex.campusm.util

import android.content.Context

object DataHelper {
    /** Language-pack strings ship as string resources. */
    fun getDatabaseString(context: Context, resId: Int): String = context.getString(resId)
}

package com.pelnobex.campusm.util

import android.content.Context

object DataHelper {
    /** Language-pack strings ship as string resources, so this is the resource's text. */
    fun getDatabaseString(context: Context, resId: Int): String = context.getString(resId)
}

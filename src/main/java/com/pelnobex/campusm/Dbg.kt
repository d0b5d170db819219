/*
 * Thin wrappers over android.util.Log that write each message as its string form, so a null
 * message is logged as the text "null".
 */
package com.pelnobex.campusm

import android.util.Log

object Dbg {
    fun getMethodTag(tag: String, method: String) = "$tag.$method"

    fun i(tag: String, message: String?) {
        Log.i(tag, "$message")
    }

    fun d(tag: String, message: String?) {
        Log.d(tag, "$message")
    }

    fun e(tag: String, message: String?) {
        Log.e(tag, "$message")
    }
}

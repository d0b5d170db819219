/*
 * Holds a call's data, error text, redirect and OAuth-required flag.
 */
package com.pelnobex.campusm.util.timetable.data

data class TTResponse<T>(
    val data: T? = null,
    val error: String? = null,
    val redirect: String? = null,
    val oAuthRequired: Boolean = false
)

/*
 * Keeps the set of enabled feedback types, starting with every type except PRESELECT. Enabling or
 * disabling a type replaces the whole collection. The toolbar labels and the menu check read only
 * the types that are currently enabled.
 */
package com.pelnobex.campusm.util

import android.content.Context
import com.pelnobex.campusm.stoke.R

object FeedbackTypeManager {
    private var enabledTypes: Collection<FeedbackType> = FeedbackType.values().filter {
        it != FeedbackType.PRESELECT
    }.toHashSet()

    fun disableType(type: FeedbackType) {
        // Filtering turns the collection into a List, so later duplicates are avoided only by the
        // check in enableType.
        enabledTypes = enabledTypes.filter {
            it != type
        }
    }

    fun enableType(type: FeedbackType) {

        if (!enabledTypes.contains(type)) {
            enabledTypes = enabledTypes + type
        }

    }

    fun getItemsLabelsForToolbar(context: Context): Array<CharSequence> {
        return enabledTypes.filter {
            // PRESELECT can still be present if enableType(PRESELECT) was called, so it is removed
            // again here.
            it != FeedbackType.PRESELECT
        }.map {
            getTypeLabel(context, it)
        }.toTypedArray()
    }

    fun getTypeLabel(context: Context, type: FeedbackType): String {
        return DataHelper.getDatabaseString(
            context, when (type) {
                FeedbackType.MALFUNCTION -> R.string.lp_report_problem
                FeedbackType.PRESELECT -> R.string.lp_send_feedback
                FeedbackType.TESTIMONIAL -> R.string.lp_share_testimonial
                FeedbackType.IMPROVEMENT -> R.string.lp_tellUs_anyIdeas
            }
        )
    }

    fun isTypeEnabled(feedbackType: FeedbackType): Boolean {
        return enabledTypes.contains(feedbackType)
    }

    fun shouldShowInMenu(): Boolean {
        // True if at least one type other than PRESELECT is enabled.
        return enabledTypes.any {
            it != FeedbackType.PRESELECT
        }
    }
}

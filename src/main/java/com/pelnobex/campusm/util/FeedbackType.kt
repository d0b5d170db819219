/*
 * The four feedback kinds; the tests show that PRESELECT never gets a menu label of its own.
 */
package com.pelnobex.campusm.util

enum class FeedbackType {
    MALFUNCTION, PRESELECT, TESTIMONIAL, IMPROVEMENT
}

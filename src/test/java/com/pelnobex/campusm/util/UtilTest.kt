/*
 * Robolectric tests for setting the action bar icon and for the feedback menu. The first test
 * checks that a null bar is accepted, that without an org image the bar gets a bundled drawable 16
 * pixels wide, and that with an org image it gets a 44 by 36 bitmap loaded through Picasso. The
 * second test switches FeedbackTypeManager types on and off and checks which toolbar labels are
 * offered.
 */
package com.pelnobex.campusm.util

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Looper.getMainLooper
import androidx.appcompat.app.ActionBar
import com.pelnobex.campusm.universalApp.UniversalAppMinionsManager
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentCaptor
import org.mockito.Mockito.*
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UtilTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun actionBarIconIsTheOrgImagePaddedOrTheBundledDrawable() {
        setActionBarIcon(context, null)
        val icon = ArgumentCaptor.forClass(Drawable::class.java)
        val bar = mock(ActionBar::class.java)
        setActionBarIcon(context, bar)
        verify(bar).setIcon(icon.capture())
        assertEquals(16, icon.value.intrinsicWidth)

        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // The org image points at a bundled drawable by an android.resource URI, so loading it
        // needs no network.
        UniversalAppMinionsManager.minionOrgImage = "android.resource://${context.packageName}/drawable/ab_space_between_icon_and_title_ic"
        val orgBar = mock(ActionBar::class.java)
        setActionBarIcon(context, orgBar)
        // Picasso decodes off the main thread and posts its result to the main looper. Each of the
        // 50 rounds advances the paused main looper by 100 ms so that posted work is delivered,
        // and sleeps first only while orgBar has fewer than two recorded calls.
        repeat(50) {
            System.gc()
            if (mockingDetails(orgBar).invocations.size < 2) Thread.sleep(50)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        verify(orgBar).setIcon(icon.capture())
        val bitmap = (icon.value as BitmapDrawable).bitmap
        assertEquals(listOf(44, 36), listOf(bitmap.width, bitmap.height))
    }

    @Test
    fun feedbackMenuOffersTheEnabledTypesButPreselect() {
        fun labels() = FeedbackTypeManager.getItemsLabelsForToolbar(context).map { it.toString() }.sorted()
        val all = listOf("Report a problem", "Share a testimonial", "Tell us your ideas")
        FeedbackTypeManager.enableType(FeedbackType.PRESELECT)
        assertEquals(all, labels())

        FeedbackTypeManager.disableType(FeedbackType.IMPROVEMENT)
        assertFalse(FeedbackTypeManager.isTypeEnabled(FeedbackType.IMPROVEMENT))
        assertEquals(all.take(2), labels())
        FeedbackTypeManager.enableType(FeedbackType.IMPROVEMENT)
        // Enabling the type twice checks that a repeated enable leaves the labels unchanged.
        FeedbackTypeManager.enableType(FeedbackType.IMPROVEMENT)
        assertEquals(all, labels())

        // Only PRESELECT stays enabled, and since it has no label, the menu is expected to be
        // hidden.
        FeedbackType.values().forEach { if (it != FeedbackType.PRESELECT) FeedbackTypeManager.disableType(it) }
        assertFalse(FeedbackTypeManager.shouldShowInMenu())
    }
}

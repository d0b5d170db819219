/*
 * Sets the action bar icon from the organisation image when one is known, and otherwise from a
 * bundled drawable. The image is loaded by Picasso into a Target that scales it to a 36dp square,
 * widens it by 8dp of blank space on the right and sets the result as the icon. The Target is kept
 * in the top-level variable until the next call replaces it.
 */
package com.pelnobex.campusm.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.TypedValue
import androidx.appcompat.app.ActionBar
import androidx.core.content.ContextCompat
import com.pelnobex.campusm.Dbg
import com.pelnobex.campusm.stoke.R
import com.pelnobex.campusm.universalApp.UniversalAppMinionsManager
import com.squareup.picasso.Picasso
import com.squareup.picasso.Target

// Picasso holds a target only weakly, so the latest one is kept here until the next call
private var orgImageTarget: Target? = null

/**
 * Instead of setting the logo of the app, we set the org image as the icon of the toolbar
 */
fun setActionBarIcon(context: Context, actionBar: ActionBar?) {
    // A null action bar means nothing is changed and no image is loaded.
    actionBar ?: return

    // Both flags are needed so the icon is drawn next to the title.
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME or ActionBar.DISPLAY_SHOW_TITLE)

    if (UniversalAppMinionsManager.minionOrgImage == null) {
        // With no organisation image, the bundled drawable is set and Picasso is never called.
        actionBar.setIcon(ContextCompat.getDrawable(context, R.drawable.ab_space_between_icon_and_title_ic))
        return
    }

    val scaledToDP = object : Target {
        override fun onBitmapLoaded(bitmap: Bitmap?, from: Picasso.LoadedFrom?) {

            // The dp values become pixels for the screen density: at density 2, size is 72px and
            // padding is 16px.
            val size = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                36f,
                context.resources.displayMetrics
            ).toInt()
            val padding = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                8f,
                context.resources.displayMetrics
            ).toInt()

            val dstBmp = bitmap?.let {
                Bitmap.createScaledBitmap(it, size, size, true)
            }
            val padded = dstBmp?.let {
                // At density 2 this is 88px wide by 72px high; drawing at the origin leaves the
                // extra 16px as empty space to the right of the image.
                val newBitmap =
                    Bitmap.createBitmap(
                        padding + it.width,
                        it.height,
                        Bitmap.Config.ARGB_8888
                    )
                val canvas = Canvas(newBitmap)
                canvas.drawBitmap(it, Matrix(), null)
                newBitmap
            }
            padded?.let {
                actionBar.setIcon(
                    BitmapDrawable(
                        context.resources,
                        it
                    )
                )
            }
        }

        override fun onPrepareLoad(placeHolderDrawable: Drawable?) {}

        override fun onBitmapFailed(e: Exception?, errorDrawable: Drawable?) {
            // On failure only a log entry is written, so the icon stays as it was.
            Dbg.e("ActionBarUtil", e?.message)
        }
    }
    // Stored before the load starts, so the Target is still referenced when the callback arrives.
    orgImageTarget = scaledToDP
    Picasso.get().load(UniversalAppMinionsManager.minionOrgImage).into(scaledToDP)
}

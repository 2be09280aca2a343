/*
 * A full-screen view laid over the activity when the web app cannot be shown: a message and two
 * buttons, "Try again" and "Back to start". A press takes the overlay down before its action runs;
 * a second show replaces the first.
 */
package ca.pelberex.app.boot

import android.app.Activity
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

object RecoveryOverlay {
  private const val TAG = "pelberex-recovery-overlay"

  interface Actions {
    fun tryAgain()
    fun backToStart()
  }

  fun show(activity: Activity, message: String, actions: Actions) {
    activity.runOnUiThread {
      remove(activity)
      val column = LinearLayout(activity).apply {
        orientation = LinearLayout.VERTICAL
        gravity = Gravity.CENTER
        setPadding(48, 48, 48, 48)
        addView(TextView(activity).apply {
          text = message
          textSize = 20f
          setTextColor(Color.WHITE)
          gravity = Gravity.CENTER
        })
        addView(button(activity, "Try again") { remove(activity); actions.tryAgain() })
        addView(button(activity, "Back to start") { remove(activity); actions.backToStart() })
      }
      val overlay = FrameLayout(activity).apply {
        tag = TAG
        setBackgroundColor(Color.rgb(0x1a, 0x23, 0x33))
        // Swallow touches so nothing behind the overlay can be pressed.
        isClickable = true
        addView(column, FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
      }
      activity.addContentView(overlay, ViewGroup.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }
  }

  fun dismiss(activity: Activity) {
    activity.runOnUiThread { remove(activity) }
  }

  private fun remove(activity: Activity) {
    val overlay = activity.window.decorView.findViewWithTag<View>(TAG) ?: return
    (overlay.parent as? ViewGroup)?.removeView(overlay)
  }

  private fun button(activity: Activity, label: String, onPress: () -> Unit) =
    Button(activity).apply {
      text = label
      setOnClickListener { onPress() }
    }
}

/*
 * Keeps at most one spinner dialog on screen through the shared current slot. showLoading first
 * dismisses what current holds, then builds and shows a non-cancelable dialog and records it as
 * current. dismiss on a handle closes that handle's dialog, and it clears current only while
 * current still points to that handle, so a stale handle cannot untrack a newer dialog.
 */
package dialogs

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog

/**
 * The one progress dialog: a spinner and a message. Showing another replaces the one on screen.
 */
class LoadingDialog private constructor(private val dialog: Dialog) {

    fun dismiss() {
        if (dialog.isShowing) dialog.dismiss()
        if (current === this) current = null
    }

    companion object {
        private var current: LoadingDialog? = null

        /** Shows the dialog with [message]; nothing without a context. */
        @JvmStatic
        fun showLoading(context: Context?, @StringRes message: Int): LoadingDialog? {
            // This runs before the null check, so a call with a null context still closes the
            // dialog on screen and then returns null.
            dismissAll()
            context ?: return null
            // 24 dp in pixels: at density 2.0 this is 48 px, used around the content and between
            // the spinner and the text.
            val padding = (24 * context.resources.displayMetrics.density).toInt()
            val content = LinearLayout(context).apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(padding, padding, padding, padding)
                addView(ProgressBar(context))
                addView(TextView(context).apply {
                    setText(message)
                    setPadding(padding, 0, 0, 0)
                })
            }
            val dialog = AlertDialog.Builder(context).setView(content).setCancelable(false).show()
            return LoadingDialog(dialog).also { current = it }
        }

        @JvmStatic
        fun show(context: Context?, @StringRes message: Int): LoadingDialog? = showLoading(context, message)

        @JvmStatic
        fun dismissAll() {
            current?.dismiss()
        }

        fun dismiss() = dismissAll()
    }
}

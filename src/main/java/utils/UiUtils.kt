package utils

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.IdRes
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import app.R

object UiUtils {
    /** Tells the user that the screen could not be shown. */
    @JvmStatic
    fun showError(activity: Activity?) {
        activity ?: return
        Toast.makeText(activity, R.string.error_generic, Toast.LENGTH_LONG).show()
    }

    /** Tints the toolbar's navigation icon and the menu item [actionId] with [color]. */
    @JvmStatic
    fun styleToolbar(context: Context?, toolbar: Toolbar?, @IdRes actionId: Int, @ColorRes color: Int) {
        if (context == null || toolbar == null) return
        val tint = ContextCompat.getColor(context, color)
        toolbar.navigationIcon?.setTint(tint)
        toolbar.menu.findItem(actionId)?.icon?.setTint(tint)
    }
}

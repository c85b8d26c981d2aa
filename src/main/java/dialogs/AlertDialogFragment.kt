/*
 * Builds an AppCompat alert from arguments stored by the factories and runs optional callbacks on
 * its buttons. create packs title, message, button labels and cancelability into the arguments
 * Bundle, and onCreateDialog reads them back. The callbacks live only in fields, so a fragment the
 * system recreates keeps its texts but loses them, and its buttons then just close the dialog.
 */
package dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment

/**
 * A message with an OK button, or with OK and cancel buttons (newConfirmInstance); each button
 * runs its callback.
 */
class AlertDialogFragment : DialogFragment() {
    private var onConfirm: Runnable? = null
    private var onCancel: Runnable? = null

    /**
     * Returns this so a caller can chain both setters after a factory call.
     */
    fun setOnConfirm(callback: Runnable): AlertDialogFragment {
        onConfirm = callback
        return this
    }

    fun setOnCancel(callback: Runnable): AlertDialogFragment {
        onCancel = callback
        return this
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment was made with the bare constructor, which sets no arguments.
        val args = requireArguments()
        val builder = AlertDialog.Builder(requireContext())
            .setTitle(args.getString(TITLE))
            .setMessage(args.getString(MESSAGE))
            .setPositiveButton(args.getString(POSITIVE)) { _, _ -> onConfirm?.run() }
        // newInstance stores null here, so its dialog gets no negative button.
        args.getString(NEGATIVE)?.let { builder.setNegativeButton(it) { _, _ -> onCancel?.run() } }
        // The DialogFragment's cancelable flag decides whether a back press or an outside tap can
        // cancel; a missing key counts as cancelable.
        isCancelable = args.getBoolean(CANCELABLE, true)
        return builder.create()
    }

    /** A cancelled dialog (back press or a tap outside) runs the cancel callback too. */
    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        onCancel?.run()
    }

    companion object {
        private const val TITLE = "TITLE"
        private const val MESSAGE = "MESSAGE"
        private const val POSITIVE = "POSITIVE"
        private const val NEGATIVE = "NEGATIVE"
        private const val CANCELABLE = "CANCELABLE"

        @JvmStatic
        fun newInstance(title: String?, message: String?, positive: String): AlertDialogFragment =
            create(title, message, positive, null, true)

        @JvmStatic
        fun newConfirmInstance(title: String?, message: String?, positive: String, negative: String, cancelable: Boolean): AlertDialogFragment =
            create(title, message, positive, negative, cancelable)

        private fun create(title: String?, message: String?, positive: String, negative: String?, cancelable: Boolean) =
            AlertDialogFragment().apply {
                arguments = Bundle().apply {
                    putString(TITLE, title)
                    putString(MESSAGE, message)
                    putString(POSITIVE, positive)
                    putString(NEGATIVE, negative)
                    putBoolean(CANCELABLE, cancelable)
                }
            }
    }
}

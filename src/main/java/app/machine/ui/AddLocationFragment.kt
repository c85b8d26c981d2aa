package app.machine.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.R

/**
 * Adds a facility: the scanner in its general mode, which also takes value center ids, machine
 * codes, links and marketing codes.
 */
class AddLocationFragment : QrScannerFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        requireArguments().putString("INSTRUCTIONS", getString(R.string.scan_location_instructions))
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    companion object {
        @JvmStatic
        fun newInstance() = AddLocationFragment().apply { arguments = Bundle().apply { putInt("TITLE", R.string.title_scan_qr) } }
    }
}

package app.machine.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import app.R

/**
 * A screen that this version of the app only opens: it shows its title and what it was given.
 */
abstract class PlainFragment(@StringRes private val title: Int) : BaseFragment() {

    protected abstract fun details(arguments: Bundle): String?

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_plain, container, false)
        activity?.setTitle(title)
        view.findViewById<TextView>(R.id.details).text = details(arguments ?: Bundle())
        return view
    }

    protected companion object {
        fun <F : Fragment> F.with(arguments: Bundle): F = apply { this.arguments = arguments }
    }
}

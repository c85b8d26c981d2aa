/*
 * Sets up the toolbar and shows LoginFragment in the container; showFragment replaces the shown
 * screen, optionally adding it to the back stack.
 */
package com.telrotro.app.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import app.R
import app.machine.ui.LoginFragment

/**
 * Hosts the sign-in screens, starting at LoginFragment.
 */
class AuthActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        // Skipped on recreation, where the fragment manager restores the shown screen itself.
        if (savedInstanceState == null) showFragment(LoginFragment.newInstance(), false)
    }

    fun showFragment(fragment: Fragment, addToBackStack: Boolean) {
        val transaction = supportFragmentManager.beginTransaction().replace(R.id.container, fragment)
        // The entry is unnamed; back then restores the screen that was replaced.
        if (addToBackStack) transaction.addToBackStack(null)
        transaction.commit()
    }
}

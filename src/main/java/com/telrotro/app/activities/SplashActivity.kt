package com.telrotro.app.activities

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.telrotro.app.Constants

/**
 * Launcher: opens MainActivity when a user id is stored, else AuthActivity.
 */
class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val next = if (Constants.getUserId(this).isNullOrEmpty()) AuthActivity::class.java else MainActivity::class.java
        startActivity(Intent(this, next))
        finish()
    }
}

package com.telrotro.app

import android.app.Application

/**
 * The application.
 */
class App : Application()

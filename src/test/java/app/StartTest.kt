/*
 * Launches SplashActivity in a fresh Robolectric app where no sign-in has been stored, and checks
 * that the next activity it starts is AuthActivity.
 */
package app

import com.telrotro.app.activities.AuthActivity
import com.telrotro.app.activities.SplashActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Koin's context is global, so it is stopped after each test before the next one starts it.
     */
    @After fun stop() = stopKoin()

    @Test fun withoutStoredUserSplashOpensSignIn() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertEquals(AuthActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
    }
}

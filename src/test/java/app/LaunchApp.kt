package app

import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.telrotro.app.activities.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test (surefire's default includes skip the name): starts the app under Robolectric at
 * SplashActivity, follows it to the activity it opens, prints that activity, its screen and view
 * tree, and writes target/launch.png.  Run: mvn -q test-compile exec:exec@launch
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class LaunchApp {
    @Test fun launch() {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(next.component!!.className) as Class<AppCompatActivity>
        val activity = Robolectric.buildActivity(type, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val screen = activity.supportFragmentManager.findFragmentById(R.id.container)
        println("activity: ${type.simpleName}")
        println("screen: ${screen?.javaClass?.simpleName ?: "(none)"}")
        print(Screens.dump(activity.window.decorView))
        Screens.save(activity, "launch.png")
    }
}

// The app's start under Robolectric, which is its Android here (not a test of the app): starts the
// backend stand-in, points Config.baseUrl at it and launches SplashActivity as Android would, then
// the MainActivity it opens. `mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`
// runs it with stubs/backend/data.json and renders the home screen to target/home.png.
package jabi.stub

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.garmerix.core.SplashActivityBase
import com.garmerix.jabi.MainActivity
import com.garmerix.jabi.SplashActivity
import java.io.Closeable
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode

/** One run of the app against [server]: what a device and its backend would be. */
class JabiRun(val server: BackendServer = BackendServer(File("stubs/backend/data.json"))) : Closeable {
    private val controllers = ArrayList<ActivityController<*>>()

    init {
        server.start()
        System.setProperty("jabi.baseUrl", server.baseUrl)
        // A new process starts with these empty; the test JVM keeps them between runs.
        SplashActivityBase.loggedInUser = null
        SplashActivity.topPicks = ArrayList()
        SplashActivity.initSellerAccount = null
        SplashActivity.initBuyerCards = ArrayList()
        SplashActivity.defaultBuyerCard = null
        // ViewModelProvider's shared factory keeps the Application of the first test (ViewModels' context).
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Idles the main looper until [value] gives non-null, for at most 20 seconds. */
    fun <T> waitFor(value: () -> T?): T {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            idle()
            value()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    /** Launches SplashActivity with [intent] and returns the MainActivity it opens. */
    fun launch(intent: Intent? = null): MainActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java, intent).also { controllers.add(it) }.setup()
        // Robolectric keeps every started intent (e.g. an earlier MainActivity's permission request): take the splash's.
        val next = waitFor { shadowOf(splash.get()).nextStartedActivity?.takeIf { it.component?.className == MainActivity::class.java.name } }
        splash.pause().stop()
        return Robolectric.buildActivity(MainActivity::class.java, next).also { controllers.add(it) }.setup().get()
    }

    /** Re-creates [activity] as a configuration change such as a rotation does; returns the new one. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Activity> recreate(activity: T): T = (controllers.first { it.get() === activity } as ActivityController<T>).recreate().get()

    override fun close() {
        controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        server.stop()
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {
    @Test
    fun start() = JabiRun().use { run ->
        val activity = run.launch()
        val decor = activity.window.decorView
        decor.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val file = File("target/home.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Home screen of ${run.server.baseUrl}: ${file.absolutePath}")
        assertTrue(file.length() > 0)
    }
}

package app

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.telrotro.app.Constants
import com.telrotro.app.api.AppModule
import com.telrotro.app.api.Resource
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetAddress
import java.util.concurrent.TimeUnit

/**
 * Runs the app under Robolectric with its API pointed at a MockWebServer on 127.0.0.1 and an
 * empty session.
 */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    protected val server = MockWebServer()
    protected val context: Context get() = RuntimeEnvironment.getApplication()

    private val routes = HashMap<String, ArrayDeque<MockResponse>>()
    private val queue = ArrayDeque<MockResponse>()

    @Before
    fun startServer() {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = synchronized(routes) {
                val responses = routes["${request.method} ${request.requestUrl!!.encodedPath}"]
                when {
                    responses == null -> queue.removeFirstOrNull() ?: MockResponse().setResponseCode(404).setBody("""{"message":"no route"}""")
                    responses.size > 1 -> responses.removeFirst()
                    else -> responses.first()
                }
            }
        }
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        AppModule.baseUrl = server.url("/").toString()
        Constants.clearSession()
    }

    @After
    fun stopServer() {
        server.shutdown()
        stopKoin()
    }

    protected inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    private fun response(body: String, code: Int, headers: Array<out Pair<String, String>>) =
        MockResponse().setResponseCode(code).setBody(body).also { r -> headers.forEach { r.addHeader(it.first, it.second) } }

    /** The next request without a route gets this response. */
    protected fun respond(body: String, code: Int = 200, vararg headers: Pair<String, String>) {
        synchronized(routes) { queue.add(response(body, code, headers)) }
    }

    /** Requests to [call] ("GET /path") get these responses in turn, the last one from then on. */
    protected fun route(call: String, body: String, code: Int = 200, vararg headers: Pair<String, String>) {
        synchronized(routes) { routes.getOrPut(call) { ArrayDeque() }.add(response(body, code, headers)) }
    }

    /** A stored session, as after sign-in: user u1 with token tok. */
    protected fun signIn() {
        Constants.setToken(context, "tok")
        Constants.setUserId(context, "u1")
    }

    /** The requests the server got since the last call. */
    protected fun taken(): List<RecordedRequest> = generateSequence { server.takeRequest(0, TimeUnit.SECONDS) }.toList()

    /** The requests the server got so far, as "METHOD /path". */
    protected fun requests(): List<String> = taken().map { "${it.method} ${it.requestUrl!!.encodedPath}" }

    protected fun request(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS) ?: error("no request")

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs the main looper until [condition] holds. */
    protected fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (true) {
            idle()
            if (condition()) return
            if (System.currentTimeMillis() > deadline) fail("timed out")
            Thread.sleep(5)
        }
    }

    /** Observes [data] and runs the main looper until [done] holds for its latest value. */
    protected fun <T> await(data: LiveData<T>, done: (T?) -> Boolean = { it != null }): T? {
        var latest: T? = null
        val observer = Observer<T> { latest = it }
        data.observeForever(observer)
        waitFor { done(latest) }
        data.removeObserver(observer)
        return latest
    }

    /** The resource once it has left LOADING. */
    protected fun <T> result(data: LiveData<Resource<T>>): Resource<T> =
        await(data) { it != null && it.status != Resource.Status.LOADING }!!
}

package flipboard.testing

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import stubs.FlapStubServer
import java.nio.file.Path

/** The stand-in server for tests: one per test class, on a free loopback port, fresh from stubs/data.json. */
object StubServer {
    private var server: FlapStubServer? = null

    /** Starts a fresh server and points the app at it; call before the app starts (@BeforeClass). */
    @JvmStatic
    fun start(): FlapStubServer {
        server?.stop()
        return FlapStubServer.start(0, Path.of("stubs/data.json")).also {
            server = it
            System.setProperty("flap.baseUrl", it.baseUrl())
        }
    }

    @JvmStatic
    fun stop() {
        server?.stop()
        server = null
    }
}

/** Runs the main looper until [done] holds, while background calls to the server complete; fails after 10 s. */
fun waitUntil(message: String = "condition", done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idle()
        if (done()) return
        check(System.currentTimeMillis() < deadline) { "Timed out waiting for $message" }
        Thread.sleep(20)
    }
}

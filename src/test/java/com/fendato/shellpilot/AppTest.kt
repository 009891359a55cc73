package com.fendato.shellpilot

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.runtime.snapshots.ObserverHandle
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.fendato.shellpilot.data.Server
import com.fendato.shellpilot.data.SettingsStore
import com.fendato.shellpilot.data.ShellPilotDatabase
import com.fendato.shellpilot.ssh.KnownHostsStore
import com.fendato.shellpilot.ssh.PasswordStore
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.bytecode.InstrumentationConfiguration
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import stubs.FakeAndroidKeyStore

/**
 * The one harness: the app under Robolectric with fresh singletons per test, MainActivity launched on demand,
 * the in-process SSH server, and screenshots into target/.
 */
@RunWith(AppTest.Runner::class)
abstract class AppTest {
    /**
     * MINA SSHD (and its EdDSA provider) stays outside the sandbox: loaded there, its file-system provider breaks
     * Robolectric's first copy of its fonts, and with it the native runtime.
     */
    class Runner(cls: Class<*>) : RobolectricTestRunner(cls) {
        override fun createClassLoaderConfig(method: FrameworkMethod): InstrumentationConfiguration =
            InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.sshd").doNotAcquirePackage("net.i2p.crypto.eddsa").build()
    }

    @get:Rule val compose = createEmptyComposeRule()

    val app: ShellPilotApp get() = ApplicationProvider.getApplicationContext()
    val db: ShellPilotDatabase get() = ShellPilotDatabase.get(app)
    private val closing = mutableListOf<AutoCloseable>()
    /** States written outside any snapshot, on any thread, since the last round of [waitFor]. */
    private val written = ConcurrentHashMap.newKeySet<Any>()
    private var writes: ObserverHandle? = null
    var activity: MainActivity? = null

    @Before fun freshSingletons() {
        FakeAndroidKeyStore.install()
        writes = Snapshot.registerGlobalWriteObserver { written += it }
        // AndroidViewModelFactory keeps the first test's Application in a static: AndroidViewModels would read its files.
        for ((cls, field) in listOf(ShellPilotDatabase::class.java to "instance", SettingsStore::class.java to "INSTANCE",
                androidx.lifecycle.ViewModelProvider.AndroidViewModelFactory::class.java to "_instance")) {
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
    }

    @After fun closeAll() {
        writes?.dispose()
        app.tabs.value.forEach { runCatching { it.manager.close() } }
        app.forwardManager.stopAll()
        closing.reversed().forEach { runCatching { it.close() } }
    }

    fun <T : AutoCloseable> closeLater(c: T): T = c.also { closing += it }

    /** Starts an SSH server; [trust] stores its host key so no prompt shows. */
    fun sshServer(sftp: Boolean = true, trust: Boolean = true): TestSshServer =
        closeLater(TestSshServer(sftp)).also { if (trust) KnownHostsStore(app).save("127.0.0.1", it.port, it.fingerprint) }

    /** Saves a password server for [srv], with its password stored unless [password] is null. */
    fun addServer(srv: TestSshServer, name: String = "box", password: String? = TestSshServer.PASSWORD): Server = runBlocking {
        val s = Server(name = name, host = "127.0.0.1", port = srv.port, username = TestSshServer.USER)
        val id = db.serverDao().upsert(s)
        if (password != null) PasswordStore(app).save(id, password)
        s.copy(id = id)
    }

    fun launch(intent: Intent? = null): MainActivity {
        val scenario = if (intent == null) ActivityScenario.launch(MainActivity::class.java) else ActivityScenario.launch<MainActivity>(intent)
        closing += AutoCloseable { scenario.close() }
        scenario.onActivity { activity = it }
        return activity!!
    }

    /** Lets background work (IO threads, then the main looper) settle until [cond] holds. */
    fun waitFor(timeoutMs: Long = 15_000, cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            renotify()
            shadowOf(Looper.getMainLooper()).idle()
            compose.waitForIdle()
            Thread.sleep(50)
        }
    }

    /**
     * Under the compose rule the app's coroutines resume on worker threads (on a device, on the main thread), and
     * Compose can lose the apply notice of a state written there while the main thread applies a snapshot: the value
     * changes, the screen never recomposes. Hands the states written since the last round to the apply observers again.
     */
    private fun renotify() {
        val states = written.toSet().ifEmpty { return }
        written.removeAll(states)
        val observers = Class.forName("androidx.compose.runtime.snapshots.SnapshotKt").getDeclaredField("applyObservers")
            .apply { isAccessible = true }.get(null)
        @Suppress("UNCHECKED_CAST")
        (observers as List<(Set<Any>, Snapshot) -> Unit>).forEach { it(states, Snapshot.current) }
    }

    /** Draws the activity (and any dialog window is not included) into target/NAME.png. */
    fun shot(name: String) {
        compose.waitForIdle()
        val v = activity!!.window.decorView.rootView
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(Canvas(bmp))
        File("target/$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

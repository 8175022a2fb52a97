/*
 * Prepares the shared Robolectric process before an app test runs: start installs KeyStoreStandIn,
 * starts a Backend, sets the app's two URL properties to it and runs the two content providers.
 * startFresh is the per-test entry point: it first clears singletons cached by an earlier test so
 * nothing built for the previous Backend is reused. show hosts one composable for single-screen
 * tests.
 */
package ru.zallevik.moverbot

import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.test.core.app.ActivityScenario
import androidx.startup.InitializationProvider
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.FirebaseApp
import com.google.firebase.provider.FirebaseInitProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import ru.zallevik.moverbot.auth.SessionStore
import ru.zallevik.moverbot.net.ApiClient
import ru.zallevik.moverbot.stubs.Backend
import ru.zallevik.moverbot.stubs.KeyStoreStandIn

/**
 * The host's part that Robolectric leaves out at start: the keystore stand-in, the backend
 * replacement and the setting that points the app at it, and the manifest's content providers.
 */
object Host {
    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** One process serves many tests here: forget the last test's singletons, then start. */
    fun startFresh(): Backend {
        // The static fields are set to null by reflection, so the next access cannot hand back an
        // object kept from the previous test.
        for ((cls, field) in listOf(ApiClient::class.java to "INSTANCE", SessionStore::class.java to "instance")) {
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, null)
        }
        // Firebase also keeps its apps statically. Clearing them lets FirebaseInitProvider
        // initialize again in start.
        FirebaseApp.clearInstancesForTest()
        return start()
    }

    fun start(): Backend {
        KeyStoreStandIn.install()
        val backend = Backend().start()
        // Both properties use the url of the Backend just started, so each start points the app at
        // that server's own address.
        System.setProperty("moverbot.base", backend.url)
        System.setProperty("moverbot.push", "${backend.url}/api/push/register")
        Robolectric.setupContentProvider(InitializationProvider::class.java, "ru.zallevik.moverbot.androidx-startup")
        Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "ru.zallevik.moverbot.firebaseinitprovider")
        return backend
    }

    /** Shows content in a plain activity, for tests of one screen. */
    fun show(content: @Composable () -> Unit): ActivityScenario<ComponentActivity> {
        // ActivityScenario only launches an activity the package manager can resolve, so a plain
        // ComponentActivity is registered first.
        shadowOf(context.packageManager).addActivityIfNotPresent(ComponentName(context, ComponentActivity::class.java))
        return ActivityScenario.launch(ComponentActivity::class.java).onActivity { it.setContent(content = content) }
    }
}

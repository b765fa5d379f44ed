/*
 * Drives the MinoLin singleton under Robolectric. Each test builds MainActivity and calls MinoLin.
 * It then answers for the page by invoking methods on the web view's MinoLinSdk interface. It
 * checks the last script the SDK evaluated, what the callbacks recorded in errors, received and
 * ready, and the SDK's public state. quitAndCleanup runs after every test, so the next test starts
 * without an orchestrator or the previous session's jobs.
 */
package com.minolin.tapsdk

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Looper
import com.minolin.tapsdk.callback.TRContentCallback
import com.minolin.tapsdk.callback.TRErrorCallback
import com.minolin.tapsdk.models.TRError
import com.minolin.tapsdk.webview.TRDialogActivity
import com.minolin.tapsdk.webview.TRWebViewActivity
import com.valtavik.activities.MainActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWebView
import java.time.Duration

/**
 * Runs the SDK as an app does; a test plays the orchestrator page's part through the SDK's
 * JavaScript interface, since a web view runs no script here.
 */
@RunWith(RobolectricTestRunner::class)
class MinoLinTest {
    private val errors = mutableListOf<TRError>()
    private val errorCallback = TRErrorCallback { errors += it }
    private val received = mutableListOf<String>()
    /**
     * Counted, not flagged, so a ready report that repeats shows up as an extra increment.
     */
    private var ready = 0
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @After
    fun quit() = MinoLin.quitAndCleanup()

    /**
     * Throws when there is no orchestrator, as before initialize or after quitAndCleanup.
     */
    private fun web(): ShadowWebView = shadowOf(MinoLin.orchestrator!!.getOrcaWebView())

    /**
     * Takes the first declared method with that name, whatever its visibility, so a name must not
     * be overloaded. Idling afterwards runs whatever the call posted to the main looper.
     */
    private fun page(method: String, vararg args: Any) {
        val page = web().getJavascriptInterface("MinoLinSdk")
        page.javaClass.declaredMethods.first { it.name == method }.apply { isAccessible = true }.invoke(page, *args)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Polls up to 1001 times with 10 ms sleeps, about ten seconds. It idles before each check so
     * posted work can run, and throws AssertionError if the condition never holds.
     */
    private fun waitFor(condition: () -> Boolean) {
        for (i in 0..1000) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    /**
     * The callbacks tag what they receive with a prefix, so one list keeps the order across kinds.
     * respond = false keeps the page silent, for tests about waiting or timing out.
     */
    private fun initialize(options: TapInitOptions? = null, respond: Boolean = true) {
        MinoLin.initialize(
            "token", "user-1", activity, { received += "rewards $it" }, errorCallback, { ready++ },
            { received += "data $it" }, options
        )
        if (respond) page("canRespond")
    }

    @Test
    fun initializeReportsReadyOnceAndAgainWhenReady() {
        initialize()
        // The user id goes out as a request header on the page load, and the token goes to the
        // page by script afterwards.
        assertEquals("http://localhost:8080/orchestrator.html", web().lastLoadedUrl)
        assertEquals("user-1", web().lastAdditionalHttpHeaders["X-User-Identifier"])
        assertEquals("setSdkSecret(\"token\")", web().lastEvaluatedJavascript)
        page("sdkReady")
        page("sdkReady")
        // The second sdkReady is ignored, so ready stays at 1.
        assertEquals(1, ready)
        assertTrue(MinoLin.isReady())

        // Initializing an SDK that is already ready reports ready again at once, with no new page
        // response. A null quick-question callback is announced to the page as unavailable.
        MinoLin.initialize("token", "user-1", activity as Context, null, errorCallback, { ready++ }, null, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, ready)
        assertEquals("setQuickQuestionCallbackAvailable(false)", web().lastEvaluatedJavascript)
        assertEquals(listOf<TRError>(), errors)
    }

    @Test
    fun rewardsAndQuickQuestionDataReachTheirCallbacks() {
        initialize()
        page("rewards", "[{\"currency\":\"gems\",\"amount\":5}]")
        page("quickQuestionData", "{\"answer\":2}")
        // Both callbacks get text equal to the payload the page sent.
        assertEquals(listOf("rewards [{\"currency\":\"gems\",\"amount\":5}]", "data {\"answer\":2}"), received)
    }

    @Test
    fun userAttributesAndIdentifierReachThePage() {
        initialize(TapInitOptions(hashMapOf("level" to 3, "motto" to "a\"b"), true))
        // Init-option attributes go out as JSON inside a single-quoted JS string. The JSON escape
        // for the quote in a"b is itself escaped for JS, so the page's string holds a backslash
        // before the quote.
        assertEquals("""sendUserAttributes('{"level":3,"motto":"a\\"b"}', true)""", web().lastEvaluatedJavascript)
        page("sdkReady")

        MinoLin.sendUserAttributes(hashMapOf("name" to "it's \"me\""), false, errorCallback)
        // Apostrophes also get a backslash so the single-quoted literal stays intact. The call
        // runs later than the request, hence waitFor.
        waitFor { web().lastEvaluatedJavascript == """sendUserAttributes('{"name":"it\'s \\"me\\""}', false)""" }
        page("sendUserAttributesError", 7, "Unknown attribute")
        assertEquals(listOf(TRError(7, "Unknown attribute")), errors)

        MinoLin.setUserIdentifier("user-2")
        // The header map changes at once, while the script reaches the page only later.
        assertEquals("user-2", MinoLin.headers["X-User-Identifier"])
        waitFor { web().lastEvaluatedJavascript == "setUserIdentifier(\"user-2\")" }
    }

    @Test
    fun laterTaskReplacesAWaitingOneOfTheSameName() {
        // With no canRespond, the first sendUserAttributes job waits in jobMap under its name. A
        // second call with that name cancels it, so only try 2 reaches the page once it responds.
        initialize(respond = false)
        page("sdkReady")
        MinoLin.sendUserAttributes(hashMapOf("try" to 1), false, errorCallback)
        val waiting = MinoLin.jobMap["sendUserAttributes"]!!
        MinoLin.sendUserAttributes(hashMapOf("try" to 2), false, errorCallback)
        assertTrue(waiting.isCancelled)
        page("canRespond")
        waitFor { web().lastEvaluatedJavascript == "sendUserAttributes('{\"try\":2}', false)" }
    }

    private val content = object : TRContentCallback {
        override fun onMinoLinDidShowContentForPlacement(placement: String) { received += "shown $placement" }
        override fun onMinoLinDidDismissContentForPlacement(placement: String) { received += "dismissed $placement" }
    }

    private fun showContent(configuration: String, parent: Activity? = null, parameters: HashMap<String, Any>? = null) {
        MinoLin.showContentForPlacement("home", content, parameters, errorCallback, parent)
        // Parameters become JSON, then a quoted JS string; null becomes an empty string. So null
        // yields showContentForPlacement("home", "").
        val json = JSONObject.quote(parameters?.let { JSONObject(it as Map<*, *>).toString() } ?: "")
        waitFor { web().lastEvaluatedJavascript == "showContentForPlacement(\"home\", $json)" }
        // The configuration the page answers with decides how the content is shown.
        page("presentContent", configuration)
    }

    @Test
    fun contentShowsInTheWebViewActivityUntilDismissed() {
        initialize()
        page("sdkReady")
        // A configuration with a webview key starts TRWebViewActivity. contentShown and
        // contentDismissed each reach the content callback, and the dismissal finishes that
        // screen.
        showContent("{\"webview\":{},\"navigationBar\":{\"show\":0}}", parameters = hashMapOf("from" to "menu"))
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(TRWebViewActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(TRWebViewActivity::class.java, intent).setup().get()
        page("contentShown", "home")
        page("contentDismissed", "home")
        assertTrue(screen.isFinishing)
        assertEquals(listOf("shown home", "dismissed home"), received)
    }

    @Test
    fun orientationContentShowsInADialogActivityOrOverTheParent() {
        initialize()
        page("sdkReady")
        showContent("{\"portrait\":{\"width\":80,\"height\":50}}")
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(TRDialogActivity::class.java.name, intent.component!!.className)
        val screen = Robolectric.buildActivity(TRDialogActivity::class.java, intent).setup().get()
        // The portrait width is a percentage of the display width, so 80 on a 1000-pixel display
        // gives 800.
        assertEquals(activity.resources.displayMetrics.widthPixels * 80 / 100, screen.window.attributes.width)
        page("contentDismissed", "home")
        assertTrue(screen.isFinishing)

        // With a parent activity given, landscape content shows as a dialog over it rather than as
        // a new activity.
        showContent("{\"landscape\":{\"width\":50}}", activity, hashMapOf("from" to "game"))
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        page("contentShown", "home")
        page("contentDismissed", "home")
        assertFalse(dialog.isShowing)
        // Dismissing the dialog also clears the SDK's reference to it.
        assertNull(MinoLin.trDialogNonActivity)
        // The first dismissed comes from the dialog-activity run above, where no contentShown was
        // sent.
        assertEquals(listOf("dismissed home", "shown home", "dismissed home"), received)
    }

    @Test
    fun quitAndCleanupEndsTheSession() {
        initialize()
        page("sdkReady")
        val orca = web()
        // After this call the SDK is not ready, the web view is destroyed and there is no
        // orchestrator.
        MinoLin.quitAndCleanup()
        assertFalse(MinoLin.isReady())
        assertTrue(orca.wasDestroyCalled())
        assertNull(MinoLin.orchestrator)
        MinoLin.sendUserAttributes(hashMapOf("level" to 1), false, errorCallback)
        // The call fails at once with code 3 through the callback passed to it, with no idling
        // needed.
        assertEquals(3, errors.single().code)
    }

    @Test
    fun pageErrorDuringInitializeFailsItAndOnlyTheFirstResponseCounts() {
        initialize()
        // An error before ready fails initialize for good. The later sdkReady neither counts as
        // ready nor makes the SDK ready, yet each error still reaches the callback.
        page("sdkError", 42, "Invalid token")
        page("sdkReady")
        page("sdkError", 43, "Again")
        assertEquals(listOf(42, 43), errors.map { it.code })
        assertEquals(0, ready)
        assertFalse(MinoLin.isReady())
    }

    @Test
    fun noResponseEndsInNotInitialized() {
        initialize(respond = false)
        // With no response, nothing fails within 19 s, and code 1 is reported by 21 s. That same
        // state then refuses content.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19))
        assertEquals(listOf<TRError>(), errors)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(1, errors.single().code)
        assertFalse(MinoLin.canShowContentForPlacement("home", errorCallback))
    }

    @Test
    fun canShowContentForPlacementChecksStateNetworkAndPlacement() {
        // The codes come in order: 1 before initialize, then 5 from the error object of the shop
        // placement, then 2 once there is no active network. home has no error object, so it can
        // show.
        assertFalse(MinoLin.canShowContentForPlacement("home", errorCallback))
        initialize()
        page("sdkReady")
        page("placements", "[{\"tag\":\"home\"},{\"tag\":\"shop\",\"error\":{\"code\":5,\"description\":\"No content\"}}]")
        assertTrue(MinoLin.canShowContentForPlacement("home", errorCallback))
        assertFalse(MinoLin.canShowContentForPlacement("shop", errorCallback))
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        shadowOf(connectivity).setActiveNetworkInfo(null)
        assertFalse(MinoLin.canShowContentForPlacement("home", errorCallback))
        assertEquals(listOf(1, 5, 2), errors.map { it.code })
    }
}

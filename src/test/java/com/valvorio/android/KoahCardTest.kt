/*
 * Drives the KoahCard composable in a test activity against a local ad server. It checks what the
 * card requests, what it shows on fill and on no fill, the click-through and the return from the
 * browser, theming, product highlighting, impression timing, poll votes, expandable text, the
 * report sheet and the preview. showCard starts Koah and composes the card inside ProvideKoah and
 * a theme, and collects the events the card passes to the app in events. The tracking calls the
 * server records are read back through eventTypes. Network work finishes asynchronously, so
 * assertions wait through waitForText, settle or waitForEvent instead of checking right after an
 * action.
 */
package com.valvorio.android

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.Lifecycle
import androidx.test.ext.junit.runners.AndroidJUnit4
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class KoahCardTest {
    /**
     * The rule hosts a real ComponentActivity, so tests can read the intents it starts and move it
     * through lifecycle states.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private lateinit var server: AdServer
    /**
     * JUnit builds a new test instance for every test method, so each test starts with an empty
     * list.
     */
    private val events = mutableListOf<KoahEvent>()

    @Before
    fun setUp() {
        server = AdServer()
        // Each test starts with a browser installed. The no-browser test turns it off.
        setBrowserInstalled(true)
    }

    @After
    fun tearDown() {
        Koah.installForTesting(null)
        server.close()
    }

    private fun showCard(
        context: KoahAdContext = KoahAdContext.Conversation("Which laptop for coding?", "A light one"),
        options: KoahCardOptions = KoahCardOptions(),
        cacheKey: State<String> = mutableStateOf("msg-1"),
        theme: KoahTheme = KoahTheme(),
        style: KoahCardStyle? = null,
    ) {
        startKoah(server)
        compose.setContent {
            ProvideKoah {
                ProvideKoahTheme(theme) {
                    // A screen's worth of room, as an app's ad slot has.
                    Column(Modifier.fillMaxSize()) {
                        KoahCard(context, cacheKey.value, style = style, options = options, onEvent = { events += it })
                    }
                }
            }
        }
    }

    /**
     * The substring match finds composite labels such as "Camera · 70%", and the wait fails after
     * 5000 ms.
     */
    private fun waitForText(text: String) =
        compose.waitUntil(5000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun eventTypes(): List<String> =
        server.bodies("/k/event").map { Regex("\"eventType\":\"(\\w+)\"").find(it)!!.groupValues[1] }

    private fun settle(what: String, condition: () -> Boolean) = awaitUntil(what) {
        // Going idle before each check lets recompositions and effects run, so the condition sees
        // the card's latest state.
        compose.waitForIdle()
        condition()
    }

    private fun waitForEvent(type: String) = settle(type) { type in eventTypes() }

    private fun textColor(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the node's text layout, whose input
        // style holds the colour actually drawn.
        compose.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().layoutInput.style.color
    }

    @Test
    fun cardRequestsAnAdForItsContextAndShowsIt() {
        server.json("/ad_requests", adJson())
        showCard()
        waitForText("Fast laptops for coders")
        compose.onNodeWithText("Shop Co").assertExists()
        compose.onNodeWithText("Shop now").assertExists()
        val body = server.bodies("/ad_requests").single()
        // The card sends a conversation context built from its question, and dimensions measured
        // from its layout.
        assertTrue(body, body.contains("\"question\":\"Which laptop for coding?\""))
        assertTrue(body, body.contains("\"dimensions\":{\"maxWidth\""))
        settle("AdServed") { KoahEvent.AdServed in events }
    }

    @Test
    fun noFillShowsNothingAndTellsTheApp() {
        server.routes["/ad_requests"] = { MockResponse().setResponseCode(204) }
        showCard()
        settle("NoAdFill") { KoahEvent.NoAdFill in events }
        // No fill reports NoAdFill to the app and leaves the card empty, with no call-to-action.
        assertTrue(compose.onAllNodesWithText("Shop now").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun clickOpensTheBrowserTracksTheClickAndTheReturn() {
        // The query id counts the ad requests received so far, so the first ad carries q1 and the
        // second q2.
        server.routes["/ad_requests"] = { MockResponse().setBody(adJson(queryId = "q${server.requests.count { it.path == "/ad_requests" }}")) }
        // The card follows the latest answer: shown under one key, then another, before the click.
        val cacheKey = mutableStateOf("msg-1")
        showCard(cacheKey = cacheKey)
        waitForText("Shop now")
        // A new key makes the card request again, so the click below belongs to the second ad.
        cacheKey.value = "msg-2"
        settle("the second ad") { server.requests.count { it.path == "/ad_requests" } == 2 }
        waitForText("Shop now")
        compose.onNodeWithText("Shop now").performClick()
        val started = shadowOf(compose.activity).nextStartedActivity
        // The click starts an activity whose data is the ad's destination URL.
        assertEquals("https://shop.example/p", started.data.toString())
        waitForEvent("ad_clicked")
        assertTrue(KoahEvent.AdClicked in events)

        // Two stop-and-resume cycles follow the click. Only the first return may be reported as
        // the browser closing.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        waitForEvent("in_app_browser_closed")
        // Going idle lets any duplicate event arrive before the count.
        compose.waitForIdle()
        val closed = server.bodies("/k/event").filter { "in_app_browser_closed" in it }
        assertEquals(1, closed.size)
        // The closing event names q2, the ad that was clicked, not the one shown first.
        assertTrue(closed.single(), closed.single().contains("\"queryExternalId\":\"q2\""))
    }

    @Test
    fun styledCardInADarkThemeDrawsItsTextReadablyAndItsOwnColoursWin() {
        server.json("/ad_requests", adJson())
        showCard(theme = KoahTheme(colorScheme = KoahColorScheme.DARK), style = KoahCardStyle(captionStyle = TextStyle(color = Color.Red)))
        waitForText("Shop now")
        // The style's red caption colour overrides the theme's colour for the advertiser name.
        assertEquals(Color.Red, textColor("Shop Co"))
        // The headline, which has no colour of its own in the style, must be drawn with luminance
        // below 0.5 under the dark scheme.
        assertTrue(textColor("Fast laptops for coders").luminance() < 0.5f)
    }

    @Test
    fun productNameIsHighlightedOnlyWhenTheOptionIsOn() {
        // The product name is given in lower case, yet it matches "Zephyr 14" in the text.
        server.json("/ad_requests", adJson(text = "Get the Zephyr 14 today", extra = ""","product":{"name":"zephyr 14"}"""))
        startKoah(server)
        val context = KoahAdContext.Feed("Laptops")
        compose.setContent {
            Column(Modifier.fillMaxSize()) {
                // The two cards use separate keys, so each makes its own request and only the
                // options differ.
                KoahCard(context, "on")
                KoahCard(context, "off", options = KoahCardOptions(enableProductHighlight = false))
            }
        }
        // Both cards must show the text before their spans are compared.
        compose.waitUntil(5000) { compose.onAllNodesWithText("Get the Zephyr 14 today").fetchSemanticsNodes().size == 2 }
        val spans = compose.onAllNodesWithText("Get the Zephyr 14 today").fetchSemanticsNodes()
            .map { node -> node.config[SemanticsProperties.Text].single().spanStyles.map { it.start to it.end } }
        // The match starts after "Get the " at offset 8 and covers the 9 characters of "Zephyr
        // 14", ending at 17. A set is compared because the order of the nodes is not fixed.
        assertEquals(setOf(listOf(8 to 17), emptyList()), spans.toSet())
    }

    @Test
    fun withoutABrowserTheCardAsksForNoAd() {
        setBrowserInstalled(false)
        showCard()
        // Without a browser to open ads, the card reports NoAdFill straight away.
        settle("NoAdFill") { KoahEvent.NoAdFill in events }
        // The pause gives any stray ad request time to reach the server before asserting there was
        // none.
        Thread.sleep(100)
        assertTrue(server.requests.none { it.path == "/ad_requests" })
    }

    @Test
    fun halfVisibleForASecondTracksImpressionAndViewOnce() {
        server.json("/ad_requests", adJson())
        showCard()
        waitForText("Shop now")
        // Advancing the test clock 1500 ms takes the card past one second on screen.
        compose.mainClock.advanceTimeBy(1500)
        settle("impression and view") { KoahEvent.ImpressionTracked in events && KoahEvent.AdViewed in events }
        waitForEvent("ad_visible")
        // A second 1500 ms while still visible must not repeat the impression or the ad_visible
        // event.
        compose.mainClock.advanceTimeBy(1500)
        compose.waitForIdle()
        assertEquals(1, server.requests.count { it.path == "/k/impression" })
        assertEquals(1, eventTypes().count { it == "ad_visible" })
    }

    @Test
    fun pollVoteIsSentOnceAndShowsPercentages() {
        server.json(
            "/ad_requests",
            adJson(format = "poll", extra = ""","poll_options":[{"id":2,"text":"Battery","position":1},{"id":1,"text":"Camera","position":0}]"""),
        )
        server.json("/k/poll", """{"percentages":{"1":70,"2":30}}""")
        showCard()
        waitForText("Camera")
        compose.onNodeWithText("Camera").performClick()
        // Percentages are keyed by option id, so Camera gets 70 and Battery 30.
        waitForText("Camera · 70%")
        compose.onNodeWithText("Battery · 30%").assertExists()
        // A click after voting sends nothing. Only the Camera vote, with pollOptionId 1, is
        // recorded, with one poll_voted event.
        compose.onNodeWithText("Battery · 30%").performClick()
        waitForEvent("poll_voted")
        compose.waitForIdle()
        assertEquals(listOf("""{"queryExternalId":"q1","pollOptionId":1}"""), server.bodies("/k/poll"))
        assertEquals(1, eventTypes().count { it == "poll_voted" })
    }

    @Test
    fun expandableFetchesItsTextOnTheFirstExpandOnly() {
        server.json("/ad_requests", adJson(format = "expandable"))
        server.json("/k/expandable/generate", """{"expanded_content":"Twelve hours of battery."}""")
        showCard()
        waitForText("Read more")
        compose.onNodeWithText("Read more").performClick()
        waitForText("Twelve hours of battery.")
        compose.onNodeWithText("Show less").performClick()
        // Expanding again reuses the text fetched the first time, so there is one generate request
        // and one expandable_expanded event.
        compose.onNodeWithText("Read more").performClick()
        waitForEvent("expandable_expanded")
        compose.waitForIdle()
        assertEquals(1, server.requests.count { it.path == "/k/expandable/generate" })
        assertEquals(1, eventTypes().count { it == "expandable_expanded" })
    }

    @Test
    fun reportSheetSubmitsTheReasonAndRetriesAfterAFailure() {
        server.json("/ad_requests", adJson())
        server.json("/k/report", "{}", code = 500)
        showCard()
        waitForText("Shop now")
        compose.onNodeWithContentDescription("Ad options").performClick()
        compose.onNodeWithText("Report ad").performClick()
        waitForText("Misleading or deceptive")
        compose.onNodeWithText("Submit").assertExists()
        compose.onNodeWithText("Misleading or deceptive").performClick()
        compose.onNodeWithText("Submit").performClick()
        // The first submit gets a 500, so the sheet shows an error with a Retry button.
        waitForText("Something went wrong. Please try again.")
        server.json("/k/report", "{}")
        compose.onNodeWithText("Retry").performClick()
        waitForText("Thanks for your report")
        // Retry sends the same body again, with the "misleading" reason code for the chosen
        // option, so there are two identical reports.
        assertEquals(2, server.bodies("/k/report").count { it == """{"queryExternalId":"q1","reason":"misleading"}""" })
    }

    @Test
    fun previewComposesTheMockAdWithoutNetwork() {
        val preview: (Any?, Any?) -> Any? = KoahCardPreview.INSTANCE
        // The preview renders its built-in mock ad, with TechStore and a Shop Now button, and
        // makes no request to the server.
        compose.setContent { preview(currentComposer, 0) }
        waitForText("Shop Now")
        compose.onNodeWithText("TechStore").assertExists()
        assertTrue(server.requests.isEmpty())
    }
}

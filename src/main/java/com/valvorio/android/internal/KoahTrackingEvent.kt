/*
 * Defines the closed set of tracking events, each fixing the eventType string it reports. Ad
 * interaction events are classes that need a queryExternalId for every instance, while the app
 * lifecycle events are single shared objects whose queryExternalId stays null.
 */
package com.valvorio.android.internal

/**
 * Sealed, so every subtype is declared here and a when expression over these events can cover them
 * all without an else branch.
 */
internal sealed class KoahTrackingEvent(
    val eventType: String,
    val queryExternalId: String? = null
) {
    /**
     * The reported type is ad_visible, which differs from the class name, unlike the other classes
     * here, whose strings mirror their names.
     */
    class AdViewed(queryExternalId: String) : KoahTrackingEvent("ad_visible", queryExternalId)
    class AdClicked(queryExternalId: String) : KoahTrackingEvent("ad_clicked", queryExternalId)
    class InAppBrowserClosed(queryExternalId: String) : KoahTrackingEvent("in_app_browser_closed", queryExternalId)
    class ExpandableExpanded(queryExternalId: String) : KoahTrackingEvent("expandable_expanded", queryExternalId)
    class PostClickOptionSelected(queryExternalId: String) : KoahTrackingEvent("post_click_option_selected", queryExternalId)
    class PostClickTimerExpired(queryExternalId: String) : KoahTrackingEvent("post_click_timer_expired", queryExternalId)
    class PostClickSurveyShown(queryExternalId: String) : KoahTrackingEvent("post_click_survey_shown", queryExternalId)
    class InlineProductNameClicked(queryExternalId: String) : KoahTrackingEvent("inline_product_name_clicked", queryExternalId)
    class PollVoted(queryExternalId: String) : KoahTrackingEvent("poll_voted", queryExternalId)

    // App lifecycle tracking
    object AppForegrounded : KoahTrackingEvent("app_foregrounded")
    object AppBackgrounded : KoahTrackingEvent("app_backgrounded")
}

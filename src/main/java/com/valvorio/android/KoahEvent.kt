package com.valvorio.android

/**
 * Events emitted by the Koah SDK when the state of a view or the view itself changes.
 *
 * Actions are used to notify the caller of important events in the view. These events can be used
 * to track user interactions, or to handle errors and other runtime events.
 */
public sealed class KoahEvent {
  /** No ad was found that matches the user's query. */
  public object NoAdFill : KoahEvent()

  /** An ad was served to the user based on their query. */
  public object AdServed : KoahEvent()

  /** A general impression event from either an ad view or an inline product name. */
  public object ImpressionTracked : KoahEvent()

  /** The ad was viewed by the user. */
  public object AdViewed : KoahEvent()

  /** The ad was clicked by the user. */
  public object AdClicked : KoahEvent()

  /** An inline product name was clicked by the user. */
  public object InlineProductNameClicked : KoahEvent()

  /** The in-app browser was closed by the user. */
  public object InAppBrowserClosed : KoahEvent()
}

/*
 * Decides whether a pointer event opens a context menu: the secondary button is held on a down or
 * button-press action, or is the button reported for a button-press action.
 */
package net.dratevik.livecanvas;

final class NativeSceneContextInput {
  static final int ACTION_DOWN = 0;
  static final int ACTION_BUTTON_PRESS = 11;
  static final int BUTTON_SECONDARY = 2;

  static boolean opensMenu(int action, int buttonState, int actionButtonState) {
    if (action != ACTION_DOWN && action != ACTION_BUTTON_PRESS) return false;
    return (buttonState & BUTTON_SECONDARY) != 0
        || (action == ACTION_BUTTON_PRESS
        && (actionButtonState & BUTTON_SECONDARY) != 0);
  }

  private NativeSceneContextInput() {}
}

/*
 * Loads typefaces for the app's text styles and caches bundled fonts in static fields on first
 * use. The cached getters are synchronized so concurrent first calls load each font only once.
 * System families are created on every call instead.
 */
package net.dratevik.livecanvas;

import android.content.Context;
import android.graphics.Typeface;

/** Lazily loaded typefaces bundled with the app. */
final class NativeFonts {
  private static Typeface regular;
  private static Typeface medium;
  private static Typeface handwritten;
  private static Typeface commerceWenkai;
  private static Typeface commerceMashan;
  private static Typeface commerceKuaile;

  private NativeFonts() {}

  /**
   * The first call loads both weights, even if only one is asked for.
   */
  static synchronized Typeface rounded(Context context, boolean strong) {
    if (regular == null) regular = context.getResources().getFont(R.font.studio_round_regular);
    if (medium == null) medium = context.getResources().getFont(R.font.studio_round_medium);
    return strong ? medium : regular;
  }

  static synchronized Typeface handwritten(Context context) {
    if (handwritten == null) {
      handwritten = context.getResources().getFont(R.font.studio_handwritten);
    }
    return handwritten;
  }

  /**
   * Builds a system sans-serif at weight 600 or 400 rather than using a bundled font.
   */
  static Typeface utility(boolean strong) {
    return Typeface.create(
        Typeface.create("sans-serif", Typeface.NORMAL),
        strong ? 600 : 400,
        false);
  }

  /**
   * Three family keys map to bundled fonts and are styled bold or normal here. "serif" maps to the
   * system serif, and any other key falls back to system sans-serif.
   */
  static synchronized Typeface scene(Context context, String family, boolean strong) {
    Typeface source;
    switch (family) {
      case "wenkai":
        if (commerceWenkai == null) {
          commerceWenkai = context.getResources().getFont(R.font.studio_commerce_wenkai);
        }
        source = commerceWenkai;
        break;
      case "mashan":
        if (commerceMashan == null) {
          commerceMashan = context.getResources().getFont(R.font.studio_commerce_mashan);
        }
        source = commerceMashan;
        break;
      case "kuaile":
        if (commerceKuaile == null) {
          commerceKuaile = context.getResources().getFont(R.font.studio_commerce_kuaile);
        }
        source = commerceKuaile;
        break;
      default:
        return Typeface.create(
            "serif".equals(family) ? "serif" : "sans-serif",
            strong ? Typeface.BOLD : Typeface.NORMAL);
    }
    return Typeface.create(source, strong ? Typeface.BOLD : Typeface.NORMAL);
  }
}

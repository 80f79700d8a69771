/*
 * Screens calls through the call screening role and rejects incoming calls according to a stored
 * mode: off, block callers not in contacts, or block all. The static helpers read and write that
 * mode in private shared preferences, and the service reads it again for each call. The mode
 * counts as off unless the role is held and contacts permission is granted. An older boolean key
 * is still read when no mode has been saved, and it is removed on the next save.
 */
package net.dratevik.livecanvas;

import android.Manifest;
import android.app.role.RoleManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.telecom.Call;
import android.telecom.CallScreeningService;

public final class LiveCallShield extends CallScreeningService {
    static final String PREFS = "live_call_shield";
    static final String ENABLED = "enabled";
    static final String MODE = "mode";
    static final int MODE_OFF = 0;
    static final int MODE_CONTACTS = 1;
    static final int MODE_ALL = 2;

    /**
     * Returns false before API 29, where the call screening role does not exist.
     */
    static boolean isAvailable(Context context) {
        if (Build.VERSION.SDK_INT < 29) return false;
        RoleManager manager = context.getSystemService(RoleManager.class);
        return manager != null && manager.isRoleAvailable(RoleManager.ROLE_CALL_SCREENING);
    }

    /**
     * Both conditions are required for every mode, so even MODE_ALL is reported as off without
     * contacts permission.
     */
    static boolean hasRequiredAccess(Context context) {
        if (Build.VERSION.SDK_INT < 29 || !isAvailable(context)
                || context.checkSelfPermission(Manifest.permission.READ_CONTACTS)
                        != PackageManager.PERMISSION_GRANTED) return false;
        RoleManager manager = context.getSystemService(RoleManager.class);
        return manager != null && manager.isRoleHeld(RoleManager.ROLE_CALL_SCREENING);
    }

    static int getMode(Context context) {
        if (!hasRequiredAccess(context)) return MODE_OFF;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, MODE_PRIVATE);
        // If only enabled=true is stored, the mode is MODE_ALL. If neither key is stored, it is
        // MODE_OFF.
        int mode = prefs.contains(MODE) ? prefs.getInt(MODE, MODE_OFF)
                : prefs.getBoolean(ENABLED, false) ? MODE_ALL : MODE_OFF;
        // A stored value other than 1 or 2, for example 7, is treated as off.
        return mode == MODE_CONTACTS || mode == MODE_ALL ? mode : MODE_OFF;
    }

    static void setMode(Context context, int mode) {
        // Out-of-range values are saved as off. Removing ENABLED means only MODE decides after the
        // first save.
        if (mode != MODE_CONTACTS && mode != MODE_ALL) mode = MODE_OFF;
        context.getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putInt(MODE, mode).remove(ENABLED).apply();
    }

    @Override public void onScreenCall(Call.Details details) {
        // Only incoming calls are screened.
        if (Build.VERSION.SDK_INT >= 29
                && details.getCallDirection() != Call.Details.DIRECTION_INCOMING) return;
        // Before API 29 the direction check is skipped, so every screened call reaches this point.
        int mode = getMode(this);
        // In MODE_CONTACTS a call is blocked only when its number does not match a contact.
        boolean block = mode == MODE_ALL
                || mode == MODE_CONTACTS && !isContact(details.getHandle());
        // Disallow and reject always share the same value. When block is false, the call proceeds
        // normally.
        respondToCall(details,
                new CallResponse.Builder()
                        .setDisallowCall(block).setRejectCall(block).build());
    }

    private boolean isContact(Uri handle) {
        // Non-tel handles count as unknown, so in MODE_CONTACTS they are blocked.
        if (handle == null || !"tel".equals(handle.getScheme())) return false;
        String number = handle.getSchemeSpecificPart();
        if (number == null || number.isEmpty()) return false;
        // The number is URI-encoded and passed to the contacts provider's phone lookup, which does
        // the matching.
        Uri lookup = Uri.withAppendedPath(
                ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
        try (Cursor cursor = getContentResolver().query(lookup, new String[] {
                ContactsContract.PhoneLookup._ID
        }, null, null, null)) {
            // Any returned row means the caller is a contact. A null or empty cursor means it is
            // not.
            return cursor != null && cursor.moveToFirst();
        } catch (RuntimeException e) {
            return false;
        }
    }
}

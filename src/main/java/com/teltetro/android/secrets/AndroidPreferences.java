/*
 * Static helpers for the password hint and the show-password flag, kept in a private
 * SharedPreferences file under SHARED_PREFERENCES_NAME. Each call opens that file through the
 * given Context. Setters write with apply, which updates memory at once and saves to disk in the
 * background. Getters fall back to an empty hint and a hidden password when nothing is stored yet.
 * These values need no login, unlike the service's sensitive preferences.
 */
package com.teltetro.android.secrets;

import android.content.Context;
import android.content.SharedPreferences;

class AndroidPreferences {
    static final String PASSWORD_HINT = "password_hint";
    static final String IS_SHOW_PASSWORD = "is_show_password"; //Whether to show password in login
    static final String AUTO_LOGOUT_SEC = "auto_logout_sec";
    static final String SHARED_PREFERENCES_NAME = "com.example.android.secrets.preferences";
    static void setPasswordHint(Context ctx, String hint){
        SharedPreferences preferences = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PASSWORD_HINT, hint);
        editor.apply();
    }

    static String getPasswordHint(Context ctx){
        SharedPreferences preferences = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getString(PASSWORD_HINT, "");
    }

    static void setIsShowPassword(Context ctx, boolean val){
        SharedPreferences preferences = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(IS_SHOW_PASSWORD, val);
        editor.apply();
    }

    static boolean getIsShowPassword(Context ctx){
        SharedPreferences preferences = ctx.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return preferences.getBoolean(IS_SHOW_PASSWORD, false);
    }


}

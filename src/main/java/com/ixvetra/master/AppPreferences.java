/*
 * Stores and reads one string flag in a private SharedPreferences file; getFirstRunStatus returns
 * "FIRST" until setFirstRunStatus has saved another value.
 */
package com.ixvetra.master;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPreferences {
    String firstTimeRunIdentifier="KEY_SET_APP_RUN_FIRST_TIME";
    Context context;
    SharedPreferences preferences;
    SharedPreferences.Editor editor;

    public AppPreferences(Context context) {
        this.context = context;
        preferences=this.context.getSharedPreferences("YTMp3",Context.MODE_PRIVATE);
        editor=preferences.edit();

    }
    public void setFirstRunStatus(String status)
    {
        // On commit, removals in an editor are applied before puts, so the new value is the one
        // kept; commit writes synchronously, and its result is not used.
        editor.remove(firstTimeRunIdentifier);
        editor.putString(firstTimeRunIdentifier,status);
        editor.commit();
    }

    public String getFirstRunStatus()
    {
        return preferences.getString(firstTimeRunIdentifier,"FIRST");
    }

}

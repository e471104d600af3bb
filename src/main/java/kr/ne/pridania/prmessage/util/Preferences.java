/*
 * Typed getters and setters over the app's default SharedPreferences, one key per setting: the
 * terms-agreement flag, the owner authority linking the app to a partner, a send count and a send
 * message. Getters return fixed defaults for keys never written: false, null, 0 and "OK". Setters
 * use apply, so a read soon after a set in the same process already sees the new value.
 */
package kr.ne.pridania.prmessage.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class Preferences {

    public static boolean isTermAgreed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pr_term_agree", false);
    }

    public static String getOwnerAuthority(Context context)
    {
        // A null here makes AppHelper.sendCallStatus return without broadcasting.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("owner_authority", null);
    }

    public static int getSendCount(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getInt("pr_send_cnt", 0);
    }

    public static String getSendMessage(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context).getString("pr_send_msg", "OK");
    }

    public static void setTermAgreed(Context context, boolean agreed) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("pr_term_agree", agreed).apply();
    }

    public static void setOwnerAuthority(Context context, String ownerAuthority) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("owner_authority", ownerAuthority).apply();
    }

    public static void setSendCount(Context context, int cnt) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("pr_send_cnt", cnt).apply();
    }

    public static void setSendMessage(Context context, String sendMsg) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("pr_send_msg", sendMsg).apply();
    }
}

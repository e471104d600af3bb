/*
 * Resolves the stored owner authority to the matching AppHelper.AppAuthority constant.
 * getServerHost returns that constant's code and getServerAddress its URL. Both return null when
 * the preference is null, empty or matches no constant.
 */
package kr.ne.pridania.prmessage.network;

import android.content.Context;
import android.util.Log;

import kr.ne.pridania.prmessage.util.AppHelper;
import kr.ne.pridania.prmessage.util.Preferences;

public class ServerHostResolver {
    private static final String tag = ServerHostResolver.class.getSimpleName();

    public static String getServerHost(Context context) {
        String authority = Preferences.getOwnerAuthority(context);
        if(authority == null || authority.isEmpty()) {
            Log.e(tag, "getServerHostAddressByAuthority getOwnerAuthorityPreference is null");
            return null;
        }

        // Linear search over the constants with an exact, case-sensitive match; the first match
        // wins.
        for (AppHelper.AppAuthority appAuthority : AppHelper.AppAuthority.values()) {
            if(authority.equals(appAuthority.getAuthority())) {
                return appAuthority.getCode();
            }
        }

        return null;
    }

    public static String getServerAddress(Context context) {
        String authority = Preferences.getOwnerAuthority(context);
        if(authority == null || authority.isEmpty()) {
            Log.e(tag, "getServerHostAddressByAuthority getOwnerAuthorityPreference is null");
            return null;
        }

        // Same lookup as getServerHost. RequestUrlBuilder uses this URL as the base that ports and
        // paths are added to.
        for (AppHelper.AppAuthority appAuthority : AppHelper.AppAuthority.values()) {
            if (authority.equals(appAuthority.getAuthority())) {
                return appAuthority.getUrl();
            }
        }
        return null;
    }
}

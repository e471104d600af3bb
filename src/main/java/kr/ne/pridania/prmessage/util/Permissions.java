package kr.ne.pridania.prmessage.util;

import android.Manifest;
import android.content.Context;

import java.util.ArrayList;

public class Permissions {

    /**
     * The permissions the app asks for at runtime. The context argument is not used. The list is
     * built fresh on every call.
     */
    public static String[] getRequiredPermissions(Context context) {

        ArrayList<String> Permissions = new ArrayList<String>();
        Permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Permissions.add(Manifest.permission.READ_CONTACTS);
        Permissions.add(Manifest.permission.SEND_SMS);
        Permissions.add(Manifest.permission.READ_SMS);
        Permissions.add(Manifest.permission.READ_CALL_LOG);
        Permissions.add(Manifest.permission.READ_PHONE_STATE);
        Permissions.add(Manifest.permission.PROCESS_OUTGOING_CALLS);

        return Permissions.toArray(new String[Permissions.size()]);
    }

}

/*
 * Returns a new array each call holding seven permissions in a fixed order. They cover storage
 * writes, contacts, sending and reading SMS, call log, phone state and outgoing calls. The array
 * fits a varargs request such as AppHelper.requestPermissions.
 */
package kr.ne.pridania.prmessage.util;

import android.Manifest;
import android.content.Context;

import java.util.ArrayList;

public class Permissions {

    public static String[] getRequiredPermissions(Context context) {

        ArrayList<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_CONTACTS);
        permissions.add(Manifest.permission.SEND_SMS);
        permissions.add(Manifest.permission.READ_SMS);
        permissions.add(Manifest.permission.READ_CALL_LOG);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.PROCESS_OUTGOING_CALLS);

        return permissions.toArray(new String[permissions.size()]);
    }

}

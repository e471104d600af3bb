/*
 * Static helpers used across the app: opening a file in another app, cleaning and formatting phone
 * numbers, formatting timestamps, copying a content URI into the app's external files area,
 * zipping files, and talking to partner apps. Partner apps are listed in the AppAuthority table,
 * which maps a content-provider authority to a display name and a package name. findOwnerAuthority
 * and findAppPackageName search that table, getUserInfo queries the partner's provider, and
 * sendCallStatus uses the authority saved in Preferences to reach the partner package. Many
 * methods catch their own exceptions, log them and return a fallback such as null, false, 0 or an
 * empty string.
 */
package kr.ne.pridania.prmessage.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.telephony.PhoneNumberUtils;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kr.ne.pridania.prmessage.R;

public class AppHelper {
	private static final String TAG = AppHelper.class.getSimpleName();

	/**
	 * Builds an ACTION_VIEW intent whose MIME type comes from the path's extension, for example
	 * "report.pdf" gives "pdf" and then "application/pdf". From API 24 the file is shared through
	 * the FileProvider authority read from resources, with a read grant, because plain file URIs
	 * may not be passed to other apps there. Any failure, including no app able to open the type,
	 * is logged and shown as a toast.
	 */
	public static void viewFile(Context context, String path) {

        try {
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            String extension = AppHelper.getFileExtension(path);
            String mimeType = myMime.getMimeTypeFromExtension(extension);
            Log.d(TAG, "actionFileView mimeType = " + mimeType);

            Uri selectedUri = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {

                selectedUri = FileProvider.getUriForFile(context, context.getString(R.string.authorities_file_provider),
                        new File(path));

                newIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            } else { // URI 생성
                selectedUri = Uri.fromFile(new File(path));

                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            newIntent.setDataAndType(selectedUri, mimeType);
            context.startActivity(newIntent);

        } catch (Exception e) {
            Log.e(TAG, "error actionFileView " + e.getMessage());
            Toast.makeText(context, R.string.no_app_to_exec, Toast.LENGTH_LONG).show();
        }
    }
	
	/**
	 * Filters the input to digits, '*' and '#', returns that filtered text when it is four
	 * characters or fewer, and otherwise asks PhoneNumberUtils to format it. A null or empty input
	 * is returned as given. A null or empty formatter result falls back to the original,
	 * unfiltered input, and an exception leaves the result empty.
	 */
	public static String formatPhoneNumber(String number){
		String retStr = "";

		try {
			if (number != null && !number.isEmpty()) {
				String filterStr = filterPhoneNumber(number);

				// Short codes keep their filtered form, so "12-34" comes back as "1234" without
				// the dash.
				if (filterStr.length() <= 4)
					return filterStr;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					// The display-category locale exists only from API 24; older releases use the
					// general default locale. Its country code, such as "KR" for ko_KR, selects
					// the formatting rules.
					retStr = PhoneNumberUtils.formatNumber(filterStr, (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault()).getCountry());
				} else { // 21이전
					retStr = PhoneNumberUtils.formatNumber(filterStr);
				}

				if (retStr == null || retStr.isEmpty()) {
					retStr = number;
					Log.d(TAG, "changePhoneNumberFormat formatNum null so orgin return = " + retStr);
				}
			} else {
				retStr = number;
				Log.d(TAG, "changePhoneNumberFormat number is empty");
			}
		}catch (Exception e){
			Log.e(TAG, "changePhoneNumberFormat " + e.getMessage());
		}

		return retStr;
	}
	
	/**
	 * Keeps only ASCII digits, '*' and '#', in their original order, so "+82 (10) 1234-5678"
	 * becomes "821012345678". A null input throws inside the try, and the method then returns an
	 * empty string.
	 */
	public static String filterPhoneNumber(String phoneNumber) {

		String removedString = "";

		try {
			for (int i = 0; i < phoneNumber.length(); i++) {
				if (phoneNumber.charAt(i) >= '0' && phoneNumber.charAt(i) <= '9') {
					removedString += String.valueOf(phoneNumber.charAt(i));
				}else if(phoneNumber.charAt(i) == '*'){
					removedString += "*";
                }else if(phoneNumber.charAt(i) == '#'){
                    removedString += "#";
                }
			}

			removedString = removedString.trim();
		} catch (Exception e) {
			Log.e(TAG, "Error removeExtraStringInPhoneNumber " + e.getMessage());
		}

		return removedString;
	}

	/**
	 * Returns the text after the last dot of the last path segment, after cutting off a '#'
	 * fragment and then a '?' query. Example: "/files/a.b/photo.JPG?x=1#top" becomes
	 * "/files/a.b/photo.JPG?x=1", then "/files/a.b/photo.JPG", then "photo.JPG", and finally
	 * "JPG", with case kept. Null or empty input, a trailing '/', or a name with no dot gives "".
	 */
	public static String getFileExtension(String path) {
        String retStr = "";
        if (!TextUtils.isEmpty(path)) {
            int fragmentPos = path.lastIndexOf('#');
            // Only positions above zero are cut, so a '#' or '?' at index 0 stays part of the
            // name.
            if (fragmentPos > 0)
                path = path.substring(0, fragmentPos);

            int queryPos = path.lastIndexOf('?');
            if (queryPos > 0)
                path = path.substring(0, queryPos);

            int slashPos = path.lastIndexOf('/');
            if (slashPos >= 0) {
                path = path.substring(slashPos + 1);
            }
            if (path.isEmpty())
                return retStr;

            int dotPos = path.lastIndexOf('.');
            if (dotPos >= 0) {
                path = path.substring(dotPos + 1);
                retStr = path;
            }

        }
        return retStr;
    }

    public static String formatDateTime(long dateTime) {
        return formatDate(dateTime, 0);
    }

    /**
     * Chooses a SimpleDateFormat pattern by type, 0 to 7, and formats the epoch-millisecond value
     * in the device's default time zone. Types 1 and 2 depend on the display language: Korean gets
     * year-first patterns and other languages day-first ones. Only type 0 passes the display
     * locale to the formatter. The other types use the default format locale for weekday and AM/PM
     * names.
     */
    public static String formatDate(long dateTime, int type) {

        Locale locale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Locale.getDefault(Locale.Category.DISPLAY) : Locale.getDefault();
        boolean isKorean = locale.getLanguage().equalsIgnoreCase("ko");

        SimpleDateFormat dateFormat = null;
        if (type == 0) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", locale);
        }else if(type == 1) {
            if (isKorean) {
                dateFormat = new SimpleDateFormat("yyyy년 M월 d일 E");
            } else {
                dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy");
            }
        }else if(type == 2) {
            if (isKorean) {
                dateFormat = new SimpleDateFormat("yyyy/MM/dd");
            } else {
                dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            }
        }else if(type == 3){
            dateFormat = new SimpleDateFormat("a h:mm");
        }else if(type == 4){
            // This is a compact stamp with no separators. The single S prints milliseconds without
            // padding, so the result is 15 to 17 characters long.
            dateFormat = new SimpleDateFormat("yyyyMMddHHmmssS");
        }else if(type == 5){
            dateFormat = new SimpleDateFormat("h:mm:ss");
        }else if(type == 6){
            dateFormat = new SimpleDateFormat("yyyy/MM/dd h:mm a");
        }else if(type == 7){
            dateFormat = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        }

        dateFormat.setTimeZone(TimeZone.getDefault());

        String retDate = dateFormat.format(new Date(dateTime));

        // The Korean type-1 pattern ends in the short weekday (E), and this suffix completes the
        // day name.
        if (type == 1 && isKorean) {
            retDate += "요일";
        }
        return retDate;
    }

    /**
     * Copies the content behind a URI into destDir under the app's external files root, keeping
     * the provider's display name as the file name. It returns the new file, or null on any
     * failure. The name is reduced to its last path component and rejected when it is empty, "."
     * or "..". An existing file with the same name is deleted first, so a repeated copy replaces
     * the earlier one.
     */
    public static File copyFileToExternalDir(Context context, Uri sourceUri, String destDir) {

        File retFile = null;

        InputStream in;
        try {
            final ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(sourceUri, "r", null);
            final FileDescriptor fd = pfd.getFileDescriptor();
            in = new FileInputStream(fd);
            String fileName = getFileNameFromUri(context, sourceUri);
            pfd.close();
            if (fileName != null) {
                fileName = new File(fileName).getName();
            }
            // getFileNameFromUri returns "" when its query fails, so the isEmpty test covers that
            // case as well as null.
            if (fileName != null && !fileName.isEmpty() && !fileName.equals(".") && !fileName.equals("..")) {
                File exterDir = getAppRootDir(context);

                File rootDir = new File(exterDir, destDir);
                if (rootDir.isDirectory() == false) {
                    rootDir.mkdirs();
                }
                retFile = new File(rootDir, fileName);
                // The root is compared with a separator appended, so a sibling such as "recv-x"
                // next to "recv" cannot pass as a prefix. A name that resolves outside destDir is
                // refused with an IOException.
                if (!retFile.getCanonicalPath().startsWith(rootDir.getCanonicalPath() + File.separator)) {
                    throw new IOException("invalid file name " + fileName);
                }

                if (retFile.exists()) {
                    retFile.delete();
                }

                // The source is opened again here. The first stream opened above is never read;
                // its descriptor is closed once the name is known.
                ParcelFileDescriptor pfd1 = context.getContentResolver().openFileDescriptor(sourceUri, "r", null);
                final FileDescriptor fd1 = pfd1.getFileDescriptor();

                in = new FileInputStream(fd1);
                OutputStream out = new FileOutputStream(retFile);

                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
                pfd1.close();
            } else {
                Log.d(TAG, "copyFileToExternalDirFromUri getFileNameByFileUri is null");
            }
        } catch (Exception e) {
            // Any exception, including the name check above, makes the method return null, even if
            // retFile had already been assigned.
            retFile = null;
            Log.d(TAG, "ERROR copyFileToExternalDirFromUri " + e.getMessage());
            Log.d(TAG, "fail copyFileToExternalDirFromUri");
        }

        return retFile;
    }

    /**
     * Epoch milliseconds carry no time zone, so setting the calendar to UTC leaves the value
     * unchanged: it equals the current System.currentTimeMillis().
     */
    public static long getUtcTimeMillis(){
        Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        calendar.setTime(date);

        return calendar.getTimeInMillis();
    }

    /**
     * Fixed table of the partner apps. Each constant holds the partner's content-provider
     * authority, a server URL, a user-facing name, a short code and the Android package name. The
     * lookups below match the authority string exactly.
     */
    public enum AppAuthority{
        AUTHORITY_GOODTELECOM("kr.ne.pridania.goodtelecom.PRMessageProvider", "https://rtc.partner.example","파트너앱", "GOODTELECOM", "kr.ne.pridania.goodtelecom"),
        AUTHORITY_GOODTELECOM_BIZ("kr.ne.pridania.goodtelecom_biz.PRMessageProvider", "https://erp.partner.example","파트너앱 플러스", "GOODTELECOM_BIZ", "kr.ne.pridania.goodtelecom_biz");

        private String authority;
        private String url;
        private String displayName;
        private String code;
        private String packageName;

        AppAuthority(String authority, String url, String displayName, String code, String packageName){
            this.authority = authority;
            this.url = url;
            this.displayName = displayName;
            this.code = code;
            this.packageName = packageName;
        }

        public String getDisplayName(){
            return displayName;
        }
        public String getPackageName() { return packageName; }

        public String getAuthority() {
            return authority;
        }

        public String getCode(){
            return code;
        }

        public String getUrl() { return url; }
    }

    /**
     * Returns the display name of the entry whose authority equals the argument, or null when none
     * matches. A null argument throws in each iteration; each throw is logged and the result stays
     * null.
     */
    public static String findOwnerAuthority(String authority){
        String displayName = null;

        for(AppAuthority a : AppAuthority.values()){
            try{
                if(authority.equals(a.getAuthority())){
                    displayName = a.getDisplayName();
                    break;
                }
            }catch (Exception e){
                Log.e(TAG, "findOwnerAuthority err : " + e.getMessage());
            }
        }
        return displayName;
    }

    /**
     * Uses the same exact-match search but returns the package name. sendCallStatus sends nothing
     * when this returns null.
     */
    public static String findAppPackageName(String authority){
        String appName = null;

        for(AppAuthority a : AppAuthority.values()){
            try{
                if(authority.equals(a.getAuthority())){
                    appName = a.getPackageName();
                    break;
                }
            }catch (Exception e){
                Log.e(TAG, "findAppPackageNameByAuthority err : " + e.getMessage());
            }
        }
        return appName;
    }

    /**
     * Points at a "logs" subfolder of the first directory from getExternalFilesDirs("external"),
     * without creating it. It returns null when that entry is unavailable, because the exception
     * is swallowed.
     */
    public static File getLogsDir(Context context){
        File logDir = null;
        try {
            File[] dirs = context.getExternalFilesDirs("external");
            logDir = new File(dirs[0].getAbsolutePath() + "/logs/");
        }catch (Exception e){

        }
        return logDir;
    }

    public static File getAppRootDir(Context context){
        File appRootDir = null;
        try {
            File[] dirs = context.getExternalFilesDirs("external");
            appRootDir = new File(dirs[0].getAbsolutePath());
        }catch (Exception e){
            Log.e(TAG, "error getAppRootPath " + e.getMessage());
        }
        return appRootDir;
    }

    /**
     * Reads OpenableColumns.DISPLAY_NAME from the first row the provider returns. It returns ""
     * when the query fails, gives no cursor, has no rows or lacks the column, and returns null
     * when the stored name is null.
     */
    public static String getFileNameFromUri(Context context, Uri uri){
        String orgFileName = "";
        try {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);

            if (cursor != null) {
                try {
                    int nameindex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    cursor.moveToFirst();
                    orgFileName = cursor.getString(nameindex);
                } finally {
                    cursor.close();
                }
            }
        }catch (Exception e){
            Log.e(TAG, "getFileNameByFileUri err " + e.getMessage());
        }

        return orgFileName;
    }

    /**
     * Queries the "userInfo" path of the given partner provider and maps the first row into a
     * UserInfo. It returns null for a null or empty authority, a null cursor or an empty result.
     * Exceptions from the query are not caught here; hasUserInfo catches them and returns false.
     */
    public static UserInfo getUserInfo(Context context, String ownerAuthority){
        UserInfo userInfo = null;

        if(ownerAuthority != null && !ownerAuthority.isEmpty()){
            // The row from the partner provider is read by column position: 0 is the Y/N flag,
            // then company, name, phone, cellphone, user id and password.
            String prProviderUri = String.format("content://%s/userInfo", ownerAuthority);
            Cursor cursor = context.getContentResolver().query(Uri.parse(prProviderUri), null, null, null, null);
            if (cursor != null) {

                if (cursor.moveToFirst()) {
                    userInfo = new UserInfo();

                    // Only a case-insensitive "Y" sets the flag; "N", null or any other value
                    // leaves it false.
                    userInfo.isP = "Y".equalsIgnoreCase(cursor.getString(0))?true:false;
                    userInfo.companyName= cursor.getString(1);
                    userInfo.name = cursor.getString(2);
                    userInfo.phoneNumber = cursor.getString(3);
                    userInfo.cellphoneNumber = cursor.getString(4);
                    userInfo.userId = cursor.getString(5);
                    userInfo.password = cursor.getString(6);

                    Log.d(TAG, userInfo.toString());
                }
                cursor.close();
            }
        }else{
            Log.e(TAG, "getUserInfo ownerAuthority is null");
        }


        return userInfo;
    }

    public static int getVersionCode(Context context) {
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Log.d(TAG, "getVersionCode = " + pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to read App version");
        }
        // Returns 0 when this package's info cannot be read.
        return (pi != null) ? pi.versionCode : 0;
    }

    public static String getVersionName(Context context){
        PackageInfo pi = null;
        try {
            PackageManager pm = context.getPackageManager();
            pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Log.d(TAG, "getVersionName = " + pi.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Failed to read App version");
        }

        // Falls back to "1" when the package info or its versionName is missing.
        return (pi != null && pi.versionName != null) ? pi.versionName : "1";
    }

    public static boolean hasUserInfo(Context context, String ownerAuthority){
        boolean retVal = false;

        try{
            if(getUserInfo(context, ownerAuthority) != null)
                retVal = true;
        }catch (Exception e){
            e.printStackTrace();
        }

        return retVal;
    }

    /**
     * Returns true only when the device is not roaming and the first three digits of the network
     * operator code parse to 450. For example, "45005" gives 450 and true, while "31026" gives 310
     * and false. Roaming, an empty operator, a code shorter than three characters, a non-numeric
     * prefix or any other exception gives false.
     */
    public static boolean isKoreaNetwork(Context context) {
        boolean retVal = false;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager.isNetworkRoaming()) {
                retVal = false;
                Log.d(TAG, "checkSendStatus now isNetworkRoaming");
            } else {
                String networkOperator = telephonyManager.getNetworkOperator();
                if (networkOperator != null && !networkOperator.isEmpty()) {
                    // 앞 3자리는 MCC, 450은 한국
                    int mcc = Integer.parseInt(networkOperator.substring(0, 3));
                    Log.d(TAG, "networkOperator mcc is " + mcc);

                    if (mcc != 450) {
                        Log.d(TAG, "networkOperator is not korea mcc");
                        retVal = false;
                    } else {
                        retVal = true;
                    }
                } else {
                    retVal = false;

                    Log.d(TAG, "networkOperator is null");
                }

            }


        } catch (Exception e) {
            Log.e(TAG, "Error isKoreaNetwork " + e.getMessage());
        }

        return retVal;
    }

    /**
     * Wraps TedPermission: it sets the listener, rationale text and permissions on a builder for
     * the activity, then starts the check. Results arrive later through perListener.
     */
    public static void requestPermissions(Activity activity, com.gun0912.tedpermission.PermissionListener perListener, String rationaleMsg, String... perArgs){
        com.gun0912.tedpermission.PermissionBuilder permission = com.gun0912.tedpermission.TedPermission.with(activity);
        permission.setPermissionListener(perListener);
        permission.setRationaleMessage(rationaleMsg);
        permission.setPermissions(perArgs);
        ((com.gun0912.tedpermission.TedPermission.Builder) permission).check();
    }

    /**
     * Sends a call status and number to the partner app that owns the saved authority, as an
     * explicit broadcast to a fixed receiver class in that package. Nothing is sent when no
     * authority is saved or when it matches no AppAuthority entry. The intent carries the extras
     * req_type="callStatus", callStatus and number.
     */
    public static void sendCallStatus(Context context, String status, String number) {
        String authority = Preferences.getOwnerAuthority(context);

        if (authority == null) {
            Log.d(TAG, "sendCallStatusToSkyrtcApp ownerAuthority is null");
            return;
        }

        String pakage = findAppPackageName(authority);
        if (pakage == null) {
            Log.d(TAG, "sendCallStatusToSkyrtcApp pakage is null");
            return;
        }
		
        Intent intent = new Intent();
        intent.putExtra("req_type", "callStatus");
        intent.putExtra("callStatus", status);
        intent.putExtra("number", number);

        ComponentName cn = new ComponentName(pakage, "kr.ne.pridania.BR.ExternRequestProcessReceiver");
        intent.setComponent(cn);

        context.sendBroadcast(intent);
    }

    /**
     * Writes each source file, in array order, as one entry of a new zip at targetZipPath. Each
     * entry is named by the text after the last '/', so "/data/logs/app_1.txt" is stored as
     * "app_1.txt", and a path with no '/' is used whole. Two sources with the same file name give
     * a duplicate entry, which ZipOutputStream rejects. Any exception is logged and rethrown.
     */
    public static void zipFiles(String[] sourceFiles, String targetZipPath) throws IOException {
        try  {
            BufferedInputStream origin = null;
            FileOutputStream dest = new FileOutputStream(targetZipPath);
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
                    dest));
            byte data[] = new byte[2048];

            for (int i = 0; i < sourceFiles.length; i++) {
                Log.v(TAG, "Adding: " + sourceFiles[i]);
                FileInputStream fi = new FileInputStream(sourceFiles[i]);
                origin = new BufferedInputStream(fi, 2048);

                ZipEntry entry = new ZipEntry(sourceFiles[i].substring(sourceFiles[i].lastIndexOf("/") + 1));
                out.putNextEntry(entry);
                int count;

                while ((count = origin.read(data, 0, 2048)) != -1) {
                    out.write(data, 0, count);
                }
                origin.close();
            }

            // Closing writes the zip's central directory and closes the wrapped file stream; the
            // archive is incomplete until this runs.
            out.close();

            Log.d(TAG, "zip finished..");

        } catch (Exception e){
            Log.e(TAG, "Error zip " + e.getMessage());
            throw e;
        }
    }
}

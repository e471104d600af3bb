package com.gun0912.tedpermission;

import android.content.Context;

/**
 * Stand-in for TedPermission's entry class, whose artifact the registry does not serve (the
 * served io.github.ParkSangGwon:tedpermission holds PermissionBuilder, PermissionListener,
 * TedPermissionActivity and TedPermissionProvider). Only what the app calls: with(Context) and
 * Builder.check(), which hands on to the library's own PermissionBuilder.checkPermissions().
 */
public class TedPermission {

    /**
     * This stub drops the context; the library's Builder keeps it.
     */
    public static Builder with(Context context) {
        return new Builder();
    }

    public static class Builder extends PermissionBuilder<Builder> {

        public void check() {
            checkPermissions();
        }
    }
}

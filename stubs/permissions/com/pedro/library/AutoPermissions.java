// Stand-in for the AutoPermissions library, which no registry here serves: asks for the permissions that the
// manifest declares and the app does not hold, and sorts the answer into granted and refused.
package com.pedro.library;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class AutoPermissions {
    public static final Companion Companion = new Companion();

    public static final class Companion {
        public void loadAllPermissions(Activity activity, int requestCode) {
            String[] declared;
            try {
                declared = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
            } catch (PackageManager.NameNotFoundException e) {
                return;
            }
            if (declared == null) return;
            List<String> missing = held(activity, declared, false);
            if (!missing.isEmpty()) {
                ActivityCompat.requestPermissions(activity, missing.toArray(new String[0]), requestCode);
            }
        }

        public void parsePermissions(Activity activity, int requestCode, String[] permissions,
                                     AutoPermissionsListener listener) {
            List<String> granted = held(activity, permissions, true);
            List<String> denied = held(activity, permissions, false);
            if (!granted.isEmpty()) listener.onGranted(requestCode, granted.toArray(new String[0]));
            if (!denied.isEmpty()) listener.onDenied(requestCode, denied.toArray(new String[0]));
        }

        private static List<String> held(Activity activity, String[] permissions, boolean granted) {
            List<String> list = new ArrayList<>();
            for (String p : permissions) {
                if ((ContextCompat.checkSelfPermission(activity, p) == PackageManager.PERMISSION_GRANTED) == granted) {
                    list.add(p);
                }
            }
            return list;
        }
    }
}

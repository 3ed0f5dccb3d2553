// Stand-in for the AutoPermissions library, which no registry here serves: told which asked permissions were
// granted and which were refused.
package com.pedro.library;

public interface AutoPermissionsListener {
    void onGranted(int requestCode, String[] permissions);

    void onDenied(int requestCode, String[] permissions);
}

/*
 * A listener for the b interface: its a() passes the package name to a.a, then logs an
 * "app_launch" event with the package name as its only parameter.
 */
package com.mivorio.dev27966.app211336;

import com.flurry.android.a;
import com.flurry.android.b;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs the app launch event along with the package name.
 */
final class AppLaunchListener implements b {
    @Override
    public void a() {
        a.a("package_name", "com.mivorio.dev27966.app211336");

        final Map<String, String> appLaunchParams = new HashMap<String, String>();
        appLaunchParams.put("package_name", "com.mivorio.dev27966.app211336");
        a.a("app_launch", appLaunchParams);
    }
}

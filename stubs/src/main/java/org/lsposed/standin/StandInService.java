/*
 * Stand-in for the service LSPosed hands to the module app: its preferences are the store the
 * hooked processes read through Framework.getRemotePreferences.
 */
package org.lsposed.standin;

import android.content.SharedPreferences;

import io.github.libxposed.service.XposedService;

public final class StandInService extends XposedService {
    @Override
    public SharedPreferences getRemotePreferences(String group) {
        return RemotePreferences.of(group);
    }
}

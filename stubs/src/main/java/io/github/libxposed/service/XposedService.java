/*
 * Stand-in for the libxposed service's XposedService: what the framework hands to the module app.
 * Only getRemotePreferences is called; its preferences are the same store the hooked processes
 * read (see io.github.libxposed.standin.RemotePreferences).
 */
package io.github.libxposed.service;

import android.content.SharedPreferences;

public abstract class XposedService {
    public abstract SharedPreferences getRemotePreferences(String group);
}

// Stands in for Capacitor's Android bridge (the host that loads a plug-in), which can't be had here.
package com.getcapacitor;

import android.content.Context;
import android.content.pm.PackageManager;

import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;

import java.lang.reflect.Method;

/** The base of a plug-in: the host hands it the app's context, and it answers permission checks. */
public class Plugin {
    private Context context;

    /** Called by the host when it loads the plug-in. */
    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    /** GRANTED when the context holds every permission that @CapacitorPlugin lists under the alias. */
    public PermissionState getPermissionState(String alias) {
        for (Permission permission : getClass().getAnnotation(CapacitorPlugin.class).permissions()) {
            if (permission.alias().equals(alias)) {
                for (String name : permission.strings()) {
                    if (context.checkSelfPermission(name) != PackageManager.PERMISSION_GRANTED) {
                        return PermissionState.DENIED;
                    }
                }
            }
        }
        return PermissionState.GRANTED;
    }

    /**
     * No dialog can show here: the user's answer is whatever the context already holds, and the
     * plug-in's @PermissionCallback method of that name is called with the call at once.
     */
    protected void requestPermissionForAlias(String alias, PluginCall call, String callbackName) {
        try {
            Method callback = getClass().getDeclaredMethod(callbackName, PluginCall.class);
            callback.setAccessible(true);
            callback.invoke(this, call);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

// Stands in for Capacitor's Android bridge (the host that loads a plug-in), which can't be had here.
package com.getcapacitor;

public enum PermissionState {
    GRANTED,
    DENIED
}

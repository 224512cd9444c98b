/*
 * Stand-in for the Facebook SDK's login behaviour setting.
 */
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK, NATIVE_ONLY, WEB_ONLY
}

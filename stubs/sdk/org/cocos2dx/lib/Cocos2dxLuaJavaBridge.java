/*
 * Stand-in for cocos2d-x's bridge from Java to Lua functions. There is no Lua VM here: each call is
 * kept in order, so that a test or a start class can read what Lua would have received.
 */
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxLuaJavaBridge {
    /** Each call as "call id value" or "release id", oldest first. */
    public static final List<String> calls = new ArrayList<String>();

    public static synchronized int callLuaFunctionWithString(int luaFunctionId, String value) {
        calls.add("call " + luaFunctionId + " " + value);
        Cocos2dxLuaJavaBridge.class.notifyAll();
        return 0;
    }

    public static synchronized int releaseLuaFunction(int luaFunctionId) {
        calls.add("release " + luaFunctionId);
        Cocos2dxLuaJavaBridge.class.notifyAll();
        return 0;
    }

    /** Waits up to timeoutMs for a call to the function, and returns its value, or null. */
    public static synchronized String awaitCall(int luaFunctionId, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        String prefix = "call " + luaFunctionId + " ";
        while (true) {
            for (String c : calls) {
                if (c.startsWith(prefix)) {
                    return c.substring(prefix.length());
                }
            }
            long left = end - System.currentTimeMillis();
            if (left <= 0) {
                return null;
            }
            Cocos2dxLuaJavaBridge.class.wait(left);
        }
    }
}

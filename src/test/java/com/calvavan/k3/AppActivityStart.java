package com.calvavan.k3;

import host.StandInServer;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts AppActivity with the stand-in game API, makes two of Lua's calls and prints what Lua
 * received. Run with: mvn -q test -Dtest=AppActivityStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppActivityStart {
    @Test
    public void start() throws Exception {
        StandInServer.start();
        Robolectric.buildActivity(AppActivity.class).setup();
        ShadowLooper.idleMainLooper();
        AppActivity.getQuDao("", 1);
        AppActivity.clickToLoginYK("", 2);
        for (String call : Cocos2dxLuaJavaBridge.calls) {
            System.out.println("lua: " + call);
        }
    }
}

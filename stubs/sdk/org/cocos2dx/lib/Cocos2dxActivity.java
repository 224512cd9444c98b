/*
 * Stand-in for the cocos2d-x engine's activity. The engine itself (GL view, Lua VM) is not here:
 * this is a plain Activity that the game's activity extends.
 */
package org.cocos2dx.lib;

import android.app.Activity;

public class Cocos2dxActivity extends Activity {
}

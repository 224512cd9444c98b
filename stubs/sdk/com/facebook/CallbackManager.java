/*
 * Stand-in for the Facebook SDK's callback manager: it hands activity results to the callbacks
 * registered for their request codes.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * On the interface itself this method is the stub's own. In the SDK, registering belongs to
     * the internal CallbackManagerImpl.
     */
    void registerCallback(int requestCode, ResultHandler handler);

    interface ResultHandler {
        void onActivityResult(int resultCode, Intent data);
    }

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                private final HashMap<Integer, ResultHandler> mHandlers = new HashMap<Integer, ResultHandler>();

                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    ResultHandler handler = mHandlers.get(requestCode);
                    if (handler == null) {
                        return false;
                    }
                    handler.onActivityResult(resultCode, data);
                    return true;
                }

                public void registerCallback(int requestCode, ResultHandler handler) {
                    mHandlers.put(requestCode, handler);
                }
            };
        }
    }
}

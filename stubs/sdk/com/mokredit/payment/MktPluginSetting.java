/*
 * Stand-in for the MO9 payment plugin's settings: the order's gid from the MO9 pay server.
 */
package com.mokredit.payment;

import java.io.Serializable;

public class MktPluginSetting implements Serializable {
    private final String mGid;

    public MktPluginSetting(String gid) {
        mGid = gid;
    }
}

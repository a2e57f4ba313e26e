/*
 * Stand-in for the push service's SDK (com.umeng.message), which can't be had here.
 */
package com.umeng.message;

public interface IUmengRegisterCallback {
    void onRegistered(String registrationId);
}

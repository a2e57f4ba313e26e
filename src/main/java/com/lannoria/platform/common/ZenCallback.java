/*
 * Reports a platform call's state code, together with the response text or the error message.
 */
package com.lannoria.platform.common;

public interface ZenCallback {
    void onFinished(int stateCode, String desc);
}

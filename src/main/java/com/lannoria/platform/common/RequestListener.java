/*
 * Receives one network request's outcome on the main thread: either the body or the failure.
 */
package com.lannoria.platform.common;

import com.lannoria.platform.common.exception.ZenException;

public interface RequestListener {
    void onComplete(String response);

    void onError(ZenException e);
}

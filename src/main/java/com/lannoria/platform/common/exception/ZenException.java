/*
 * A checked exception that carries a request failure's text to RequestListener.onError.
 */
package com.lannoria.platform.common.exception;

public class ZenException extends Exception {
    public ZenException(String message) {
        super(message);
    }
}

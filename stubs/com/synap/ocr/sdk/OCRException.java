/*
 * STAND-IN for the OCR engine SDK: the engine server answered an error (the code is its HTTP
 * status) or a "fail" status.
 */
package com.synap.ocr.sdk;

public class OCRException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final int code;

    public OCRException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

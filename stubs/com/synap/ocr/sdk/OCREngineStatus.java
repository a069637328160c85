/*
 * STAND-IN for the OCR engine SDK: the engine server's status, as /status answers it.
 */
package com.synap.ocr.sdk;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@AllArgsConstructor
public class OCREngineStatus {

    private final String engine;
    private final String version;
    private final String expired;
    private final long running;
    private final long pending;
}

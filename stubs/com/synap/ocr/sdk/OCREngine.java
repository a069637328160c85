/*
 * STAND-IN for the OCR engine SDK, which no registry serves: a handle on the engine server at an
 * address, with the API key its calls carry. It holds no connection, so closing it does nothing.
 */
package com.synap.ocr.sdk;

import java.io.Closeable;
import java.io.IOException;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class OCREngine implements Closeable {

    private final String apiKey;
    private final String address;

    @Override
    public void close() throws IOException {
    }
}

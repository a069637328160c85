/*
 * STAND-IN for the OCR engine SDK: the result of reading one page, its file id and its text.
 */
package com.synap.ocr.sdk;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class OCRResult {

    private final String fid;
    private final String fullText;
}

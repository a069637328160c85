/*
 * STAND-IN for the OCR engine SDK: a region of a page. The stand-in server reads text, not
 * images, so x and width count characters of a line, y and height lines of the page text.
 */
package com.synap.ocr.sdk;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class ROIBox {

    private final int x;
    private final int y;
    private final int width;
    private final int height;
}

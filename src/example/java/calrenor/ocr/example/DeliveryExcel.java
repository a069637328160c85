/*
 * Supplies the DELIVERY code, the delivery.xls template and a single DeliveryType parser.
 * getExcelType offers that parser only for OCR text containing "DELIVERY NOTE", and null for any
 * other text.
 */
package calrenor.ocr.example;

import calrenor.ocr.OcrExcel;
import calrenor.ocr.OcrExcelType;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <pre> 상위 class : calrenor.ocr.example.DeliveryExcel.java </pre>
 * <pre> 설       명 : 납품서를 delivery.xls 템플릿으로 만드는 엑셀 양식</pre>
 */
public class DeliveryExcel implements OcrExcel {

    private static final Log log = LogFactory.getLog(DeliveryExcel.class);

    /**
     * Created once per DeliveryExcel, so a change made to its form through getExcelType stays for
     * every later call on the same object.
     */
    private final DeliveryType type = new DeliveryType();

    @Override
    public Log getLog() {
        return log;
    }

    @Override
    public String getCode() {
        return "DELIVERY";
    }

    @Override
    public String getTemplate() {
        return "delivery.xls";
    }

    @Override
    public OcrExcelType getExcelType(String content) {
        return content.contains("DELIVERY NOTE") ? type : null;
    }
}

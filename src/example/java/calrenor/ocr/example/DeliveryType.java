package calrenor.ocr.example;

import calrenor.ocr.OcrExcelForm;
import calrenor.ocr.OcrExcelType;

/**
 * <pre> 상위 class : calrenor.ocr.example.DeliveryType.java </pre>
 * <pre> 설       명 : 납품서(DELIVERY NOTE)의 품목 라인을 엑셀 행으로 읽는 형식</pre>
 */
public class DeliveryType implements OcrExcelType {

    private final OcrExcelForm form;

    public DeliveryType() {
        // "No." 로 시작하는 라인부터 한 품목
        form = OcrExcelForm.builder().code("ITEM").texts(new String[] {"No."}).match("ST").wordIdx(0).build();
        // Fields take the item block's lines in this order. Price is not required, so a three-line
        // block still counts as complete.
        form.addField("no", "String", true, "No.");
        form.addField("name", "String", true, "Name");
        form.addField("qty", "Number", true, "Qty");
        form.addField("price", "Number", false, "Price");
    }

    @Override
    public OcrExcelForm getForm(String line) {
        return form.matches(line) ? form : null;
    }

    @Override
    public boolean isStop(String line) {
        // This is a case-sensitive prefix test. Lines after a TOTAL line yield no rows, so a later
        // "No. 9" block is dropped.
        return line.startsWith("TOTAL");
    }

    @Override
    public String getTypeCode() {
        return "DELIVERY";
    }
}

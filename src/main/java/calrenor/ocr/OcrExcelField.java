package calrenor.ocr;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * <pre> 상위 class : calrenor.ocr.OcrExcelField.java </pre>
 * <pre> 설       명 : 엑셀 양식(OcrExcelForm)의 한 필드 정의</pre>
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcrExcelField {

    private String  field;      // 엑셀 데이터의 키
    private String  label;      // 필드명
    private String  type;       // 필드 형식
    private boolean required;   // 필수 여부
}

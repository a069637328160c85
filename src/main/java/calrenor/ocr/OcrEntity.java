package calrenor.ocr;

import java.util.Map;

/**
 * <pre> 상위 interface : calrenor.ocr.OcrEntity.java </pre>
 */
public interface OcrEntity {
    /**
     * <pre> 다운로드 형식을 지정 </pre>
     * @return String
     */
    String getDownType();

    /**
     * <pre> 다운로드 파일명 지정 </pre>
     * @return String
     */
    String getDownName();

    /**
     * <pre> 화일명을 지정 </pre>
     * @return String
     */
    String getFileName();

    /**
     * <pre> 저장된 화일 위치와 이름을 지정 </pre>
     * @return String
     */
    String getSaveName();

    /**
     * <pre> 페이징여부를 설정 </pre>
     * @return String
     */
    String getPagingYn();

    /**
     * <pre> 원문포함여부를 설정 </pre>
     * @return String
     */
    String getOriginalYn();

    /**
     * <pre> Image의 총 페이지 수를 지정 </pre>
     * @return int
     */
    int getAllPages();

    /**
     * <pre> 시작 페이지를 지정 </pre>
     * @return int
     */
    int getStartPage();

    /**
     * <pre> 종료 페이지를 지정 </pre>
     * @return int
     */
    int getEndPage();

    /**
     * <pre> 엑셀로 생성될때의 처리객체 지정 </pre>
     * @return OcrExcel
     */
    OcrExcel getOcrExcel();

    /**
     * <pre> 최대 가능한 페이지 수를 지정 </pre>
     * @return int
     */
    int getMaxPages();

    /**
     * <pre> OCR RESTFul API의 인증키 지정 </pre>
     * @return String
     */
    String getApiKey();

    /**
     * <pre> OCR RESTFul API URL  지정</pre>
     * @return String
     */
    String getAddress();

    /**
     * <pre> 문자셋을 지정</pre>
     * @return String
     */
    String getCharset();

    /**
     * <pre> 엑셀템플릿 위치를 지정</pre>
     * @return String
     */
    String getTemplatePath();

    /**
     * <pre> OCR 분석용 RESTFul API URL을 지정 </pre>
     * @return String
     */
    String getAnalyzeUrl();

    /**
     * <pre> OCR 임시파일 삭제용 RESTFul API URL을 지정 </pre>
     * @return String
     */
    String getDeleteUrl();

    /**
     * <pre> OCR 상태확인용 RESTFul API URL을 지정 </pre>
     * @return String
     */
    String getStatusUrl();

    /**
     * <pre> 각종 속성값을 설정 </pre>
     * @param cfgMap
     * @param ocrExcel
     */
    void init(Map<String, Object> cfgMap, OcrExcel ocrExcel);
}

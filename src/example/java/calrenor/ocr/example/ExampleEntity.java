/*
 * Holds the download settings that one web request produces, and passes them with the chosen
 * OcrExcel to OcrAPI or OcrSDK as an OcrEntity. Lombok's @Data generates the accessors that the
 * tests use to adjust single values. init fills every other field from a configuration map keyed
 * by the field names, so a caller builds that map first and then calls init once.
 */
package calrenor.ocr.example;

import java.util.Map;

import calrenor.ocr.OcrEntity;
import calrenor.ocr.OcrExcel;

import lombok.Data;

/**
 * <pre> 상위 class : calrenor.ocr.example.ExampleEntity.java </pre>
 * <pre> 설       명 : 예제 웹 어플리케이션이 라이브러리에 넘기는 OCR 설정 entity</pre>
 */
@Data
public class ExampleEntity implements OcrEntity {

    private String downType;
    private String downName;
    private String fileName;
    private String saveName;
    private String pagingYn;
    private String originalYn;
    private int allPages;
    private int startPage;
    private int endPage;
    private OcrExcel ocrExcel;
    private int maxPages;
    private String apiKey;
    private String address;
    private String charset;
    private String templatePath;
    private String analyzeUrl;
    private String deleteUrl;
    private String statusUrl;

    /**
     * <pre> cfgMap 의 같은 이름의 값으로 속성을 설정 </pre>
     * @param cfgMap
     * @param ocrExcel
     */
    @Override
    public void init(Map<String, Object> cfgMap, OcrExcel ocrExcel) {
        this.ocrExcel = ocrExcel;
        this.downType = (String) cfgMap.get("downType");
        this.downName = (String) cfgMap.get("downName");
        this.fileName = (String) cfgMap.get("fileName");
        this.saveName = (String) cfgMap.get("saveName");
        this.pagingYn = (String) cfgMap.get("pagingYn");
        this.originalYn = (String) cfgMap.get("originalYn");
        // An absent key defaults to 1, and a value that is not an Integer, such as the String "3",
        // fails the cast with ClassCastException.
        this.allPages = (Integer) cfgMap.getOrDefault("allPages", 1);
        this.startPage = (Integer) cfgMap.getOrDefault("startPage", 1);
        // This reads the allPages assigned two lines above, so the order must stay; with only
        // allPages=3 given, endPage and maxPages both become 3.
        this.endPage = (Integer) cfgMap.getOrDefault("endPage", allPages);
        this.maxPages = (Integer) cfgMap.getOrDefault("maxPages", allPages);
        this.apiKey = (String) cfgMap.get("apiKey");
        this.address = (String) cfgMap.get("address");
        this.charset = (String) cfgMap.get("charset");
        this.templatePath = (String) cfgMap.get("templatePath");
        this.analyzeUrl = (String) cfgMap.get("analyzeUrl");
        this.deleteUrl = (String) cfgMap.get("deleteUrl");
        this.statusUrl = (String) cfgMap.get("statusUrl");
    }
}

package calrenor.ocr;

import com.synap.ocr.sdk.OCRException;

import calrenor.exception.BusinessException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.jxls.transformer.XLSTransformer;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 * <pre> 상위 class : calrenor.ocr.OcrAPI.java </pre>
 * <pre> 설       명 : Rest API 로 OCR 문서을 분석에 필요한 기능을 제공하는 Class</pre>
 * <pre> 구현내용 : JSON 파싱, TEXTOUT RESULT 제어, 분석 RESULT 및 기타 정보의 전달</pre>
 */
public class OcrAPI {
    /**
     * commons logging
     */
    protected static Log log = LogFactory.getLog(OcrAPI.class);
    /**
     * 인증키
     */
    private String apiKey;
    /**
     * 파일업로드 구분
     */
    private String type;
    /**
     * boxes_type
     */
    private String boxesType;
    /**
     * 원본파일명 (PATH 포함)
     */
    private String path;
    /**
     * base64 인코딩된 이미지 (로컬인 경우 UPLOAD)
     */
    private String image;
    /**
     * 점수집합 (list of x1, y1, x2, y2, x3, y3, x4, y4)
     */
    private String coord;
    /**
     * 기울기 보정 여부
     */
    private String skew;
    /**
     * 회전 각도
     */
    private double rotAngle;
    /**
     * Crop 여부
     */
    private boolean crop;
    /**
     * 검색 Pattern
     */
    private String pattern;
    /**
     * 언어 종류
     */
    private String langs;
    /**
     * JSON 출력에 전체텍스트 포함여부
     */
    private boolean textout;
    /**
     * 복사 방지 여부
     */
    private boolean copy;
    /**
     * 마스크 여부
     */
    private boolean saveMask;
    /**
     * 마스크 종류
     */
    private String maskType;
    /**
     * 문서의 포맷 [pdf, tif, png]
     */
    private String outputFormat;
    /**
     * roi 영역
     */
    private String bboxRoi;
    /**
     * 분석된 문서 전체의 텍스션트값
     */
    private String fullText;
    /**
     * Masking 이미지
     */
    private String maskedImage;
    /**
     * 분석된 파일명
     */
    private String finalFileName;
    /**
     * 이미지의 가로길이
     */
    private int width;
    /**
     * 이미지의 세로길이
     */
    private int height;
    /**
     * 이미지의 회전 각도
     */
    private double rotate;
    /**
     * 이미지 분석에 걸린시간 (seconds)
     */
    private double dur;
    /**
     * 전체 영역의 텍스트와 영역값
     */
    private List<Map<String, String>> boxes;
    /**
     * 블록 영역의 텍스트와 영역값
     */
    private List<Map<String, String>> blockBoxes;
    /**
     * 라인 영역의 텍스트와 영역값
     */
    private List<Map<String, String>> lineBoxes;
    /**
     * 찾은 데이터
     */
    private List<Map<String, String>> matchedBoxes;
    /**
     * 전체 페이지 수
     */
    private long totalPages;
    /**
     * fid
     */
    private String fid;
    /**
     * 내부 분석에 사용되는 페이지 index
     */
    private int pageIndex;
    /**
     * 파일 삭제시 상태값
     */
    private String status;
    /**
     * 파일 삭제시 결과값
     */
    private String result;
    /* Engine 상태 */
    private String engine;
    private String version;
    private String expired;
    private int running;
    private int pending;
    /**
     * 해당 업무에 의해 제어되는 entity
     */
    private OcrEntity entity;
    /**
     * PAGE별 DOWNLOAD 에러 저장
     */
    private List<String> errors;

    /**
     * OcrAPI 생성자
     *
     * @param entity
     */
    public OcrAPI(OcrEntity entity) {
        this.entity = entity;
        this.apiKey = entity.getApiKey();
        this.type = "upload";
        this.fid = "";
        this.textout = true;
        this.pageIndex = 0;
        this.errors = new ArrayList<>();
    }

    /**
     * <pre> 전체텍스트 파일을 특정 포맷 (txt, xls, xlsx) 으로 다운로드 </pre>
     * @param request
     * @param response
     * @throws Exception
     */
    public void download(HttpServletRequest request, HttpServletResponse response) throws Exception {
        log.info("OCR REST API DOWNLOAD : " + entity.getDownName());
        // HttpEntity 생성
        HttpEntity<MultiValueMap<String, Object>> httpEntity = _createHttpEntity();
        // EXCEL FORM
        if ("XLS".equals(entity.getDownType())) {
            downloadExcel(request, response, httpEntity);
        } else {
            downloadText(request, response, httpEntity);
        }
    }

    /**
     * errors is set in the constructor, but this guard still keeps adding safe if the list was
     * ever null.
     */
    private void _addError(String error) {
        if (errors == null) {
            errors = new ArrayList<>();
        }
        errors.add(error);
    }

    /**
     * <pre> REST API 를 호출하여 이미지에 텍스트 값을 읽어오지만 첫번째 호출만 파일을 업로드하고 그 후로는 해당페이지의 분석결과값만 읽어 옵니다. </pre>
     * @param httpEntity
     */
    private void _openAPI(HttpEntity<MultiValueMap<String, Object>> httpEntity) {
        // fullText is cleared before each call so that a failed page leaves null behind instead of
        // the previous page's text; callers treat null as "no text for this page".
        log.debug("OCR REST API : Total " + entity.getAllPages() + " [ " + entity.getStartPage() + " ~ " + entity.getEndPage() + " ] / Page " + (pageIndex + 1));
        fullText = null;
        int strtIdx = entity.getStartPage() - 1;
        // Page positions are zero-based and the first requested page is entity.getStartPage() - 1,
        // so with startPage 3 the first call has pageIndex 2 and uploads the file; every later
        // call reads from the fid that the server returned.
        if (pageIndex == strtIdx) {
            // Only the first call keeps the "image" part and type "upload", so the file is sent
            // once per download.
            httpEntity.getBody().set("page_index", String.valueOf(pageIndex));
        } else if (pageIndex == strtIdx + 1) {
            // The image part is removed once, on the second call, and the body is shared across
            // calls, so later calls have no image either. If this branch is skipped, every page
            // re-uploads the file.
            httpEntity.getBody().remove("image");
            if (OcrUtils.isNotEmpty(fid)) {
                log.debug("OCR REST API FILE ID : " + fid);
            }
        }
        // Every call after the first switches to type "page" and sends the fid from the previous
        // response. This relies on the same httpEntity being passed on every call.
        if (pageIndex > strtIdx) {
            type = "page";
            httpEntity.getBody().set("fid", fid);
            httpEntity.getBody().set("type", type);
            httpEntity.getBody().set("page_index", String.valueOf(pageIndex));
        }
        try {
            // REST API 호출 - 1 PAGE 분석결과 OBJECT 생성
            RestTemplate rt = new RestTemplate();
            ResponseEntity<String> resEnt = rt.postForEntity(entity.getAnalyzeUrl(), httpEntity, String.class);
            JSONParser parser = new JSONParser();
            JSONObject result = (JSONObject) parser.parse(resEnt.getBody());
            if (result != null) {
                JSONObject json = (JSONObject) result.get("result");
                if (json != null) {
                    // Each response overwrites fid, so a response without "fid" sets it to null
                    // and breaks both the next page request and the temporary file delete in the
                    // finally blocks.
                    fid = (String) json.get("fid");            // 임시 파일 고유 ID
                    fullText = (String) json.get("full_text"); // 전체 텍스트 (textout option)
                    maskedImage = (String) json.get("masked_image"); // 마스크 전체 이미지
                    finalFileName = (String) json.get("final_file_name"); // 마스킹
                    // "dur" may come as a JSON decimal (Double) or integer (Long). The cast expects
                    // a JSON integer for "total_pages"; a decimal there throws ClassCastException,
                    // which is handled by the generic catch below.
                    dur = ((Number) json.get("dur")).doubleValue(); // 처리 시간
                    totalPages = (long) json.get("total_pages"); // 전체 페이지
                }
            }
        } catch (OCRException oe) {
            String message = "[*** OCR REST API 통신 오류 발생 (" + (pageIndex + 1) + " PAGE) : " + oe.getMessage() + " ***]";
            log.error(message, oe);
            // A failure on the first page aborts the whole download. Failures on later pages are
            // only recorded in errors, and fullText stays null for that page.
            if (pageIndex == strtIdx) { // 최초 PAGE 오류는 강제 EXCEPTION 생성
                throw new BusinessException(message, oe);
            } else {
                _addError(message);
            }
        } catch (Exception e) {
            String message = "[*** OCR REST API 통신 오류 발생 (" + (pageIndex + 1) + " PAGE) ***]";
            log.error(message, e);
            if (pageIndex == strtIdx) { // 최초 PAGE 오류는 강제 EXCEPTION 생성
                throw new BusinessException(message, e);
            } else {
                _addError(message);
            }
        }
    }

    /**
     * REST API 에 전달할 HEADER, BODY 를 생성
     * @return HttpEntity<MultiValueMap<String, Object>>
     */
    private HttpEntity<MultiValueMap<String, Object>> _createHttpEntity() {
        // 파라메터 설정
        HttpHeaders headers = new HttpHeaders();
        // The analyze call sends multipart data because the body carries the file itself as a
        // FileSystemResource.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<String, Object>();
        body.set("api_key", apiKey);     // API Key
        body.set("type", type);          // 파일구분
        body.set("textout", String.valueOf(textout));
        // The file is read from entity.getSaveName() when the request is sent, so the file must
        // still exist when the first page is requested.
        body.set("image", new FileSystemResource(entity.getSaveName())); // 업로드 이미지
        return new HttpEntity<>(body, headers);
    }

    /**
     * 워크시트에 분석된 전체 텍스트를 저장
     * @param workbook
     * @param originalText
     */
    private void _addSheetOriginal(Workbook workbook, String originalText) {
        Sheet sheet = workbook.createSheet("OCR원본");
        // Column width is in units of 1/256 of a character, so 12800 is 50 characters wide.
        sheet.setColumnWidth(0, 12800);
        int i = 0;
        // Each line of the combined text goes into its own row in column A, starting at row 0;
        // empty text gives an empty sheet.
        try (BufferedReader br = new BufferedReader(new StringReader(originalText))) {
            String line;
            Row r;
            Cell c;
            while ((line = br.readLine()) != null) {
                r = sheet.createRow(i);
                c = r.createCell(0);
                c.setCellValue(line);
                i++;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * <pre> 전체텍스트 파일 다운로드 (*.txt) </pre>
     * @param request
     * @param response
     * @throws Exception
     */
    public void downloadText(HttpServletRequest request, HttpServletResponse response, HttpEntity<MultiValueMap<String, Object>> httpEntity) throws Exception {
        BufferedOutputStream os = null;
        try {
            response.setContentType("application/x-msdownload");
            OcrUtils.setDisposition(entity.getDownName(), request, response);
            os = new BufferedOutputStream(response.getOutputStream());
            // endPage is inclusive and one-based. For startPage 2 and endPage 4, pageIdx runs 1,
            // 2, 3.
            for (int pageIdx = entity.getStartPage() - 1; pageIdx < entity.getEndPage(); pageIdx++) {
                pageIndex = pageIdx;
                _openAPI(httpEntity);
                try {
                    // After a later page fails, fullText is null here, so this write throws and
                    // the page loop stops. The recorded errors are then written after the pages
                    // before it.
                    os.write(fullText.getBytes(entity.getCharset()));
                } catch (Exception e) {
                    String message = "[*** OCR REST API(TXT) DOWNLOAD 오류 발생 (" + (pageIdx + 1) + " PAGE) ***]";
                    log.error(message, e);
                    if (pageIdx == entity.getStartPage() - 1) { // 최초 PAGE 오류는 강제 EXCEPTION 생성
                        throw new BusinessException(message, e);
                    } else {
                        break; // 이후 페이지 오류는 다운로드 중단
                    }
                }
            }
            // PAGE별 DOWNLOAD 과정에서 오류가 있었는지 확인 / 에러메세지가 있으면 다운로드
            if (errors.size() > 0) {
                try {
                    for (String error : errors) {
                        os.write(error.getBytes(entity.getCharset()));
                    }
                } catch (Exception e) {
                    // 다운로드 중단메세지는 무시
                }
            }
        } catch (BusinessException be) {
            // The response is left open, so the caller can still send the error instead of an
            // empty download. This wraps the BusinessException again so that it leaves the method
            // through a single exception type.
            os = null;
            throw new BusinessException(be);
        } catch (Exception e) {
            throw new BusinessException("OCR 분석결과 텍스트파일 다운로드 중 오류가 발생하였습니다.", e);
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
            } catch (Exception e) {
                // OutputStream Exception 발생시 무시...
            }
            // The temporary server file is deleted on every exit path, including a failure. Errors
            // during the delete are swallowed so they cannot hide the original exception.
            try {
                if (OcrUtils.isNotEmpty(fid)) {
                    deleteFile(fid);
                }
            } catch (Exception e) {
                // 임시파일 삭제 Exception 발생시 무시...
            }
        }
    }

    /**
     * <pre> 엑셀 파일 다운로드 </pre>
     * @param request
     * @param response
     * @throws Exception
     */
    public void downloadExcel(HttpServletRequest request, HttpServletResponse response, HttpEntity<MultiValueMap<String, Object>> httpEntity) throws Exception {
        // This is checked before any API call so that a missing form fails fast, without uploading
        // the file.
        if (entity.getOcrExcel() == null) {
            throw new BusinessException("해당 파일의 엑셀양식이 존재하지 않습니다.");
        }
        BufferedInputStream is = null;
        StringBuilder sb = new StringBuilder();
        try {
            List<Map> rowList = new ArrayList<>();
            List<Map> dataList;
            // loopSeq counts every page in the range, including pages with no text; generate uses
            // 0 to log the form type only once.
            int loopSeq = 0;
            for (int pageIdx = entity.getStartPage() - 1; pageIdx < entity.getEndPage(); pageIdx++) {
                pageIndex = pageIdx;
                _openAPI(httpEntity);
                // Pages with empty or null text, including failed ones, add no rows and nothing to
                // the original-text sheet.
                if (OcrUtils.isNotEmpty(fullText)) {
                    dataList = entity.getOcrExcel().generate(fullText, pageIdx, loopSeq); // 엑셀 데이터 생성
                    if (dataList != null) {
                        rowList.addAll(dataList);
                    }
                    // A page whose text has no trailing line break gets one, so its last line and
                    // the next page's first line stay separate rows in the original-text sheet.
                    sb.append(fullText);
                    if (!fullText.endsWith("\n")) {
                        sb.append('\n');
                    }
                }
                loopSeq++;
            }
            try {
                String template = entity.getOcrExcel().getTemplate();
                Map<String, Object> dataMap = new HashMap<>();
                dataMap.put("excelList", rowList);
                // errorList is put in the template data only when a page failed, so the template
                // has to handle the key being absent.
                if (errors.size() > 0) {
                    dataMap.put("errorList", errors);
                }
                is = new BufferedInputStream(new FileInputStream(entity.getTemplatePath() + File.separator + template));
                XLSTransformer transformer = new XLSTransformer();
                Workbook workbook = transformer.transformXLS(is, dataMap);
                if ("Y".equals(entity.getOriginalYn())) { // 원본 문서추가 설정이 포함된경우 추가
                    _addSheetOriginal(workbook, sb.toString());
                }
                response.setContentType("application/x-msdownload");
                OcrUtils.setDisposition(entity.getDownName(), request, response);
                // Headers are set only after the workbook is built, so a template failure can
                // still raise an exception before any content is sent.
                workbook.write(response.getOutputStream());
            } catch (Exception e) {
                String message = "[*** OCR REST API(XLS) DOWNLOAD 오류 발생 ***]";
                log.error(message, e);
                throw new BusinessException(message, e);
            }
        } catch (BusinessException be) {
            throw new BusinessException(be);
        } catch (Exception e) {
            throw new BusinessException("OCR 분석결과 텍스트파일 다운로드 중 오류가 발생하였습니다.", e);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                // InputStream Exception 발생시 무시...
            }
            try {
                if (OcrUtils.isNotEmpty(fid)) {
                    deleteFile(fid);
                }
            } catch (Exception e) {
                // 임시파일 삭제 Exception 발생시 무시...
            }
        }
    }

    /**
     * <pre> 분석중 임시로 업로드된 FILE을 삭제 </pre>
     * @param fileId
     * @throws Exception
     */
    public void deleteFile(String fileId) throws Exception {
        // Calls with no fid return at once with no HTTP request, for example when the first upload
        // failed.
        if (OcrUtils.isEmpty(fileId)) {
            return;
        }
        // The "{fid}" placeholder in the delete URL is replaced with the file id.
        String url = OcrUtils.replace(entity.getDeleteUrl(), "{fid}", fileId);
        log.debug("OCR REST API (Delete Temporary File : " + url + ")");
        JSONObject data = openRestAPI(url);
        if (data != null) {
            status = (String) data.get("status");
            result = (String) data.get("result");
            log.debug("OCR REST API (Delete Temporary File) STATUS = " + getStatus());
            log.debug("OCR REST API (Delete Temporary File) RESULT = " + getResult());
        }
    }

    /**
     * <pre> OCR 엔진 상태체크 </pre>
     * @throws Exception
     */
    public boolean checkStatus() throws Exception {
        log.debug("OCR REST API (Engine Status Check)");
        JSONObject data = openRestAPI(entity.getStatusUrl());
        if (data != null) {
            JSONObject result = (JSONObject) data.get("result");
            if (result != null) {
                engine = (String) result.get("Engine");
                version = (String) result.get("Version");
                expired = (String) result.get("Expired");
                // JSON 정수값은 Long 으로 파싱됨
                running = ((Number) result.get("Running")).intValue();
                pending = ((Number) result.get("Pending")).intValue();
                log.debug("OCR REST API (Engine Status Check) Engine  = " + getEngine());
                log.debug("OCR REST API (Engine Status Check) Version = " + getVersion());
                log.debug("OCR REST API (Engine Status Check) Expired = " + getExpired());
                log.debug("OCR REST API (Engine Status Check) Running = " + getRunning());
                log.debug("OCR REST API (Engine Status Check) Pending = " + getPending());
                // The engine counts as usable only when Expired is the text "False", in any letter
                // case. A missing response or missing result returns false.
                return "False".equalsIgnoreCase(getExpired());
            }
        }
        return false;
    }

    /**
     * <pre> REST API 파라메터 정보가 필요없이 호출이 되는 경우에만 사용</pre>
     * @param url
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject openRestAPI(String url) throws Exception {
        HttpHeaders headers = new HttpHeaders();
        // These calls send only the API key, so a URL-encoded form is enough.
        headers.setContentType(MediaType.APPLICATION_FORM_URLENCODED);
        MultiValueMap<String, Object> body = new LinkedMultiValueMap<>();
        body.set("api_key", apiKey);     // API Key
        HttpEntity<MultiValueMap<String, Object>> httpEntity = new HttpEntity<>(body, headers);
        RestTemplate rt = new RestTemplate();
        ResponseEntity<String> res = rt.postForEntity(url, httpEntity, String.class);
        JSONParser parser = new JSONParser();
        return (JSONObject) parser.parse(res.getBody());
    }

    public String getFullText() {
        return fullText;
    }

    public String getEngine() {
        return engine;
    }

    public String getVersion() {
        return version;
    }

    public String getExpired() {
        return expired;
    }

    public int getRunning() {
        return running;
    }

    public int getPending() {
        return pending;
    }

    public static Log getLog() {
        return log;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getType() {
        return type;
    }

    public String getBoxesType() {
        return boxesType;
    }

    public String getPath() {
        return path;
    }

    public String getImage() {
        return image;
    }

    public String getCoord() {
        return coord;
    }

    public String getSkew() {
        return skew;
    }

    public double getRotAngle() {
        return rotAngle;
    }

    public boolean isCrop() {
        return crop;
    }

    public String getPattern() {
        return pattern;
    }

    public String getLangs() {
        return langs;
    }

    public boolean isTextout() {
        return textout;
    }

    public boolean isCopy() {
        return copy;
    }

    public boolean isSaveMask() {
        return saveMask;
    }

    public String getMaskType() {
        return maskType;
    }

    public String getOutputFormat() {
        return outputFormat;
    }

    public String getBboxRoi() {
        return bboxRoi;
    }

    public String getMaskedImage() {
        return maskedImage;
    }

    public String getFinalFileName() {
        return finalFileName;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double getRotate() {
        return rotate;
    }

    public double getDur() {
        return dur;
    }

    public List<Map<String, String>> getBoxes() {
        return boxes;
    }

    public List<Map<String, String>> getBlockBoxes() {
        return blockBoxes;
    }

    public List<Map<String, String>> getLineBoxes() {
        return lineBoxes;
    }

    public List<Map<String, String>> getMatchedBoxes() {
        return matchedBoxes;
    }

    public long getTotalPages() {
        return totalPages;
    }

    public String getFid() {
        return fid;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public String getStatus() {
        return status;
    }

    public String getResult() {
        return result;
    }

    public OcrEntity getEntity() {
        return entity;
    }

    public List<String> getErrors() {
        return errors;
    }
}

package calrenor.ocr;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <pre> 상위 class : calrenor.ocr.OcrUtils.java </pre>
 * <pre> 설       명 : OCR 처리에 사용되는 문자열, 다운로드 헤더 공통 기능</pre>
 */
public class OcrUtils {

    /**
     * <pre> 문자열이 null 이거나 비어있는지 확인 </pre>
     * @param str
     * @return boolean
     */
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    /**
     * <pre> 문자열에 값이 있는지 확인 </pre>
     * @param str
     * @return boolean
     */
    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }

    /**
     * <pre> 문자열의 from 을 모두 to 로 치환 </pre>
     * @param text
     * @param from
     * @param to
     * @return String
     */
    public static String replace(String text, String from, String to) {
        // Null text gives null. A null from or to throws NullPointerException from String.replace.
        return text == null ? null : text.replace(from, to);
    }

    /**
     * <pre> 응답을 fileName 으로 다운로드되는 첨부파일로 지정 (UTF-8 URL 인코딩, 공백은 %20) </pre>
     * @param fileName
     * @param request
     * @param response
     * @throws UnsupportedEncodingException
     */
    public static void setDisposition(String fileName, HttpServletRequest request, HttpServletResponse response) throws UnsupportedEncodingException {
        // URLEncoder turns spaces into +, which is not a space in a filename, so + is rewritten as
        // %20. Example: "결과 파일.txt" gives %EA%B2%B0%EA%B3%BC%20%ED%8C%8C%EC%9D%BC.txt.
        String encoded = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        // Both parameters carry the same encoded name. filename* declares UTF-8 for clients that
        // read it, and plain filename serves the rest.
        response.setHeader("Content-Disposition", "attachment; filename=\"" + encoded + "\"; filename*=UTF-8''" + encoded);
    }
}

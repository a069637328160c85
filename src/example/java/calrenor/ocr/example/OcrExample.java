/*
 * Runs an embedded Jetty server whose one servlet, at /ocr/download, turns query parameters into
 * an ExampleEntity and streams the OCR result through OcrAPI, or through OcrSDK when engine=sdk.
 * engineSettings builds the engine part of the configuration map from the ocr.address, ocr.apiKey
 * and ocr.templates system properties, and doGet adds the file and page values before calling
 * init. A BusinessException becomes a plain-text 500 only while the response is still uncommitted.
 */
package calrenor.ocr.example;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import calrenor.exception.BusinessException;
import calrenor.ocr.OcrAPI;
import calrenor.ocr.OcrSDK;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;

/**
 * <pre> 상위 class : calrenor.ocr.example.OcrExample.java </pre>
 * <pre> 설       명 : 라이브러리를 호출하는 웹 어플리케이션 Controller 역할의 예제 (Jetty)</pre>
 * <pre> 구현내용 : GET /ocr/download 의 파라메터로 OcrEntity 를 만들어 OcrAPI / OcrSDK 로 다운로드</pre>
 */
public class OcrExample extends HttpServlet {

    private static final long serialVersionUID = 1L;

    public static void main(String[] args) throws Exception {
        // The first argument, if given, is the port; a non-numeric one makes parseInt throw, so
        // the server never starts.
        Server server = new Server(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(OcrExample.class, "/ocr/download");
        server.setHandler(context);
        server.start();
        server.join();
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // file is required: without it, new File(null) throws NullPointerException before any OCR
        // call.
        String file = request.getParameter("file");
        String type = param(request, "type", "TXT");
        int pages = Integer.parseInt(param(request, "pages", "1"));
        String fileName = new File(file).getName();
        // Only the last extension is cut, so "scan.v2.pdf" gives "scan.v2" and the default
        // download name "scan.v2.txt", or "scan.v2.xls" when type=XLS.
        String baseName = fileName.contains(".") ? fileName.substring(0, fileName.lastIndexOf('.')) : fileName;
        Map<String, Object> cfgMap = engineSettings(System.getProperty("ocr.address", "http://localhost:8090"),
                System.getProperty("ocr.apiKey"), System.getProperty("ocr.templates", "src/example/template"));
        cfgMap.put("saveName", file);
        cfgMap.put("fileName", fileName);
        cfgMap.put("downType", type);
        cfgMap.put("downName", param(request, "name", baseName + ("XLS".equals(type) ? ".xls" : ".txt")));
        cfgMap.put("allPages", pages);
        cfgMap.put("startPage", Integer.parseInt(param(request, "start", "1")));
        cfgMap.put("endPage", Integer.parseInt(param(request, "end", String.valueOf(pages))));
        cfgMap.put("originalYn", param(request, "original", "N"));
        ExampleEntity entity = new ExampleEntity();
        // Only form=DELIVERY supplies an Excel form; otherwise the entity gets null, and
        // OcrAPITest shows that an XLS download then fails before uploading.
        entity.init(cfgMap, "DELIVERY".equals(request.getParameter("form")) ? new DeliveryExcel() : null);

        try {
            if ("sdk".equals(request.getParameter("engine"))) {
                new OcrSDK(entity).download(request, response);
            } else {
                new OcrAPI(entity).download(request, response);
            }
        } catch (BusinessException e) {
            // Once bytes have reached the client, the status can no longer change, so the message
            // is not sent; reset also clears headers such as Content-Disposition that were set
            // before the failure.
            if (!response.isCommitted()) {
                response.reset();
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                response.setContentType("text/plain;charset=UTF-8");
                response.getWriter().write(e.getMessage());
            }
        } catch (Exception e) {
            // Other exceptions, checked ones included, are wrapped because doGet may throw only
            // IOException here.
            throw new IOException(e);
        }
    }

    /**
     * <pre> 엔진 주소 아래의 /ocr, /delete/{fid}, /status URL 과 인증키, 문자셋, 템플릿 위치 </pre>
     * @param address
     * @param apiKey
     * @param templatePath
     * @return Map
     */
    public static Map<String, Object> engineSettings(String address, String apiKey, String templatePath) {
        Map<String, Object> cfgMap = new HashMap<>();
        cfgMap.put("apiKey", apiKey);
        cfgMap.put("address", address);
        cfgMap.put("charset", "UTF-8");
        cfgMap.put("templatePath", templatePath);
        cfgMap.put("analyzeUrl", address + "/ocr");
        cfgMap.put("deleteUrl", address + "/delete/{fid}");
        cfgMap.put("statusUrl", address + "/status");
        return cfgMap;
    }

    private static String param(HttpServletRequest request, String name, String defaultValue) {
        String value = request.getParameter(name);
        // An empty parameter counts as absent, so "?pages=" still gives 1.
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}

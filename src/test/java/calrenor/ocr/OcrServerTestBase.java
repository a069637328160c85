/*
 * Shared fixture for the OCR tests: one OcrServer for each test class, plus helpers that build an
 * ExampleEntity through OcrExample.engineSettings, write multi-page temporary documents, count the
 * documents the server holds and run a download through OcrAPI or OcrSDK. The address is static,
 * so entity() works only between startServer and stopServer.
 */
package calrenor.ocr;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import calrenor.ocr.example.ExampleEntity;
import calrenor.ocr.example.OcrExample;
import ocrserver.OcrServer;

/**
 * The stand-in engine server on a free port, and the caller's side: an ExampleEntity as the web
 * application fills it, and documents whose pages are separated by a form feed.
 */
public abstract class OcrServerTestBase {

    private static OcrServer server;
    private static String address;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server choose a port; start returns it, and it is appended to the
        // address.
        server = new OcrServer(0);
        address = "http://localhost:" + server.start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    protected static ExampleEntity entity(String file, String downType, int allPages, int startPage, int endPage, OcrExcel excel) {
        // engineSettings derives the /ocr, /delete/{fid} and /status URLs from this address, with
        // "test-key" as the API key.
        Map<String, Object> cfgMap = OcrExample.engineSettings(address, "test-key", "src/example/template");
        cfgMap.put("saveName", file);
        cfgMap.put("fileName", new File(file).getName());
        cfgMap.put("downType", downType);
        // downName is fixed here; a test that checks the header name sets its own name afterwards.
        cfgMap.put("downName", "result");
        cfgMap.put("allPages", allPages);
        cfgMap.put("startPage", startPage);
        cfgMap.put("endPage", endPage);
        ExampleEntity entity = new ExampleEntity();
        entity.init(cfgMap, excel);
        return entity;
    }

    protected static String document(String... pages) throws Exception {
        File file = File.createTempFile("ocr-test", ".txt");
        file.deleteOnExit();
        // Pages are joined with a form feed, so document("a\n", "b\n") writes "a\n\fb\n", a
        // two-page file.
        Files.write(file.toPath(), String.join("\f", pages).getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    /** Documents the server holds, read through OcrAPI.checkStatus. */
    protected static int pending() throws Exception {
        OcrAPI api = new OcrAPI(entity("none", "TXT", 1, 1, 1, null));
        // checkStatus must run first, because getPending reads what that call stored.
        api.checkStatus();
        return api.getPending();
    }

    protected static MockHttpServletResponse download(OcrEntity entity, boolean sdk) throws Exception {
        return download(entity, sdk, new MockHttpServletResponse());
    }

    /** Downloads into the given response, which a test can still read after a failure. */
    protected static MockHttpServletResponse download(OcrEntity entity, boolean sdk, MockHttpServletResponse response) throws Exception {
        if (sdk) {
            new OcrSDK(entity).download(new MockHttpServletRequest(), response);
        } else {
            new OcrAPI(entity).download(new MockHttpServletRequest(), response);
        }
        return response;
    }

    protected static String body(MockHttpServletResponse response) {
        return new String(response.getContentAsByteArray(), StandardCharsets.UTF_8);
    }
}

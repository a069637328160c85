/*
 * Tests OcrAPI against the OcrServer from OcrServerTestBase: page ranges in text downloads, the
 * filled Excel workbook, the delete and status calls, and how a failing page ends a download.
 * Comparing pending() before and after a call shows whether an upload was left on the server.
 */
package calrenor.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletResponse;

import com.sun.net.httpserver.HttpServer;

import calrenor.exception.BusinessException;
import calrenor.ocr.example.DeliveryExcel;
import calrenor.ocr.example.ExampleEntity;

public class OcrAPITest extends OcrServerTestBase {

    @Test
    public void textDownloadSendsTheRequestedPagesAndDeletesTheServerFile() throws Exception {
        int before = pending();
        // Pages 2 to 3 of three are requested, so "one" must be left out; the name with a space
        // checks that it is URL-encoded as %20, not +.
        ExampleEntity entity = entity(document("one\n", "two\n", "three\n"), "TXT", 3, 2, 3, null);
        entity.setDownName("결과 파일.txt");
        MockHttpServletResponse response = download(entity, false);
        assertEquals("two\nthree\n", body(response));
        assertTrue(response.getHeader("Content-Disposition").contains("%EA%B2%B0%EA%B3%BC%20%ED%8C%8C%EC%9D%BC.txt"));
        // The count back at its start value means the uploaded file was deleted after the
        // download.
        assertEquals(before, pending());
    }

    @Test
    public void excelDownloadFillsOneRowPerItemAndAddsTheOriginalSheet() throws Exception {
        ExampleEntity entity = entity("src/example/delivery.txt", "XLS", 2, 1, 2, new DeliveryExcel());
        entity.setOriginalYn("Y");
        Workbook workbook = new HSSFWorkbook(new ByteArrayInputStream(download(entity, false).getContentAsByteArray()));
        Sheet items = workbook.getSheetAt(0);
        // Cells are read in the order no, name, qty, price and errorYn.
        assertEquals("No. 1|Copy paper A4|10|25000|N", cells(items.getRow(1)));
        // Row 2 expects an empty price yet errorYn N, so a missing optional field does not count
        // as an error.
        assertEquals("No. 2|Toner cartridge|2||N", cells(items.getRow(2)));
        assertEquals("No. 4|Envelopes|200|30000|N", cells(items.getRow(4)));
        Sheet original = workbook.getSheet("OCR원본");
        assertEquals("DELIVERY NOTE", original.getRow(0).getCell(0).getStringCellValue());
        assertEquals("DELIVERY NOTE (continued)", original.getRow(13).getCell(0).getStringCellValue());
    }

    @Test
    public void deleteFileRemovesAnUploadedDocument() throws Exception {
        ExampleEntity entity = entity(document("page\n"), "TXT", 1, 1, 1, null);
        int before = pending();
        // OcrSDK.analyze uploads the document and returns its fid without deleting it, which
        // pending shows by rising by one before OcrAPI removes it.
        String fid = new OcrSDK(entity).analyze().getFid();
        assertEquals(before + 1, pending());
        OcrAPI api = new OcrAPI(entity);
        api.deleteFile(fid);
        assertEquals("success", api.getStatus());
        assertEquals(before, pending());
    }

    @Test
    public void checkStatusIsFalseWhileTheEngineIsExpired() throws Exception {
        OcrAPI api = new OcrAPI(entity("none", "TXT", 1, 1, 1, null));
        // The server reports Expired "True", and checkStatus then gives false while still filling
        // in engine, version and expired.
        assertFalse(api.checkStatus());
        assertEquals("OCR stand-in", api.getEngine());
        assertEquals("1.0", api.getVersion());
        assertEquals("True", api.getExpired());
    }

    @Test
    public void aFailingFirstPageEndsTextAndExcelDownloads() throws Exception {
        String file = document("only page\n");
        for (String type : new String[] {"TXT", "XLS"}) {
            MockHttpServletResponse response = new MockHttpServletResponse();
            // Pages 2 to 3 of a one-page file are requested, so the first requested page already
            // fails and the message names "(2 PAGE)".
            BusinessException e = assertThrows(BusinessException.class,
                    () -> download(entity(file, type, 3, 2, 3, new DeliveryExcel()), false, response));
            assertTrue(type, e.getMessage().contains("(2 PAGE)"));
            // the caller can still answer with the error
            assertFalse(type, response.isCommitted());
        }
    }

    @Test
    public void excelDownloadWithoutAFormFailsBeforeUploading() throws Exception {
        int before = pending();
        BusinessException e = assertThrows(BusinessException.class,
                () -> download(entity(document("text\n"), "XLS", 1, 1, 1, null), false));
        assertEquals("해당 파일의 엑셀양식이 존재하지 않습니다.", e.getMessage());
        // The unchanged pending count shows that the missing form is caught before any upload.
        assertEquals(before, pending());
    }

    @Test
    public void aLaterFailingPageEndsTheTextDownloadWithItsError() throws Exception {
        MockHttpServletResponse response = download(entity(document("one\n", "two\n"), "TXT", 4, 1, 4, null), false);
        // Page 3 of a two-page file fails after pages 1 and 2 were sent, so the error is appended
        // to the body instead of being thrown.
        assertEquals("one\ntwo\n[*** OCR REST API 통신 오류 발생 (3 PAGE) ***]", body(response));
    }

    @Test
    public void aWholeNumberDurationIsRead() throws Exception {
        // A separate engine on a free port answers each /ocr request with dur given as the whole
        // number 1.
        HttpServer engine = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        engine.createContext("/ocr", exchange -> {
            byte[] answer = "{\"result\":{\"full_text\":\"page\\n\",\"dur\":1,\"total_pages\":1}}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        engine.start();
        try {
            ExampleEntity entity = entity(document("page\n"), "TXT", 1, 1, 1, null);
            // Only analyzeUrl points here; the delete and status URLs still go to the shared
            // server.
            entity.setAnalyzeUrl("http://localhost:" + engine.getAddress().getPort() + "/ocr");
            assertEquals("page\n", body(download(entity, false)));
        } finally {
            engine.stop(0);
        }
    }

    /**
     * Joins the first five cells with "|" using each cell's toString; a cell absent from the row
     * appends "null".
     */
    private static String cells(Row row) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 5; i++) {
            sb.append(i > 0 ? "|" : "").append(row.getCell(i));
        }
        return sb.toString();
    }
}

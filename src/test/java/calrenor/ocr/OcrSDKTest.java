/*
 * Tests OcrSDK against the OcrServer from OcrServerTestBase. It covers full downloads in page
 * order, removal of the server copy with bRemove, and the response left uncommitted after a
 * first-page failure. It also covers analyze for single pages, boxed regions, deletion by file id
 * and a status-only call.
 */
package calrenor.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import com.synap.ocr.sdk.ROIBox;

import calrenor.exception.BusinessException;

public class OcrSDKTest extends OcrServerTestBase {

    @Test
    public void downloadSendsEveryPageInOrder() throws Exception {
        assertEquals("one\ntwo\nthree\n", body(download(entity(document("one\n", "two\n", "three\n"), "TXT", 3, 1, 3, null), true)));
    }

    @Test
    public void downloadWithRemoveSendsEveryPageAndLeavesNothingOnTheServer() throws Exception {
        int before = pending();
        OcrSDK sdk = new OcrSDK(entity(document("one\n", "two\n"), "TXT", 2, 1, 2, null));
        // With bRemove set, the test expects pending back at its starting count after every page
        // has been sent.
        sdk.setBRemove(true);
        MockHttpServletResponse response = new MockHttpServletResponse();
        sdk.download(new MockHttpServletRequest(), response);
        assertEquals("one\ntwo\n", body(response));
        assertEquals(before, pending());
    }

    @Test
    public void aFailingFirstPageLeavesTheResponseOpenForTheError() throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        assertThrows(BusinessException.class, () -> download(entity("missing.txt", "TXT", 1, 1, 1, null), true, response));
        assertFalse(response.isCommitted());
    }

    @Test
    public void analyzeReadsOnePage() throws Exception {
        OcrSDK sdk = new OcrSDK(entity(document("one\n", "two\n"), "TXT", 2, 1, 2, null));
        // Page indexes count from 0, so index 1 is the second page.
        sdk.setPageIndex(1);
        assertEquals("two\n", sdk.analyze().getFullText());
    }

    @Test
    public void analyzeWithBoxesKeepsOnlyTheTextInsideThem() throws Exception {
        OcrSDK sdk = new OcrSDK(entity(document("Name: Kim\nAge: 30\n"), "TXT", 1, 1, 1, null));
        sdk.setBasicBoxes(new ROIBox[] {new ROIBox(6, 0, 3, 1)});
        sdk.setAdvancedBoxes(new ROIBox[] {new ROIBox(5, 1, 2, 1)});
        assertEquals("Kim\n30", sdk.analyze().getFullText());
    }

    @Test
    public void analyzeWithRemoveAndAFileIdDeletesTheServerDocument() throws Exception {
        OcrSDK sdk = new OcrSDK(entity(document("page\n"), "TXT", 1, 1, 1, null));
        int before = pending();
        // The first analyze uploads the file and leaves one document; setting its fid makes the
        // next call address that document, and with bRemove the test expects no result and the
        // document gone.
        sdk.setFileId(sdk.analyze().getFid());
        assertEquals(before + 1, pending());
        sdk.setBRemove(true);
        assertNull(sdk.analyze());
        assertEquals(before, pending());
    }

    @Test
    public void analyzeWithShowStatusGivesNoResult() throws Exception {
        OcrSDK sdk = new OcrSDK(entity("none", "TXT", 1, 1, 1, null));
        sdk.setShowStatus(true);
        assertNull(sdk.analyze());
    }
}

/*
 * Tests how DeliveryExcel's generate splits OCR text into item rows. Each row runs from a "No."
 * line to the line before the next one, reading stops at the TOTAL line, and a block whose line
 * count does not fit the fields is marked. Other tests check that wordIdx moves a row's start back
 * and how each match code compares a line.
 */
package calrenor.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import calrenor.ocr.example.DeliveryExcel;

public class OcrExcelTest {

    /**
     * JUnit 4 creates a new instance for each test method, so the form change in
     * wordIdxMovesTheRowStartBack does not reach other tests.
     */
    private final DeliveryExcel excel = new DeliveryExcel();

    @Test
    @SuppressWarnings("rawtypes")
    public void generateRunsEachRowToTheNextAndStopsAtTheStopLine() {
        // Indexes count from 0, with "DELIVERY NOTE" at 0, so row one spans 1 to 4; the "No. 9"
        // block after TOTAL is never read.
        List<Map> rows = excel.generate("DELIVERY NOTE\nNo. 1\nPen\n3\n500\nNo. 2\nInk\n4\nTOTAL\nNo. 9\nX\n", 0, 0);
        assertEquals(2, rows.size());
        Map first = rows.get(0);
        assertEquals(Arrays.asList(1, 4), Arrays.asList(first.get("strtIdx"), first.get("endIdx")));
        assertEquals(Arrays.asList("No. 1", "Pen", "3", "500", "N"),
                Arrays.asList(first.get("no"), first.get("name"), first.get("qty"), first.get("price"), first.get("errorYn")));
        // a short block skips the optional price
        Map second = rows.get(1);
        assertEquals(7, second.get("endIdx"));
        assertEquals(Arrays.asList("No. 2", "Ink", "4", "N"),
                Arrays.asList(second.get("no"), second.get("name"), second.get("qty"), second.get("errorYn")));
        assertFalse(second.containsKey("price"));
    }

    @Test
    @SuppressWarnings("rawtypes")
    public void generateMarksBlocksWithTooManyOrTooFewLines() {
        // The first block has five lines for four fields, and the second has only two lines while
        // three fields are required, so both get errorYn Y and the missing qty is an empty string.
        List<Map> rows = excel.generate("DELIVERY NOTE\nNo. 1\nPen\n3\n500\nextra\nNo. 2\nInk\n", 0, 0);
        assertEquals("Y", rows.get(0).get("errorYn"));
        assertEquals("Y", rows.get(1).get("errorYn"));
        assertEquals("", rows.get(1).get("qty"));
    }

    @Test
    @SuppressWarnings("rawtypes")
    public void wordIdxMovesTheRowStartBack() {
        excel.getExcelType("DELIVERY NOTE").getForm("No.").setWordIdx(1);
        // With wordIdx 1, each row starts one line before its "No." line: "No. 1" at index 2
        // starts row one at 1 ("Pen"), and "Ink" at 4 starts row two, so row one ends at 3.
        List<Map> rows = excel.generate("DELIVERY NOTE\nPen\nNo. 1\n3\nInk\nNo. 2\n4\n", 0, 0);
        assertEquals(Arrays.asList(1, 3), Arrays.asList(rows.get(0).get("strtIdx"), rows.get(0).get("endIdx")));
        assertEquals(Arrays.asList("Pen", "No. 1", "3"), rows.get(0).get("dataLines"));
        assertEquals(4, rows.get(1).get("strtIdx"));
        // a match on the first line starts there
        assertEquals(Arrays.asList("No. 1", "3", "DELIVERY NOTE"), excel.generate("No. 1\n3\nDELIVERY NOTE\n", 0, 0).get(0).get("dataLines"));
    }

    @Test
    public void generateGivesNullWhenNoTypeFits() {
        // Without "DELIVERY NOTE", generate returns null rather than an empty list.
        assertNull(excel.generate("INVOICE\nNo. 1\n", 0, 0));
    }

    @Test
    public void matchesFollowsTheMatchCode() {
        OcrExcelForm form = OcrExcelForm.builder().texts(new String[] {"No."}).build();
        form.setMatch("EQ");
        assertTrue(form.matches("No."));
        assertFalse(form.matches("No. 1"));
        form.setMatch("ST");
        assertTrue(form.matches("No. 1"));
        assertFalse(form.matches("Item No."));
        form.setMatch("EN");
        assertTrue(form.matches("Item No."));
        assertFalse(form.matches("No. 1"));
        form.setMatch("IN");
        assertTrue(form.matches("Item No. 1"));
        assertFalse(form.matches("Item 1"));
        // An unknown match code matches nothing, not even an exact line.
        form.setMatch("XX");
        assertFalse(form.matches("No."));
    }
}

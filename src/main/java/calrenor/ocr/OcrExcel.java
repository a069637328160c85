package calrenor.ocr;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;

/**
 * <pre> 상위 interface : calrenor.ocr.OcrExcel.java </pre>
 */
public interface OcrExcel {
    /**
     * <pre> 로그 객체를 지정 </pre>
     * @return Log
     */
    Log getLog();

    /**
     * <pre> 엑셀 양식 코드를 지정 </pre>
     * @return String
     */
    String getCode();

    /**
     * <pre> 저장된 엑셀 템플릿화일명을 지정 </pre>
     * @return String
     */
    String getTemplate();

    /**
     * <pre> 정의된 엑셀 처리형식을 지정 </pre>
     * @return OcrExcelType
     */
    OcrExcelType getExcelType(String content);

    /**
     * 엑셀내용 생성 함수
     * @param content
     * @param pageIdx
     * @param loopSeq
     * @return List
     */
    @SuppressWarnings("all")
    default List<Map> generate(String content, int pageIdx, int loopSeq) {
        // A null type means the content matches no defined form; the caller then adds no rows for
        // this page.
        OcrExcelType typeObj = getExcelType(content);
        if (typeObj == null) {
            return null; // 해당내용이 정의된 타입에 없습니다.
        }
        if (loopSeq == 0) {
            getLog().debug("EXCEL FORM TYPE = [" + getCode() + " => " + typeObj.getTypeCode() + "]");
        }

        /* 라인 분석 */
        Map<String, Object> row;
        String line;
        OcrExcelForm formObj;
        int index = 0;
        List<Map> rows = new ArrayList<>();     // 라인별 RAW DATA
        List<String> lines = new ArrayList<>(); // 데이터제어용 라인별 RAW DATA

        try (BufferedReader br = new BufferedReader(new StringReader(content))) {
            while ((line = br.readLine()) != null) {
                // The stop line and every line after it are excluded from both rows and lines.
                if (typeObj.isStop(line)) { // 중지조건
                    break;
                }
                lines.add(line);
                formObj = typeObj.getForm(line); // 분석할 엑셀 FORM

                if (formObj != null) {
                    row = new HashMap<>();
                    row.put("formObj", formObj);
                    row.put("realIdx", index);
                    // A row starts getWordIdx() lines before the line that matched the form, or at
                    // the first line when the match is within the first getWordIdx() lines.
                    row.put("strtIdx", Math.max(index - formObj.getWordIdx(), 0));
                    row.put("endIdx", 0);
                    row.put("dataCnt", 0);
                    row.put("errorYn", "N");
                    rows.add(row);
                }
                index++;
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // lastIndex is the number of lines kept, so the last row runs to the final kept line.
        setRows(rows, lines, index);
        return rows;
    }

    /**
     * <pre> rows 세팅 </pre>
     * @param rows
     * @param lines
     * @param lastIndex
     */
    @SuppressWarnings("all")
    default void setRows(List<Map> rows, List<String> lines, int lastIndex) {
        int eindex = 0;
        int sindex = 0;
        int dcount = 0;
        int i = 0;
        OcrExcelForm form;
        for (Map row : rows) {
            form = (OcrExcelForm) row.get("formObj");
            // Each row ends one line before the next row starts; the last row ends at lastIndex -
            // 1. With rows starting at 2 and 7 and 10 lines, the ranges are 2..6 and 7..9.
            eindex = (i == rows.size() - 1) ? lastIndex - 1 : (int) rows.get(i + 1).get("strtIdx") - 1;
            sindex = (int) row.get("strtIdx");
            dcount = eindex - sindex + 1;
            row.put("endIdx", eindex);
            row.put("dataCnt", dcount);
            setRowData(form, row, lines.subList(sindex, eindex + 1));
            i++;
        }
    }

    /**
     * <pre> Rows에 값 입력 </pre>
     * @param form
     * @param row
     * @param lines
     */
    @SuppressWarnings("all")
    default void setRowData(OcrExcelForm form, Map<String, Object> row, List<String> lines) {
        if (row == null) {
            return;
        }
        if (lines == null) {
            return;
        }

        int fcount = form.getFieldCount();    // 필드 총수
        int rcount = form.getRequiredCount(); // 필수 필드 총수
        int count = lines.size();
        int index = 0;
        String field;
        String value;
        row.put("dataLines", lines);

        // A block with more lines than fields, or fewer than the required fields, is marked as an
        // error but is still filled in.
        if (count > fcount || count < rcount) {
            row.put("errorYn", "Y");
        }

        for (OcrExcelField f : form.getFields()) {
            if (index > count) {
                break;
            }
            // When the block is shorter than the full field count, optional fields are skipped, so
            // the lines are given to required fields in order.
            if (!f.isRequired()) {
                if (count < fcount) {
                    continue;
                }
            }
            field = f.getField();
            value = "";
            // Fields past the last line get an empty string instead of being left unset.
            if (index >= 0 && index < count) {
                value = lines.get(index);
            }
            row.put(field, value);
            index ++;
        }
    }
}

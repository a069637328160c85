/*
 * Describes one form template: a set of keywords that identify a matching text line under one of
 * four match modes, plus an ordered field list that addField builds up. The count and lookup
 * methods treat a null field list as empty. Lombok generates the accessors, builder and
 * constructors.
 */
package calrenor.ocr;

import java.util.ArrayList;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OcrExcelForm {

    private String              code;
    private String[]            texts;      //头部特征：关键字，一般为抬头信息
    private int                 wordIdx;    //第几个位置
    private String              match;      //ST;IN;EQ;EN 表示 开头相同;包含;完全相同;结尾相同
    private List<OcrExcelField> fields;     //解析出来的字段列表


    public void addField(String field, String type, boolean required, String label) {
        if (fields == null) {
            // The list is created on first use, so a form built without fields can still have
            // fields added.
            fields = new ArrayList<OcrExcelField>();
        }
        fields.add(OcrExcelField.builder().field(field).label(label).type(type).required(required).build());
    }

    /**
     * 判断当前行数据是否满足关键词匹配
     */
    public boolean matches(String line) {
        if (texts == null) {
            return false;
        }
        // Returns on the first keyword that satisfies the mode. A null or unknown match value
        // matches nothing, so the result is false; e.g. ST with texts {"Invoice"} matches "Invoice
        // No.1".
        for (String text : texts) {
            if ("EQ".equals(match)) {
                if (line.equals(text)) {
                    return true;
                }
            } else if ("ST".equals(match)) {
                if (line.startsWith(text)) {
                    return true;
                }
            } else if ("EN".equals(match)) {
                if (line.endsWith(text)) {
                    return true;
                }
            } else if ("IN".equals(match)) {
                if (line.indexOf(text) >= 0) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取此模板配置的字段数量
     */
    public int getFieldCount() {
        if (fields == null) {
            return 0;
        }
        return fields.size();
    }

    /**
     * 获取此模板配置的必填字段数量
     */
    public int getRequiredCount() {
        if (fields == null) {
            return 0;
        }
        int cnt = 0;
        // For example, three fields with two required give 2.
        for(OcrExcelField f : fields) {
            if (f.isRequired()) {
                cnt++;
            }
        }
        return cnt;
    }

    public OcrExcelField getField(int index) {
        if (fields == null) {
            return null;
        }
        // A null list gives null, but an out-of-range index throws from List.get.
        return fields.get(index);
    }

}

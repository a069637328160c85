package calrenor.ocr;

/**
 * Callers pick a form per line via getForm and stop reading at isStop.
 */
public interface OcrExcelType {

    /**
     * 获取与当前行数据匹配的模板
     * @param line: 当前行数据
     */
    OcrExcelForm getForm(String line);

    /**
     * 读取结束标识，识别到后停止读取后续行数据
     * @param line: 当前行数据
     */
    boolean isStop(String line);

    /**
     * 模板类型标识
     */
    String getTypeCode();

}

package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

/**
 * Stand-in for the host platform's message of an operation about one row: level, text, the row's
 * primary key and its index in the operated rows.
 */
public class OperateErrorInfo {

    private ErrorLevel level = ErrorLevel.Error;
    private String message;
    private Object pkValue;
    private Integer dataEntityIndex;
    private String title;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String message, ErrorLevel level, Object pkValue) {
        this.message = message;
        this.level = level;
        this.pkValue = pkValue;
    }

    public ErrorLevel getLevel() {
        return level;
    }

    public void setLevel(ErrorLevel level) {
        this.level = level;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public Integer getDataEntityIndex() {
        return dataEntityIndex;
    }

    public void setDataEntityIndex(Integer dataEntityIndex) {
        this.dataEntityIndex = dataEntityIndex;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return level + (pkValue == null ? "" : " [" + pkValue + "]") + ": " + message;
    }
}

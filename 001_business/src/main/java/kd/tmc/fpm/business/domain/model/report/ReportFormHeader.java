/*
 * Holds one header item of an import or export file: its column, the row of its code, an optional
 * code and name, and the kind of information it carries. There are no setters, so every value is
 * fixed by one of the two constructors.
 */
package kd.tmc.fpm.business.domain.model.report;

import kd.tmc.fpm.business.domain.enums.ImportDataTypeEnum;

/**
 * 引入/引出文件的表头信息项：所在列、行，编码、名称及信息类型。
 * 表头按列排布，说明、编码、名称各占一行，row 为编码所在行。
 */
public class ReportFormHeader {

    /**
     * 所在列
     */
    private int col;

    /**
     * 编码所在行
     */
    private int row;

    /**
     * 编码
     */
    private String number;

    /**
     * 名称
     */
    private String name;

    /**
     * 信息类型
     */
    private ImportDataTypeEnum importDataTypeEnum;

    /**
     * 编码、名称由生成表头时再取的信息项，如页面维度、明细计划行数
     */
    public ReportFormHeader(int col, int row, ImportDataTypeEnum importDataTypeEnum) {
        // Passes null code and name to the full constructor, so getNumber and getName return null
        // for such items.
        this(col, row, null, null, importDataTypeEnum);
    }

    public ReportFormHeader(int col, int row, String number, String name, ImportDataTypeEnum importDataTypeEnum) {
        this.col = col;
        this.row = row;
        this.number = number;
        this.name = name;
        this.importDataTypeEnum = importDataTypeEnum;
    }

    public int getCol() {
        return col;
    }

    public int getRow() {
        return row;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public ImportDataTypeEnum getImportDataTypeEnum() {
        return importDataTypeEnum;
    }
}

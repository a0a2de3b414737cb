package kd.tmc.fpm.common.enums;

public enum CellDimTypeEnum {
    // 行
    ROWDIMS,
    // 列
    COLDIMS,
    // 报表字段
    DATADIMS,
    // 扩展维度
    EXTDIMS;

    /**
     * 根据序号获取对应枚举
     * @param ordinal 序号
     * @return CellDimTypeEnum
     */
    public static CellDimTypeEnum getCellDimType(int ordinal) {
        // The result depends on declaration order, so reordering or inserting constants changes
        // which type an ordinal gives; out of range returns null.
        for (CellDimTypeEnum type : values()) {
            if (type.ordinal() == ordinal) {
                return type;
            }
        }
        return null;
    }
}

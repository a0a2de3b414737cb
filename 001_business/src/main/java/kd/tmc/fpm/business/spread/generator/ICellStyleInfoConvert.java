package kd.tmc.fpm.business.spread.generator;

import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;

/**
 * 单元格样式处理接口
 */
public interface ICellStyleInfoConvert {

    /**
     * 生成辅助样式
     */
    AuxiliaryCellStyleInfo toAuxiliaryCellStyle(ReportCalcVal reportCalcVal, CellDimTypeEnum cellDimType);

    /**
     * 根据样式标记解析辅助样式
     */
    AuxiliaryCellStyleInfo toAuxiliaryCellStyle(String cellStyleMark);
}

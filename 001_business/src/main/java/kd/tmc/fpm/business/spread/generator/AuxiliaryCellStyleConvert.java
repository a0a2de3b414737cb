/*
 * Builds AuxiliaryCellStyleInfo objects in two directions: from a report value and its dimension
 * type, and back from a Base64 style mark written by AuxiliaryCellStyleInfo.toCellStyleMark. The
 * first path works out the alignment and copies flags from ReportCalcVal into the builder. The
 * second path decodes the mark into a BitSet and reads every field at the positions listed in
 * AuxiliaryCellStyleInfo.bitRangeMap. Both paths use that shared map, so a mark reads correctly
 * only while the layout matches the one used to write it.
 */
package kd.tmc.fpm.business.spread.generator;

import java.util.Base64;
import java.util.BitSet;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.domain.model.report.ReportCalcVal;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.enums.SpecialColorEnum;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;
import kd.tmc.fpm.spread.widget.style.HorizontalAlignEnum;
import kd.tmc.fpm.spread.widget.style.VerticalAlignEnum;

/**
 * 单元格样式标记的解析类
 */
public class AuxiliaryCellStyleConvert implements ICellStyleInfoConvert {
    /**
     * Works out horizontal alignment in two passes: the dimension type picks LEFT or keeps the
     * centred default, then the value type can replace that choice. The other fields are copied or
     * tested straight from reportCalcVal, and vertical alignment is always Center.
     */
    @Override
    public AuxiliaryCellStyleInfo toAuxiliaryCellStyle(ReportCalcVal reportCalcVal, CellDimTypeEnum cellDimType) {
        //水平对齐方式默认居中
        HorizontalAlignEnum horizontalAlign = HorizontalAlignEnum.Center;
        // Row header cells are left aligned only when they span at most one column; a row cell
        // with colSpan 2 keeps the centred default unless its value type changes it below.
        if (cellDimType == CellDimTypeEnum.ROWDIMS && reportCalcVal.getColSpan() <= 1) {
            horizontalAlign = HorizontalAlignEnum.LEFT;
        } else if (cellDimType == CellDimTypeEnum.DATADIMS) {
            horizontalAlign = HorizontalAlignEnum.LEFT;
        } else if (cellDimType == CellDimTypeEnum.EXTDIMS) {
            // For extended-dimension cells, only a TEXT cell whose display value is exactly "=="
            // stays centred; every other such cell goes left. getDisplayVal is called only for
            // TEXT cells, and there it must not be null.
            if (reportCalcVal.getValueType().getReportCellType() != ReportCellType.TEXT || !reportCalcVal.getDisplayVal().equals("==")) {
                horizontalAlign = HorizontalAlignEnum.LEFT;
            }
        }
        // The value type overrides the choice made from the dimension type. For example, an AMOUNT
        // cell in EXTDIMS ends up RIGHT although it was set LEFT above, and a DATE row cell ends
        // up centred.
        ReportCellType reportCellType = reportCalcVal.getValueType().getReportCellType();
        if (reportCellType == ReportCellType.AMOUNT || reportCellType == ReportCellType.PERCENT) {
            horizontalAlign = HorizontalAlignEnum.RIGHT;
        } else if (reportCellType == ReportCellType.DATE) {
            horizontalAlign = HorizontalAlignEnum.Center;
        }

        // Lock is the inverse of isEnable, and the span flags record only whether a span is above
        // one, not its size. The level is narrowed to short, and toCellStyleMark later accepts
        // only 0 to 31 for it.
        AuxiliaryCellStyleInfo auxiliaryCellStyle = new AuxiliaryCellStyleInfo
                .AuxiliaryCellStyleInfoBuilder()
                .setLock(!reportCalcVal.isEnable())
                .setSummary(reportCalcVal.isSummary())
                .setColSpanUp1(reportCalcVal.getColSpan() > 1)
                .setRowSpanUp1(reportCalcVal.getRowSpan() > 1)
                .setFormula(EmptyUtil.isNoEmpty(reportCalcVal.getFormula()))
                .setReferenceCell(reportCalcVal.isReferenceCell())
                .setEmptyValue(EmptyUtil.isEmpty(reportCalcVal.getValue()))
                .setReprotCellType(reportCalcVal.getValueType().getReportCellType())
                .setDisplayType(reportCalcVal.getDisplayType())
                .setCellDimType(cellDimType)
                .setVerticalAlign(VerticalAlignEnum.Center)
                .setHorizontalAlign(horizontalAlign)
                .setSpecialColor(reportCalcVal.getSpecialColor())
                .setLevel((short) reportCalcVal.getLevel())
                .build();
        return auxiliaryCellStyle;
    }

    /**
     * Reverses toCellStyleMark: each flag is one bit, each enum is a range holding its ordinal
     * plus one, and the level is a range holding its plain value.
     */
    @Override
    public AuxiliaryCellStyleInfo toAuxiliaryCellStyle(String cellStyleBitSetMark) {
        // A string that is not valid Base64 makes the decoder throw IllegalArgumentException. Bits
        // past the end of the decoded bytes read as false, so a short mark with no high bits set
        // still decodes.
        BitSet bitSet = BitSet.valueOf(Base64.getDecoder().decode(cellStyleBitSetMark));
        AuxiliaryCellStyleInfo auxiliaryCellStyle = new AuxiliaryCellStyleInfo
                .AuxiliaryCellStyleInfoBuilder()
                .setLock(bitSet.get(AuxiliaryCellStyleInfo.bitRangeMap.get("LOCK_BIT_MARK")[0]))
                .setSummary(bitSet.get(AuxiliaryCellStyleInfo.bitRangeMap.get("SUMMARY_BIT_MARK")[0]))
                .setColSpanUp1(bitSet.get(AuxiliaryCellStyleInfo.bitRangeMap.get("COLSPANUP1_BIT_MARK")[0]))
                .setRowSpanUp1(bitSet.get(AuxiliaryCellStyleInfo.bitRangeMap.get("ROWSPANUP1_BIT_MARK")[0]))
                .setFormula(bitSet.get(AuxiliaryCellStyleInfo.bitRangeMap.get("FORMULA_BIT_MARK")[0]))
                .setReferenceCell(bitSet.get(AuxiliaryCellStyleInfo.bitRangeMap.get("REFERENCE_BIT_MARK")[0]))
                .setEmptyValue(bitSet.get(AuxiliaryCellStyleInfo.bitRangeMap.get("EMPTYVAL_BIT_MARK")[0]))
                .setReprotCellType(new BitSetConverter<ReportCellType>(bitSet).getValue(bs -> {
                    // bs.get(from, to) copies the slice into a new BitSet that starts at index 0,
                    // so getMarkIndex sees range[0] as the first, most significant bit.
                    Integer[] range = AuxiliaryCellStyleInfo.bitRangeMap.get("REPORTCELLTYPE_BIT_MARK");
                    Integer markIndex = BitSetConverter.getMarkIndex(bs.get(range[0], range[range.length - 1] + 1), range.length);
                    // Zero means the field was null when encoded, since toCellStyleMark writes no
                    // bits for a null enum; otherwise the stored value is ordinal plus one.
                    // Example: bits 7-9 reading 0,1,1 give 3, so index 2 is passed to
                    // getReportCellType.
                    if (markIndex == 0) {
                        return null;
                    }
                    return ReportCellType.getReportCellType(markIndex - 1);
                }))
                .setDisplayType(new BitSetConverter<DisplayTypeEnum>(bitSet).getValue(bs -> {
                    Integer[] range = AuxiliaryCellStyleInfo.bitRangeMap.get("DISPLAYTYPE_BIT_MARK");
                    Integer markIndex = BitSetConverter.getMarkIndex(bs.get(range[0], range[range.length - 1] + 1), range.length);
                    if (markIndex == 0) {
                        return null;
                    }
                    return DisplayTypeEnum.getDisplayType(markIndex - 1);
                }))
                .setCellDimType(new BitSetConverter<CellDimTypeEnum>(bitSet).getValue(bs -> {
                    Integer[] range = AuxiliaryCellStyleInfo.bitRangeMap.get("CELLDIMTYPE_BIT_MARK");
                    Integer markIndex = BitSetConverter.getMarkIndex(bs.get(range[0], range[range.length - 1] + 1), range.length);
                    if (markIndex == 0) {
                        return null;
                    }
                    return CellDimTypeEnum.getCellDimType(markIndex - 1);
                }))
                .setVerticalAlign(new BitSetConverter<VerticalAlignEnum>(bitSet).getValue(bs -> {
                    // Vertical alignment has only two bits, so stored values run from 0 to 3 and
                    // at most three constants can round-trip.
                    Integer[] range = AuxiliaryCellStyleInfo.bitRangeMap.get("VERTICALALIGN_BIT_MARK");
                    Integer markIndex = BitSetConverter.getMarkIndex(bs.get(range[0], range[range.length - 1] + 1), range.length);
                    if (markIndex == 0) {
                        return null;
                    }
                    return VerticalAlignEnum.getVerticalAlign(markIndex - 1);
                }))
                .setHorizontalAlign(new BitSetConverter<HorizontalAlignEnum>(bitSet).getValue(bs -> {
                    // Horizontal alignment also has two bits, with the same limit of three
                    // constants.
                    Integer[] range = AuxiliaryCellStyleInfo.bitRangeMap.get("HORIZONALIGN_BIT_MARK");
                    Integer markIndex = BitSetConverter.getMarkIndex(bs.get(range[0], range[range.length - 1] + 1), range.length);
                    if (markIndex == 0) {
                        return null;
                    }
                    return HorizontalAlignEnum.getHorizontalAlign(markIndex - 1);
                }))
                .setSpecialColor(new BitSetConverter<SpecialColorEnum>(bitSet).getValue(bs -> {
                    // Special colour has four bits, so stored values go up to 15.
                    Integer[] range = AuxiliaryCellStyleInfo.bitRangeMap.get("SPECIALCOLOR_BIT_MARK");
                    Integer markIndex = BitSetConverter.getMarkIndex(bs.get(range[0], range[range.length - 1] + 1), range.length);
                    if (markIndex == 0) {
                        return null;
                    }
                    return SpecialColorEnum.getSpecialColor(markIndex - 1);
                }))
                .setLevel(new BitSetConverter<Short>(bitSet).getValue(bs -> {
                    // Level is stored without the plus-one offset, so zero decodes as level 0
                    // rather than null; five bits give 0 to 31.
                    Integer[] range = AuxiliaryCellStyleInfo.bitRangeMap.get("LEVEL_BIT_MARK");
                    Integer markIndex = BitSetConverter.getMarkIndex(bs.get(range[0], range[range.length - 1] + 1), range.length);
                    return markIndex.shortValue();
                }))
                .build();
        return auxiliaryCellStyle;
    }
}

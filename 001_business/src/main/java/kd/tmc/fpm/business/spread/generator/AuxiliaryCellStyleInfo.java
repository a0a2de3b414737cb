/*
 * Holds the style attributes of one report cell and turns them into two forms: a compact Base64
 * mark and a CellStyleInfo for the spreadsheet widget. Instances are made only through the nested
 * builder; the private constructor copies its values once, and nothing in the class changes them
 * afterwards. toCellStyleMark packs the flags and enum positions into cellStyleMarkSet at the
 * indices in bitRangeMap, and AuxiliaryCellStyleConvert reads the same indices to rebuild an
 * instance from such a mark. generateStyle works from the fields alone and does not use the bit
 * set.
 */
package kd.tmc.fpm.business.spread.generator;

import java.util.Base64;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.tmc.fpm.business.domain.enums.ReportCellType;
import kd.tmc.fpm.business.spread.generator.report.cell.ICellDisplayTypeStyleDeal;
import kd.tmc.fpm.common.enums.CellDimTypeEnum;
import kd.tmc.fpm.common.enums.SpecialColorEnum;
import kd.tmc.fpm.spread.widget.DisplayTypeEnum;
import kd.tmc.fpm.spread.widget.style.CellStyleInfo;
import kd.tmc.fpm.spread.widget.style.HorizontalAlignEnum;
import kd.tmc.fpm.spread.widget.style.VerticalAlignEnum;

/**
 * 单元格样式标记的bitSet结构：
 * 0：是否锁定（是：1，否：0）
 * 1：是否是合计（是：1，否：0）
 * 2：是否是列跨度大于1（是：1，否：0）
 * 3：是否是行跨度大于1（是：1，否：0）
 * 4：是否有公式（是：1，否：0）
 * 5：是否是引用单元格（是：1，否：0）
 * 6：单元格存储空值标记（是：1，否：0）
 * 7-9：单元格类型（枚举序号+1，0表示无）
 * 10-12：特殊单元格提示展示类型（枚举序号+1，0表示无）
 * 13-15：CellDimTypeEnum（枚举序号+1，0表示无）
 * 16-17：VerticalAlign（枚举序号+1，0表示无）
 * 18-19：HorizontalAlign（枚举序号+1，0表示无）
 * 20-23：SpecialColor（枚举序号+1，0表示无）
 * 24-28：层级（支持32层）
 */
public class AuxiliaryCellStyleInfo implements ICellDisplayTypeStyleDeal {
    /**
     * Shared table from field name to bit indices, read both by toCellStyleMark and by the decoder
     * in AuxiliaryCellStyleConvert. Each array holds consecutive indices in ascending order,
     * because both sides take the first and last element as the range bounds. Changing an entry
     * changes how marks already stored are read.
     */
    public static Map<String, Integer[]> bitRangeMap = new HashMap<>();

    static {
        bitRangeMap.put("LOCK_BIT_MARK", new Integer[]{0});
        bitRangeMap.put("SUMMARY_BIT_MARK", new Integer[]{1});
        bitRangeMap.put("COLSPANUP1_BIT_MARK", new Integer[]{2});
        bitRangeMap.put("ROWSPANUP1_BIT_MARK", new Integer[]{3});
        bitRangeMap.put("FORMULA_BIT_MARK", new Integer[]{4});
        bitRangeMap.put("REFERENCE_BIT_MARK", new Integer[]{5});
        bitRangeMap.put("EMPTYVAL_BIT_MARK", new Integer[]{6});
        bitRangeMap.put("REPORTCELLTYPE_BIT_MARK", new Integer[]{7, 8, 9});
        bitRangeMap.put("DISPLAYTYPE_BIT_MARK", new Integer[]{10, 11, 12});
        bitRangeMap.put("CELLDIMTYPE_BIT_MARK", new Integer[]{13, 14, 15});
        bitRangeMap.put("VERTICALALIGN_BIT_MARK", new Integer[]{16, 17});
        bitRangeMap.put("HORIZONALIGN_BIT_MARK", new Integer[]{18, 19});
        bitRangeMap.put("SPECIALCOLOR_BIT_MARK", new Integer[]{20, 21, 22, 23});
        bitRangeMap.put("LEVEL_BIT_MARK", new Integer[]{24, 25, 26, 27, 28});
    }

    /**
     * Index limit checked before a bit is written; the layout itself uses indices 0 to 28.
     */
    private static final int BITSET_LENGTH = 32;

    /**
     * Plain flags copied from the builder, each encoded as a single bit.
     */
    private boolean
            isLock,
            isSummary,
            isColSpanUp1,
            isRowSpanUp1,
            isFormula,
            isReferenceCell,
            isEmptyValue;


    /**
     * Indent level, encoded as its raw value in five bits, so only 0 to 31 can be encoded.
     */
    private short level;

    /**
     * The enum fields may be null; a null field writes no bits and decodes back as null.
     */
    private ReportCellType reprotCellType;
    private DisplayTypeEnum displayType;
    private CellDimTypeEnum cellDimType;
    private VerticalAlignEnum verticalAlign;
    private HorizontalAlignEnum horizontalAlign;
    private SpecialColorEnum specialColor;

    /**
     * Target of toCellStyleMark. Bits are only set there, never cleared, and the fields never
     * change after construction, so repeated calls set the same bits and return the same string.
     */
    private BitSet cellStyleMarkSet = new BitSet(BITSET_LENGTH);

    /**
     * 基于标记生成Base64编码的样式标记字符串
     */
    public String toCellStyleMark() {
        // A false flag leaves its bit clear, so only true values need writing.
        fillCellStyleMark(isLock, bitRangeMap.get("LOCK_BIT_MARK")[0]);
        fillCellStyleMark(isSummary, bitRangeMap.get("SUMMARY_BIT_MARK")[0]);
        fillCellStyleMark(isColSpanUp1, bitRangeMap.get("COLSPANUP1_BIT_MARK")[0]);
        fillCellStyleMark(isRowSpanUp1, bitRangeMap.get("ROWSPANUP1_BIT_MARK")[0]);
        fillCellStyleMark(isFormula, bitRangeMap.get("FORMULA_BIT_MARK")[0]);
        fillCellStyleMark(isReferenceCell, bitRangeMap.get("REFERENCE_BIT_MARK")[0]);
        fillCellStyleMark(isEmptyValue, bitRangeMap.get("EMPTYVAL_BIT_MARK")[0]);

        // Adding one keeps zero free to mean "not set". For example, a horizontal alignment with
        // ordinal 1 stores 2, written as bit 18 = 1 and bit 19 = 0.
        if (reprotCellType != null) {
            fillCellStyleMark(reprotCellType.ordinal() + 1, bitRangeMap.get("REPORTCELLTYPE_BIT_MARK"));
        }
        if (displayType != null) {
            fillCellStyleMark(displayType.ordinal() + 1, bitRangeMap.get("DISPLAYTYPE_BIT_MARK"));
        }
        if (cellDimType != null) {
            fillCellStyleMark(cellDimType.ordinal() + 1, bitRangeMap.get("CELLDIMTYPE_BIT_MARK"));
        }
        if (verticalAlign != null) {
            fillCellStyleMark(verticalAlign.ordinal() + 1, bitRangeMap.get("VERTICALALIGN_BIT_MARK"));
        }
        if (horizontalAlign != null) {
            fillCellStyleMark(horizontalAlign.ordinal() + 1, bitRangeMap.get("HORIZONALIGN_BIT_MARK"));
        }
        if (specialColor != null) {
            fillCellStyleMark(specialColor.ordinal() + 1, bitRangeMap.get("SPECIALCOLOR_BIT_MARK"));
        }
        // Level is written without the offset. A value above 31 or below zero makes
        // fillCellStyleMark throw, because its binary form no longer fits five bits.
        fillCellStyleMark(level, bitRangeMap.get("LEVEL_BIT_MARK"));

        // toByteArray is little-endian and drops trailing zero bytes, so the encoded length
        // depends on the highest set bit; BitSet.valueOf on the decoding side reads the missing
        // bits as false.
        return Base64.getEncoder().encodeToString(cellStyleMarkSet.toByteArray());
    }


    /**
     * Builds the widget style straight from the fields. Background is chosen in rising priority:
     * dimension type, then reference cell, then special colour. The display-type handler runs
     * last, so anything it sets on cellStyle replaces those choices.
     */
    public CellStyleInfo generateStyle() {
        CellStyleInfo cellStyle = new CellStyleInfo();
        cellStyle.setHa(horizontalAlign);
        cellStyle.setVa(verticalAlign);
        cellStyle.setL(isLock);

        // Summary cells are always indented one step, whatever their own level. For example, a
        // summary at level 3 gets 1, and a non-summary at level 3 gets 3.
        int level = this.level;
        if (isSummary) {
            level = 1;
        }
        // Negative levels are clamped to zero.
        cellStyle.setTi(level >= 1 ? level : 0);

        // Row and column header cells always get a fixed background. Data cells get one only when
        // locked or formula-driven, and extended cells only when locked; any other dimension type
        // leaves it unset.
        if (cellDimType == CellDimTypeEnum.ROWDIMS) {
            cellStyle.setBkc("#EDF1F4");
        } else if (cellDimType == CellDimTypeEnum.COLDIMS) {
            cellStyle.setBkc("#D0D5DC");
        } else if (cellDimType == CellDimTypeEnum.DATADIMS) {
            if (isLock || isFormula) {
                cellStyle.setBkc("#F5F5F5");
            }
        } else if (cellDimType == CellDimTypeEnum.EXTDIMS) {
            if (isLock) {
                cellStyle.setBkc("#FCE4D6");
            }
        }

        // Reference cells get their own background everywhere except in column headers, replacing
        // the dimension colour set above.
        if (this.isReferenceCell && this.cellDimType != CellDimTypeEnum.COLDIMS) {
            cellStyle.setBkc("#EAF9FF");//引用单元格背景色
        }
        if (this.reprotCellType == ReportCellType.AMOUNT && isEmptyValue) {
            cellStyle.setFrc("#999999");//空值金额单元格的前景色
        }
        // A special colour wins over both earlier background choices.
        if (specialColor != null) {
            cellStyle.setBkc(specialColor.getColor());
        }
        // A null or NORMAR display type goes to normal, and WARNING, ERROR and MUSTRECORD each go
        // to their own handler from ICellDisplayTypeStyleDeal; any other value calls none of them.
        if (displayType != null && DisplayTypeEnum.NORMAR != displayType) {
            if (displayType != null && DisplayTypeEnum.WARNING == displayType) {
                warning(cellStyle);
            } else if (displayType != null && DisplayTypeEnum.ERROR == displayType) {
                error(cellStyle);
            } else if (displayType != null && DisplayTypeEnum.MUSTRECORD == displayType) {
                mustRecord(cellStyle);
            }
        } else {
            normal(cellStyle);
        }



        // The number format follows the cell type only; a null or other type leaves the format
        // unset.
        if (this.reprotCellType == ReportCellType.AMOUNT) {
            cellStyle.setFm("#,##0.00");
        } else if (this.reprotCellType == ReportCellType.DATE) {
            cellStyle.setFm("yyyy/MM/dd");
        } else if (this.reprotCellType == ReportCellType.TEXT) {
            cellStyle.setFm("@");
        }else if (this.reprotCellType == ReportCellType.PERCENT) {
            cellStyle.setFm("#,##0.0000%");
        }
        return cellStyle;
    }


    /**
     * Writes a value into a range as binary, with the most significant bit at the lowest index,
     * matching BitSetConverter.getMarkIndex. Example: 5 into bits 7-9 is "101", which sets bits 7
     * and 9.
     */
    private void fillCellStyleMark(int ordinal, Integer[] range) {
        int start = range[0];
        int end = range[range.length - 1];

        if (start > BITSET_LENGTH) {
            throw new KDBizException(String.format("Exceed BitSet max length: currentInx=%d, maxInx=%d", start, BITSET_LENGTH));
        }

        String binaryStr = Integer.toBinaryString(ordinal);
        // A value that needs more bits than the range holds is rejected instead of spilling into
        // the next field. For example, 4 is "100" and cannot go into a two-bit alignment range.
        if (binaryStr.length() > end - start + 1) {
            throw new KDBizException(String.format("BitSet Save OutFlow: ordinal=%d, binary=%s, allocation range [%d, %d]", ordinal, binaryStr, start, end));
        }
        // Left-pads with zeros to the range width so that each character maps to one index; for
        // example, 1 in three bits becomes "001".
        if (binaryStr.length() < end - start + 1) {
            StringBuffer sb = new StringBuffer(binaryStr);
            while (sb.length() < end - start + 1) {
                sb = sb.insert(0, "0");
            }
            binaryStr = sb.toString();
        }

        // Only '1' characters set bits; the zero positions rely on the set starting clear.
        for (int inx = start; inx <= end; inx++) {
            char ch = binaryStr.charAt(inx - start);
            if (ch == '1') {
                cellStyleMarkSet.set(inx);
            }
        }
    }

    /**
     * Single-bit form of the method above, used for the boolean flags.
     */
    private void fillCellStyleMark(boolean flag, int inx) {
        if (inx > BITSET_LENGTH) {
            throw new KDBizException(String.format("Exceed BitSet max length: currentInx=%d, maxInx=%d", inx, BITSET_LENGTH));
        }
        if (flag) {
            cellStyleMarkSet.set(inx);
        }
    }


    /**
     * Private, so instances come only from the builder; it copies every builder value once.
     */
    private AuxiliaryCellStyleInfo(AuxiliaryCellStyleInfoBuilder builder) {
        this.specialColor = builder.specialColor;
        this.cellDimType = builder.cellDimType;
        this.reprotCellType = builder.reprotCellType;
        this.displayType = builder.displayType;
        this.horizontalAlign = builder.horizontalAlign;
        this.isColSpanUp1 = builder.isColSpanUp1;
        this.isLock = builder.isLock;
        this.isRowSpanUp1 = builder.isRowSpanUp1;
        this.isSummary = builder.isSummary;
        this.level = builder.level;
        this.verticalAlign = builder.verticalAlign;
        this.isEmptyValue = builder.isEmptyValue;
        this.isFormula = builder.isFormula;
        this.isReferenceCell = builder.isReferenceCell;
    }


    /**
     * Mutable builder whose setters return it for chaining and may be called in any order. Any
     * setter not called leaves false, zero or null, which toCellStyleMark writes as clear bits.
     */
    public static class AuxiliaryCellStyleInfoBuilder {
        private boolean isLock;
        private boolean isSummary;
        private boolean isColSpanUp1;
        private boolean isRowSpanUp1;
        private boolean isFormula;
        private boolean isReferenceCell;
        private boolean isEmptyValue;

        private ReportCellType reprotCellType;
        private DisplayTypeEnum displayType;
        private CellDimTypeEnum cellDimType;
        private VerticalAlignEnum verticalAlign;
        private HorizontalAlignEnum horizontalAlign;
        private short level;
        private SpecialColorEnum specialColor;


        /**
         * Each call creates a new instance from the builder's current values, so one builder can
         * produce several instances.
         */
        public AuxiliaryCellStyleInfo build() {
            return new AuxiliaryCellStyleInfo(this);
        }


        public AuxiliaryCellStyleInfoBuilder setReprotCellType(ReportCellType reprotCellType) {
            this.reprotCellType = reprotCellType;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setDisplayType(DisplayTypeEnum displayType) {
            this.displayType = displayType;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setCellDimType(CellDimTypeEnum cellDimType) {
            this.cellDimType = cellDimType;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setVerticalAlign(VerticalAlignEnum verticalAlign) {
            this.verticalAlign = verticalAlign;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setHorizontalAlign(HorizontalAlignEnum horizontalAlign) {
            this.horizontalAlign = horizontalAlign;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setLock(boolean isLock) {
            this.isLock = isLock;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setSummary(boolean isSummary) {
            this.isSummary = isSummary;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setLevel(short level) {
            this.level = level;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setColSpanUp1(boolean isColSpanUp1) {
            this.isColSpanUp1 = isColSpanUp1;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setRowSpanUp1(boolean isRowSpanUp1) {
            this.isRowSpanUp1 = isRowSpanUp1;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setSpecialColor(SpecialColorEnum specialColor) {
            this.specialColor = specialColor;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setFormula(boolean isFormula) {
            this.isFormula = isFormula;
            return this;
        }
        public AuxiliaryCellStyleInfoBuilder setReferenceCell(boolean isReferenceCell) {
            this.isReferenceCell = isReferenceCell;
            return this;
        }

        public AuxiliaryCellStyleInfoBuilder setEmptyValue(boolean isEmptyValue) {
            this.isEmptyValue = isEmptyValue;
            return this;
        }
    }
}

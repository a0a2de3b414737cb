/*
 * Maps one query row of the adjust entry to an AdjustAmtInfo keyed by currency and two custom page
 * members, and copies the in, out and balance sums onto it; a row with no amount unit yields null
 * instead.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Objects;

import kd.bos.algo.Row;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.model.report.AdjustAmtInfo;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * @Description 调整金额数据-转换器
 */
public class AdjustAmtInfoConverter implements IConverter<AdjustAmtInfo, Row> {

    @Override
    public AdjustAmtInfo convert(Row row) {
        // 从行数据中提取关键字段
        Long currencyId = row.getLong(String.join(".", "adjust_entryentity", "adjust_currency"));
        Long pageMember1 = row.getLong(String.join(".", "adjust_entryentity", "adjust_custompage1"));
        Long pageMember2 = row.getLong(String.join(".", "adjust_entryentity", "adjust_custompage2"));
        String amtUnit = row.getString(String.join(".", "adjust_entryentity", "adjust_amtunit"));
        // Without a unit no info is built, so callers must expect null, and the ids read above are
        // dropped.
        if (Objects.isNull(amtUnit)) {
            return null;
        }
        AdjustAmtInfo adjustAmtInfo = new AdjustAmtInfo(new AdjustAmtInfo.CombinationKey(currencyId, pageMember1, pageMember2),
                AmountUnit.getByNumber(amtUnit));
        adjustAmtInfo.setAdjustSumAmtIn(row.getBigDecimal(String.join(".", "adjust_entryentity", "adjust_adjustsumamtin")));
        adjustAmtInfo.setAdjustSumAmtOut(row.getBigDecimal(String.join(".", "adjust_entryentity", "adjust_adjustsumamtout")));
        adjustAmtInfo.setAdjustSumAmtBal(row.getBigDecimal(String.join(".", "adjust_entryentity", "adjust_adjustsumamtbal")));
        return adjustAmtInfo;
    }
}

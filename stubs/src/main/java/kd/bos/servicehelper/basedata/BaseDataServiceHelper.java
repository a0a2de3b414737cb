package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the host platform's base data service: exchange rates from the stored rate rows
 * (entity "bd_exrate_tree": rate table, source currency, target currency, rate, effective and
 * expiry dates).
 */
public class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    /**
     * The rate from the source currency to the target currency in the rate table on the date:
     * 1 for the same currency; else the stored rate in effect on that date (the latest effective
     * one), or the inverse of the opposite rate; null when neither is stored.
     */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long sourceCurrencyId, Long targetCurrencyId, Date date) {
        if (sourceCurrencyId != null && sourceCurrencyId.equals(targetCurrencyId)) {
            return BigDecimal.ONE;
        }
        BigDecimal rate = findRate(exRateTableId, sourceCurrencyId, targetCurrencyId, date);
        if (rate != null) {
            return rate;
        }
        BigDecimal inverse = findRate(exRateTableId, targetCurrencyId, sourceCurrencyId, date);
        if (inverse != null && inverse.signum() != 0) {
            return BigDecimal.ONE.divide(inverse, 10, java.math.RoundingMode.HALF_UP);
        }
        return null;
    }

    private static BigDecimal findRate(Long tableId, Long from, Long to, Date date) {
        QFilter filter = new QFilter("exctable", "=", tableId)
                .and("orgcur", "=", from)
                .and("cur", "=", to);
        if (date != null) {
            filter.and("effectdate", "<=", date);
        }
        DynamicObjectCollection rows = QueryServiceHelper.query("bd_exrate_tree", "excval,effectdate,expirydate",
                new QFilter[]{filter}, "effectdate desc");
        for (DynamicObject row : rows) {
            Date expiry = row.getDate("expirydate");
            if (date == null || expiry == null || !expiry.before(date)) {
                return row.getBigDecimal("excval");
            }
        }
        return null;
    }
}

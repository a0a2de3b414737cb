/*
 * Picks an IMemberConverter by DimensionType. PERIOD, ORG, SUBJECTS, METRIC and CURRENCY each get
 * their own converter, while null and every other type get DefaultMemberConverter. A new converter
 * instance is returned on every call.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Objects;

import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.mvc.converter.member.AccountMemberConverter;
import kd.tmc.fpm.business.mvc.converter.member.CurrencyMemberConverter;
import kd.tmc.fpm.business.mvc.converter.member.DefaultMemberConverter;
import kd.tmc.fpm.business.mvc.converter.member.IMemberConverter;
import kd.tmc.fpm.business.mvc.converter.member.MetricMemberConverter;
import kd.tmc.fpm.business.mvc.converter.member.OrgMemberConverter;
import kd.tmc.fpm.business.mvc.converter.member.PeriodMemberConverter;

/**
 * description: 成员转换器 工厂
 *
 */
public class MemberConverterFactory {
    /**
     * 根据维度类型返回不同的成员转换器
     */
    public static IMemberConverter createMemberConverterByDimType(DimensionType dimensionType) {
        // This check must come before the switch, since switching on a null enum throws
        // NullPointerException.
        if (Objects.isNull(dimensionType)) {
            return new DefaultMemberConverter();
        }

        switch (dimensionType) {
            case PERIOD:
                return new PeriodMemberConverter();
            case ORG:
                return new OrgMemberConverter();
            case SUBJECTS:
                return new AccountMemberConverter();
            case METRIC:
                return new MetricMemberConverter();
            case CURRENCY:
                return new CurrencyMemberConverter();
            // Any dimension type not listed above, including ones added later, falls back to the
            // default converter.
            default:
                return new DefaultMemberConverter();
        }
    }
}

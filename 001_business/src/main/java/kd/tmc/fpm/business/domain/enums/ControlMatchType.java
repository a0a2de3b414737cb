/*
 * Defines how a control rule condition value is matched against a target, with each constant
 * supplying its own match body. EQUALS compares normalized string forms, while CONTAIN treats a
 * PeriodMember target as a date range and any other target as text to search. getByNumber turns a
 * stored code back into a constant.
 */
package kd.tmc.fpm.business.domain.enums;

import java.util.Date;
import java.util.Objects;

import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 * 控制规则条件匹配类型
 *
 */
public enum ControlMatchType implements IMatch, ITypeEnum {

    EQUALS("EQUALS") {
        /**
         * 等于匹配
         */
        @Override
        public boolean match(String source, Object target) {
            // Source and target are each normalized by StringHelper before Objects.equals compares
            // them.
            return Objects.equals(StringHelper.getStringValue(source), StringHelper.trimIfString(target));
        }
    },

    CONTAIN("CONTAIN") {
        /**
         * 包含匹配
         */
        @Override
        public boolean match(String source, Object target) {
            return doMatch(source, target);
        }

        private boolean doMatch(String source, Object target) {
            // An empty source never matches, whatever the target.
            if (EmptyUtil.isEmpty(source)) {
                return false;
            }
            if (target instanceof PeriodMember) {
                // 如果是期间，在此处设置匹配规则
                PeriodMember periodMember = (PeriodMember) target;
                // 首先将source的时间转换一下变成标准的yyyy-MM-dd格式
                Date date = DateUtils.stringToDate(StringHelper.getStringValue(source), "yyyy-MM-dd");
                if (date == null) {
                    return false;
                }
                // 取开始时间和结束时间
                Date startDate = periodMember.getStartDate();
                Date endDate = periodMember.getEndDate();
                if (Objects.isNull(startDate) || Objects.isNull(endDate)) {
                    return false;
                }
                // Both bounds are formatted with their time and re-parsed with the date-only
                // pattern, the same pattern used for the source date, before comparing.
                startDate = DateUtils.stringToDate(DateUtils.formatString(startDate, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd");
                endDate = DateUtils.stringToDate(DateUtils.formatString(endDate, "yyyy-MM-dd HH:mm:ss"), "yyyy-MM-dd");
                // Bounds are inclusive: only a date strictly before the start or strictly after
                // the end fails, so a source on the end day matches.
                if (date.before(startDate)) {
                    return false;
                }
                if (date.after(endDate)) {
                    return false;
                }
                return true;
            } else {
                // Plain substring test, so source "01" matches target "A01".
                return StringHelper.getStringValue(target).contains(StringHelper.getStringValue(source));
            }
        }
    };

    private String number;

    ControlMatchType(String number) {
        this.number = number;
    }

    @Override
    public String getNumber() {
        return this.number;
    }

    public static ControlMatchType getByNumber(String number) {
        for (ControlMatchType type : ControlMatchType.values()) {
            if (number.equalsIgnoreCase(type.getNumber())) {
                return type;
            }
        }
        return null;
    }
}

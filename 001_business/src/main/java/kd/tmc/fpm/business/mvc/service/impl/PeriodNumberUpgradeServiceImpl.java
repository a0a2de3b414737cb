/*
 * Rewrites the number of each period-dimension member so that it starts with a prefix built from
 * its report type. updateData walks every body system, loads that system's period members and
 * reads the report cycle and report type from each member's reporttype object. getPrefix turns
 * that pair into flags on a fresh PeriodParamInfo, and getNumber turns the flags into '_'-joined
 * segments. The part of the old number from its '_Y' or '_FY' marker onward is kept after the new
 * prefix, and the changed members are saved once per system.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.mvc.service.IUpgradeService;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.OrgReportTypeCycleEnum;
import kd.tmc.fpm.common.enums.OrgReportTypeEnum;

public class PeriodNumberUpgradeServiceImpl implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(PeriodNumberUpgradeServiceImpl.class);

    /**
     * Segment codes that getNumber joins with '_', putting the coarser period first; for example Y
     * and M give 'Y_M'.
     */
    public static final String PREFIX_Y = "Y";

    public static final String PREFIX_HY = "HY";

    public static final String PREFIX_SE = "Q";

    public static final String PREFIX_M = "M";

    public static final String PREFIX_TD = "TD";

    public static final String PREFIX_MW = "MW";

    public static final String PREFIX_YW = "YW";

    public static final String PREFIX_D = "D";

    @Override
    public void updateData() {
        logger.info("[PeriodNumberUpgradeServiceImpl] >>>> 期间编码数据开始升级... ");
        String newReferencePosProp = String.join(",", "number", "id");
        // An empty filter array loads every body system; of the two fields read, only the primary
        // key is used below.
        DynamicObject[] systemList =
                TmcDataServiceHelper.load("fpm_bodysysmanage", newReferencePosProp, new QFilter[] {});
        for (DynamicObject sys : systemList) {
            // Only members of this system whose dimension type is the period dimension are
            // considered.
            DynamicObject[] periodMembers =
                    BusinessDataServiceHelper.load("fpm_member", "id,number,reporttype",
                            new QFilter[] {new QFilter("bodysystem", "=", sys.getPkValue()),
                                    new QFilter("dimtype", "=", DimsionEnums.PERIOD.getNumber())});
            // The list is built per system, so each SaveServiceHelper.update call holds the
            // members of one system, and the call is made even when the list is empty.
            List<DynamicObject> updateList = new ArrayList<>();
            for (DynamicObject periodMember : periodMembers) {

                // 组装前缀
                DynamicObject reportType = periodMember.getDynamicObject("reporttype");
                // A member without a report type, or whose report type has no detail type, keeps
                // its number unchanged.
                if (Objects.isNull(reportType)) {
                    continue;
                }
                String actType = reportType.getString("orgreportcycle");
                String detailType = reportType.getString("orgreporttype");

                if (StringUtils.isEmpty(detailType)) {
                    continue;
                }

                String prefix = getPrefix(actType, detailType);
                String number = periodMember.getString("number");
                // The suffix starts at the first '_Y', or failing that at the first '_FY'. An
                // index of 0 is treated as not found, so a marker at the very start does not
                // count, and such numbers are skipped just like numbers with no marker.
                int yIndex = number.indexOf("_Y");
                int fyIndex = number.indexOf("_FY");

                int finalIndex = yIndex > 0 ? yIndex : (fyIndex > 0 ? fyIndex : -1);
                if (finalIndex < 0) {
                    continue;
                }
                // For example, number 'ABC_FY2024' with prefix 'Y_Q' gives the suffix '_FY2024'
                // and the new number 'Y_Q_FY2024'.
                String substringNumber = number.substring(finalIndex);
                String finalNumber = prefix + substringNumber;
                logger.info("[PeriodNumberUpgradeServiceImpl] >>>> 体系[{}]，更新前:[{}]，更新后:[{}]", sys.getPkValue(), number, finalNumber);
                // The update is queued on a new object that carries only the primary key and the
                // new number, not on the loaded member.
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("fpm_member");
                dynamicObject.set("id", periodMember.getPkValue());
                dynamicObject.set("number", finalNumber);
                updateList.add(dynamicObject);
            }
            SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
        }
        logger.info("[PeriodNumberUpgradeServiceImpl] >>>> 期间编码数据升级结束... ");
    }

    /**
     * Maps a report cycle and an organisation report type to flags. A has flag marks the finest
     * period level, and an In flag marks the coarser level to write in front of it. A cycle with
     * an empty type selects that cycle's own level alone. A type not handled under its cycle
     * leaves every flag false, so getNumber returns an empty string. For example, cycle YEAR with
     * type MONTH sets hasMonth and yearInMonth, which gives 'Y_M'.
     */
    private String getPrefix(String reportCycle, String orgReportType) {
        PeriodParamInfo paramInfo = new PeriodParamInfo();
        if (OrgReportTypeCycleEnum.YEAR.getValue().equals(reportCycle)) {
            if (EmptyUtil.isEmpty(orgReportType)) {
                paramInfo.setHasYear(true);
            } else if (OrgReportTypeEnum.HALFYEAR.getValue().equals(orgReportType)) {
                paramInfo.setHasHalfYear(true);
                paramInfo.setYearInHYear(true);
            } else if (OrgReportTypeEnum.QUARTER.getValue().equals(orgReportType)) {
                paramInfo.setHasQuarter(true);
                paramInfo.setYearInQuarter(true);
            } else if (OrgReportTypeEnum.MONTH.getValue().equals(orgReportType)) {
                paramInfo.setHasMonth(true);
                paramInfo.setYearInMonth(true);
            }
        }
        if (OrgReportTypeCycleEnum.HALFYEAR.getValue().equals(reportCycle)) {
            if (EmptyUtil.isEmpty(orgReportType)) {
                paramInfo.setHasHalfYear(true);
            } else if (OrgReportTypeEnum.QUARTER.getValue().equals(orgReportType)) {
                paramInfo.setHasQuarter(true);
                paramInfo.setHalfYearInQuarter(true);
            } else if (OrgReportTypeEnum.MONTH.getValue().equals(orgReportType)) {
                paramInfo.setHasMonth(true);
                paramInfo.setHalfyearinMonth(true);
            }
        }
        if (OrgReportTypeCycleEnum.QUARTER.getValue().equals(reportCycle)) {
            if (EmptyUtil.isEmpty(orgReportType)) {
                paramInfo.setHasQuarter(true);
            } else if (OrgReportTypeEnum.MONTH.getValue().equals(orgReportType)) {
                paramInfo.setHasMonth(true);
                paramInfo.setQuarterinMonth(true);
            }
        }
        if (OrgReportTypeCycleEnum.MONTH.getValue().equals(reportCycle)) {
            if (EmptyUtil.isEmpty(orgReportType)) {
                paramInfo.setHasMonth(true);
            } else if (OrgReportTypeEnum.DAY.getValue().equals(orgReportType)) {
                paramInfo.setHasDay(true);
                paramInfo.setMonthInDay(true);
            } else if (OrgReportTypeEnum.WEEK.getValue().equals(orgReportType)) {
                paramInfo.setHasMonthWeek(true);
                paramInfo.setMonthInMonthWeek(true);
            } else if (OrgReportTypeEnum.TEN.getValue().equals(orgReportType)) {
                paramInfo.setMonthInTenday(true);
                paramInfo.setHastenDay(true);
            }
        }
        if (OrgReportTypeCycleEnum.TEN.getValue().equals(reportCycle)) {
            if (EmptyUtil.isEmpty(orgReportType)) {
                paramInfo.setHastenDay(true);
            } else if (OrgReportTypeEnum.DAY.getValue().equals(orgReportType)) {
                paramInfo.setHasDay(true);
                paramInfo.setTenDayInDay(true);
            }
        }
        if (OrgReportTypeCycleEnum.WEEK.getValue().equals(reportCycle)) {
            if (EmptyUtil.isEmpty(orgReportType)) {
                paramInfo.setHasMonthWeek(true);
            } else if (OrgReportTypeEnum.DAY.getValue().equals(orgReportType)) {
                paramInfo.setHasDay(true);
                paramInfo.setMonthWeekInDay(true);
            }
        }
        // A DAY cycle selects the day level whatever the report type is, with no segment in front
        // of it.
        if (OrgReportTypeCycleEnum.DAY.getValue().equals(reportCycle)) {
            paramInfo.setHasDay(true);
        }
        return getNumber(paramInfo);
    }

    /**
     * Each level check overwrites prefix, so when several has flags are set, the one checked last
     * wins. The checks run in the order year, half year, quarter, month, ten days, year week,
     * month week, day.
     */
    private String getNumber(PeriodParamInfo paramInfo) {
        /**
         * 创建编码规则:
         * 年-Y
         * 半年-Y_HY
         * 季-Y_Q
         * 月-Y_M
         * 旬-M_TD
         * 年-周-YW
         * 月-周-M_MW
         * 天-D
         * 天-月-M_D
         * 天-旬-TD_D
         * 天-月-周-MW_D
         * 天-年-周-YW_D
         */
        String prefix = "";
        if (paramInfo.isHasYear()) {
            prefix = PREFIX_Y;
        }
        if (paramInfo.isHasHalfYear()) {
            String pre = PREFIX_HY;
            if (paramInfo.isYearInHYear()) {
                pre = PREFIX_Y + "_" + pre;
            }
            prefix = pre;
        }
        if (paramInfo.isHasQuarter()) {
            String pre = PREFIX_SE;
            if (paramInfo.isHalfYearInQuarter()) {
                pre = PREFIX_HY + "_" + pre;
            }
            if (paramInfo.isYearInQuarter()) {
                pre = PREFIX_Y + "_" + pre;
            }
            prefix = pre;
        }
        // Within a level, segments are prepended one at a time, so a segment added later ends up
        // further left. If quarterinMonth and yearInMonth were both set, 'M' would become 'Q_M'
        // and then 'Y_Q_M'.
        if (paramInfo.isHasMonth()) {
            String pre = PREFIX_M;
            if (paramInfo.isQuarterinMonth()) {
                pre = PREFIX_SE + "_" + pre;
            }
            if (paramInfo.isHalfyearinMonth()) {
                pre = PREFIX_HY + "_" + pre;
            }
            if (paramInfo.isYearInMonth()) {
                pre = PREFIX_Y + "_" + pre;
            }
            prefix = pre;
        }

        // Cycle MONTH with type TEN sets both ten-day flags and yields 'M_TD'; cycle TEN with an
        // empty type yields 'TD'.
        if (paramInfo.isHastenDay()) {
            String pre = PREFIX_TD;
            if (paramInfo.isMonthInTenday()) {
                pre = PREFIX_M + "_" + pre;
            }
            prefix = pre;
        }

        if (paramInfo.isHasYearWeek()) {
            prefix = PREFIX_YW;
        }

        // Cycle MONTH with type WEEK yields 'M_MW'; cycle WEEK with an empty type yields 'MW'.
        if (paramInfo.isHasMonthWeek()) {
            String pre = PREFIX_MW;
            if (paramInfo.isMonthInMonthWeek()) {
                pre = PREFIX_M + "_" + pre;
            }
            prefix = pre;
        }
        // At most one coarser segment goes before D. A year week takes precedence over a month
        // week, which takes precedence over ten days, and the month is prepended only when none of
        // these is set. So cycle WEEK with type DAY gives 'MW_D', cycle TEN with type DAY gives
        // 'TD_D' and cycle MONTH with type DAY gives 'M_D'.
        if (paramInfo.isHasDay()) {
            String pre = PREFIX_D;
            if (paramInfo.isYearWeekInDay()) {
                pre = PREFIX_YW + "_" + pre;
            } else {
                if (paramInfo.isMonthWeekInDay()) {
                    pre = PREFIX_MW + "_" + pre;
                    if (paramInfo.isMonthInDay()) {

                    }
                } else {
                    if (paramInfo.isTenDayInDay()) {
                        pre = PREFIX_TD + "_" + pre;
                        if (paramInfo.isMonthInDay()) {

                        }
                    } else {
                        if (paramInfo.isMonthInDay()) {
                            pre = PREFIX_M + "_" + pre;
                        }
                    }
                }
            }

            prefix = pre;
        }
        return prefix;
    }
}

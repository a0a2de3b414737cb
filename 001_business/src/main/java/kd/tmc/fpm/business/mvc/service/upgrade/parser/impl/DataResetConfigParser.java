/*
 * Builds a DataResetConfig from the string map of upgrade parameters. The date range is required
 * and read first, so a missing or unparsable date throws before any lookup query runs. Systems,
 * bills, report types, batch size and the reset, ignore and logger flags are optional. Systems and
 * report types accept ids and numbers mixed in one comma list, and numbers are resolved to ids by
 * querying their entities.
 */
package kd.tmc.fpm.business.mvc.service.upgrade.parser.impl;

import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.upgrade.DataResetConfig;
import kd.tmc.fpm.business.mvc.service.upgrade.parser.IConfigParser;
import kd.tmc.fpm.business.service.rpc.param.IParam;
import kd.tmc.fpm.common.helper.StringHelper;

/**
 *  [数据重置]报表数据 配置解析
 */
public class DataResetConfigParser implements IConfigParser<DataResetConfig> {
    @Override
    public DataResetConfig parse(IParam param) {
        DataResetConfig dataResetConfig = new DataResetConfig();
        dataResetConfig.setStartDate(getStartDate(param));
        dataResetConfig.setEndDate(getEndDate(param));
        initSystemInfo(dataResetConfig, param);
        initBillId(dataResetConfig, param);
        initBatchSize(dataResetConfig, param);
        initReportTypeId(dataResetConfig, param);
        initOther(dataResetConfig, param);
        return dataResetConfig;
    }

    /**
     * Each comma-separated token that parses as a long is added as an id; any other token is
     * collected as a report type number, and all numbers are resolved in one query on
     * fpm_orgreporttype. Example: "100,ABC" adds 100 directly, then the id of the type numbered
     * ABC if one exists. Tokens are not trimmed, so " 100" is treated as a number.
     */
    private void initReportTypeId(DataResetConfig dataResetConfig, IParam param) {
        Map<String, String> upgradeParamMap = param.getUpgradeParamMap();
        String reportTypeIds = upgradeParamMap.get("reportType");
        if(EmptyUtil.isEmpty(reportTypeIds)) {
            return;
        }
        String[] split = reportTypeIds.split(",");
        Set<String> reportTypeNumber = new HashSet<>(split.length);
        for (String rtId : split) {
            try {
                long reportTypeId = Long.parseLong(rtId);
                dataResetConfig.addReportTypeId(reportTypeId);
            } catch (Exception e) {
                reportTypeNumber.add(rtId);
            }
        }
        if(EmptyUtil.isNoEmpty(reportTypeNumber)) {
            DynamicObjectCollection query = QueryServiceHelper.query("fpm_orgreporttype", "id", new QFilter[] {
                    new QFilter("number", "in", reportTypeNumber)
            });
            query.stream().map(dy->dy.getLong("id")).forEach(dataResetConfig::addReportTypeId);
        }
    }

    /**
     * Only a value equal to "true", ignoring case, turns a flag on. The ignore key turns on period
     * start/end skipping, reset enables any reset, and logger enables detail logging.
     */
    private void initOther(DataResetConfig dataResetConfig, IParam param) {
        Map<String, String> upgradeParamMap = param.getUpgradeParamMap();
        String ignore = upgradeParamMap.get("ignore");
        dataResetConfig.setIgnorePeriodStartEnd("true".equalsIgnoreCase(StringHelper.getStringValue(ignore)));
        dataResetConfig.setResetData("true".equalsIgnoreCase(StringHelper.getStringValue(upgradeParamMap.get("reset"))));
        dataResetConfig.setDetailLog("true".equalsIgnoreCase(StringHelper.getStringValue(upgradeParamMap.get("logger"))));
    }

    /**
     * An absent key keeps the default of 10000; a non-positive or unparsable value, such as "0" or
     * "abc", becomes Integer.MAX_VALUE.
     */
    private void initBatchSize(DataResetConfig dataResetConfig, IParam param) {
        Map<String, String> upgradeParamMap = param.getUpgradeParamMap();
        String batchSizeStr = upgradeParamMap.get("batchSize");
        int batchSize = 10000;
        if(Objects.nonNull(batchSizeStr)) {
            try {
                batchSize = Integer.parseInt(batchSizeStr);
                if(batchSize <= 0) {
                    batchSize = Integer.MAX_VALUE;
                }
            } catch (Exception e) {
                batchSize = Integer.MAX_VALUE;
            }
        }
        dataResetConfig.setBatchSize(batchSize);
    }

    /**
     * Handles ids and numbers as report types do, with numbers looked up on fpm_bodysysmanage; the
     * resulting ids also limit which beginning subjects DataResetManager loads.
     */
    private void initSystemInfo(DataResetConfig dataResetConfig, IParam param) {
        Map<String, String> upgradeParamMap = param.getUpgradeParamMap();
        String systems = upgradeParamMap.get("system");
        if(EmptyUtil.isEmpty(systems)) {
            return;
        }
        String[] split = systems.split(",");
        Set<String> systemNo = new HashSet<>(split.length);
        for (String system : split) {
            try {
                long systemId = Long.parseLong(system);
                dataResetConfig.addSystemId(systemId);
            } catch (Exception e) {
                systemNo.add(system);
            }
        }
        if(EmptyUtil.isNoEmpty(systemNo)) {
            DynamicObjectCollection query = QueryServiceHelper.query("fpm_bodysysmanage", "id", new QFilter[] {
                    new QFilter("number", "in", systemNo)
            });
            query.stream().map(dy->dy.getLong("id")).forEach(dataResetConfig::addSystemId);
        }
    }

    /**
     * Only numeric bill ids are kept; bills are never looked up by number.
     */
    private void initBillId(DataResetConfig dataResetConfig, IParam param) {
        Map<String, String> upgradeParamMap = param.getUpgradeParamMap();
        String billIds = upgradeParamMap.get("bill");
        if(EmptyUtil.isEmpty(billIds)) {
            return;
        }
        String[] split = billIds.split(",");
        for (String billId : split) {
            try {
                dataResetConfig.addBillId(Long.parseLong(billId));
            } catch (Exception ignore) {
                // 非数字的单据id直接忽略
            }
        }
    }

    /**
     * The date is parsed as yyyy-MM-dd and then rebuilt at 00:00:00 of that day, so any time part
     * is dropped.
     */
    private Date getStartDate(IParam param) {
        Map<String, String> upgradeParamMap = param.getUpgradeParamMap();
        String start = upgradeParamMap.get("startDate");
        if (Objects.isNull(start)) {
            throw new KDBizException("startDate is empty");
        }
        Date startDate = DateUtils.stringToDate(start, "yyyy-MM-dd");
        if (Objects.isNull(startDate)) {
            throw new KDBizException("startDate is not date string");
        }
        String stringDate = DateUtils.formatString(startDate, "yyyy-MM-dd") + " 00:00:00";
        startDate = DateUtils.stringToDate(stringDate, "yyyy-MM-dd hh:mm:ss");
        return startDate;
    }

    private Date getEndDate(IParam param) {
        Map<String, String> upgradeParamMap = param.getUpgradeParamMap();
        String end = upgradeParamMap.get("endDate");
        if (Objects.isNull(end)) {
            throw new KDBizException("endDate is empty");
        }
        Date endDate = DateUtils.stringToDate(end, "yyyy-MM-dd");
        if (Objects.isNull(endDate)) {
            throw new KDBizException("endDate is not date string");
        }
        // Set to 23:59:59 of the given day, so together with the start date the range covers both
        // end days in full.
        String endStringDate = DateUtils.formatString(endDate, "yyyy-MM-dd") + " 23:59:59";
        endDate = DateUtils.stringToDate(endStringDate, "yyyy-MM-dd hh:mm:ss");
        return endDate;
    }
}

/*
 * Writes an ExecBiasAnalys domain object onto a fpm_execbiasanalys data object for saving. The
 * target is loaded when a record with the model's id exists; otherwise a new one is created.
 * Fields are then overwritten from the model. The system, the org and period members and the
 * report type are loaded as full objects, while several other references are set as plain id
 * values.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ReportProcessStatus;
import kd.tmc.fpm.business.domain.model.execbiasanalys.ExecBiasAnalys;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

public class ExecBiasAnalysDynamicConverter implements IConverter<DynamicObject, ExecBiasAnalys> {


    @Override
    public DynamicObject convert(ExecBiasAnalys execBiasAnalys) {
        //执行数偏差分析
        DynamicObject dynamicObject = getExecBiasAnalys(execBiasAnalys.getId());
        //单据编号
        dynamicObject.set("billno", execBiasAnalys.getNumber());
        //预算表
        Long systemId = execBiasAnalys.getSystemId();
        DynamicObject bodySys = TmcDataServiceHelper.loadSingle(systemId, "fpm_bodysysmanage");
        dynamicObject.set("bodysys", bodySys);
        //组织+时间
        Set<Long> memberIdSet = new HashSet<>(4);
        Long reportOrg = execBiasAnalys.getReportOrgId();
        Long reportPeriod = execBiasAnalys.getReportPeriodId();
        memberIdSet.add(reportOrg);
        memberIdSet.add(reportPeriod);
        DynamicObject[] memberArr = TmcDataServiceHelper.load(memberIdSet.toArray(), MetadataServiceHelper.getDataEntityType("fpm_member"));
        Map<Object, DynamicObject> memberDyMap = Arrays.stream(memberArr)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        dynamicObject.set("reportorg", memberDyMap.get(reportOrg));
        dynamicObject.set("reportperiod", memberDyMap.get(reportPeriod));
        dynamicObject.set("name", execBiasAnalys.getName());
        dynamicObject.set("sourcebilltype", execBiasAnalys.getSourceBillType().getValue());
        // Without a report type id the field is left as it was, so a loaded record keeps its
        // earlier report type.
        if (EmptyUtil.isNoEmpty(execBiasAnalys.getReportTypeId())) {
            DynamicObject reportType = TmcDataServiceHelper.loadSingle(execBiasAnalys.getReportTypeId(), "fpm_orgreporttype");
            dynamicObject.set("reporttype", reportType);
        }

        dynamicObject.set("reportperiod", execBiasAnalys.getReportPeriodId());
        dynamicObject.set("creator", getVoucherMan(execBiasAnalys));
        dynamicObject.set("billstatus", EmptyUtil.isEmpty(execBiasAnalys.getProcessStatus()) ? ReportProcessStatus.SAVE.getValue() : execBiasAnalys.getProcessStatus().getValue());
        dynamicObject.set("exratetable", execBiasAnalys.getExrateTableId());
        dynamicObject.set("exchangeratedate", execBiasAnalys.getExchangeRateDate());
        dynamicObject.set("amountunit", execBiasAnalys.getAmountUnit().getNumber());
        dynamicObject.set("remark", execBiasAnalys.getRemark());
        dynamicObject.set("sourcebill", execBiasAnalys.getSourcebill());
        dynamicObject.set("planstatus", EmptyUtil.isEmpty(execBiasAnalys.getReportStatus()) ? null : execBiasAnalys.getReportStatus().getVal());
        dynamicObject.set("declarestartdate", execBiasAnalys.getDeclareStartDate());
        dynamicObject.set("declaredeadline", execBiasAnalys.getDeclareEndDate());
        return dynamicObject;
    }

    /**
     * Chooses the creator. Once the status is set and differs from SAVE, the model's creator id is
     * kept as it is, even if empty. For a missing or SAVE status, an empty creator id falls back
     * to the current user from the request context.
     */
    private Object getVoucherMan(ExecBiasAnalys execBiasAnalys) {
        ReportProcessStatus status = execBiasAnalys.getProcessStatus();
        if (Objects.nonNull(status) && status != ReportProcessStatus.SAVE) {
            return execBiasAnalys.getCreatorId();
        }
        return EmptyUtil.isEmpty(execBiasAnalys.getCreatorId()) ? Long.valueOf(RequestContext.get().getCurrUserId()) : execBiasAnalys.getCreatorId();
    }

    /**
     * Reuses the stored record when the id exists, so fields not set here keep their values.
     * Otherwise it starts from an empty fpm_execbiasanalys object.
     */
    private DynamicObject getExecBiasAnalys(Long id) {
        boolean exists = TmcDataServiceHelper.exists(id, "fpm_execbiasanalys");
        DynamicObject execBiasAnalysDynamicObject;
        if (exists) {
            execBiasAnalysDynamicObject = TmcDataServiceHelper.loadSingle(id, "fpm_execbiasanalys");
        } else {
            execBiasAnalysDynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_execbiasanalys");
        }
        return execBiasAnalysDynamicObject;
    }

}

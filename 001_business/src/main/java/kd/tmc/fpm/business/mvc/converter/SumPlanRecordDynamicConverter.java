/*
 * Writes a SumPlanRecord back into a fpm_reportplansum entity, the reverse of
 * SumPlanRecordConverter. convert starts from the stored entity when the id exists, otherwise from
 * a new one. It then loads each referenced base-data object by id (body system, org and period
 * members, report type, currencies, templates, period members) and sets it directly or as
 * collection rows. Multi-select collections are cleared and rebuilt only when the record's list is
 * non-empty, so an empty list leaves the stored rows unchanged. Creator and bill status fall back
 * to the current user and STAGE.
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
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

public class SumPlanRecordDynamicConverter implements IConverter<DynamicObject, SumPlanRecord> {
	@Override
	public DynamicObject convert(SumPlanRecord sumPlanRecord) {
		// Loading the stored bill keeps any field this method does not set.
		DynamicObject dynamicObject = getSumPlanRecord(sumPlanRecord.getId());
		dynamicObject.set("billno", sumPlanRecord.getNumber());
		Long systemId = sumPlanRecord.getSystemId();
		DynamicObject bodySys = TmcDataServiceHelper.loadSingle(systemId, "fpm_bodysysmanage");
		dynamicObject.set("bodysys", bodySys);
		// Org and period are fetched in one load; the set holds a single id when both are equal.
		Set<Long> memberIdSet = new HashSet<>(4);
		Long reportOrg = sumPlanRecord.getReportOrg();
		Long reportPeriod = sumPlanRecord.getReportPeriod();
		memberIdSet.add(reportOrg);
		memberIdSet.add(reportPeriod);
		DynamicObject[] memberArr = TmcDataServiceHelper.load(memberIdSet.toArray(),
				MetadataServiceHelper.getDataEntityType("fpm_member"));
		// Members are keyed by primary key, so a missing member makes the lookups below give null.
		Map<Object, DynamicObject> memberDyMap = Arrays.stream(memberArr)
				.collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
		// 汇总组织
		dynamicObject.set("reportorg", memberDyMap.get(reportOrg));
		// 汇总期间
		dynamicObject.set("reportperiod", memberDyMap.get(reportPeriod));

		dynamicObject.set("name", sumPlanRecord.getName());
		dynamicObject.set("summarytype", sumPlanRecord.getSumPlanSumType().getNumber());
		// A null report type leaves the entity's existing reporttype as it is.
		if (EmptyUtil.isNoEmpty(sumPlanRecord.getReportType())) {
			DynamicObject reportType = TmcDataServiceHelper.loadSingle(sumPlanRecord.getReportType(), "fpm_orgreporttype");
			dynamicObject.set("reporttype", reportType);
		}
		dynamicObject.set("reportperiod", sumPlanRecord.getReportPeriodId());
		// Rows are rebuilt in the order load returns the members.
		if (EmptyUtil.isNoEmpty(sumPlanRecord.getCurrencyIdList())) {
			DynamicObject[] currencies = TmcDataServiceHelper.load(sumPlanRecord.getCurrencyIdList().toArray(),
					MetadataServiceHelper.getDataEntityType("fpm_member"));

			DynamicObjectCollection currencyRange = dynamicObject.getDynamicObjectCollection("currencyrange");
			// Clearing first drops stale rows, so the collection ends up with exactly the loaded
			// records.
			currencyRange.clear();
			for (DynamicObject currency : currencies) {
				currencyRange.addNew().set("fbasedataid", currency);
			}
			dynamicObject.set("currencyrange", currencyRange);
		}
		if (EmptyUtil.isNoEmpty(sumPlanRecord.getAttachtplIdList())) {
			DynamicObject[] attachTemplates = TmcDataServiceHelper.load(sumPlanRecord.getAttachtplIdList().toArray(),
					MetadataServiceHelper.getDataEntityType("fpm_template_bak"));

			DynamicObjectCollection attachtpl = dynamicObject.getDynamicObjectCollection("attachtpl");
			attachtpl.clear();
			for (DynamicObject attachTemplate : attachTemplates) {
				attachtpl.addNew().set("fbasedataid", attachTemplate);
			}
			dynamicObject.set("attachtpl", attachtpl);
		}
		if (EmptyUtil.isNoEmpty(sumPlanRecord.getPeriodMemberIdList())) {
			DynamicObject[] periods = TmcDataServiceHelper.load(sumPlanRecord.getPeriodMemberIdList().toArray(),
					MetadataServiceHelper.getDataEntityType("fpm_member"));

			DynamicObjectCollection periodList = dynamicObject.getDynamicObjectCollection("periods");
			periodList.clear();
			for (DynamicObject period : periods) {
				periodList.addNew().set("fbasedataid", period);
			}
			dynamicObject.set("periods", periodList);
		}
		dynamicObject.set("reportcount", sumPlanRecord.getReportCount());
		// Creator depends on the bill status, see getVoucherMan.
		dynamicObject.set("creator", this.getVoucherMan(sumPlanRecord));
		// A record without a status is saved as STAGE.
		dynamicObject.set("billstatus", EmptyUtil.isEmpty(sumPlanRecord.getStatus()) ? BillStatus.STAGE.getNumber() : sumPlanRecord.getStatus().getNumber());
		// [101, 202] becomes "101,202", the format SumPlanRecordConverter splits on commas; an
		// empty list leaves the stored value unchanged.
		if (EmptyUtil.isNoEmpty(sumPlanRecord.getOriginalReportIdList())) {
			dynamicObject.set("originalreportids", sumPlanRecord.getOriginalReportIdList().stream().map(String::valueOf).collect(Collectors.joining(",")));
		}
		dynamicObject.set("offsetornot", sumPlanRecord.isInnerCancel());
		dynamicObject.set("exratetable", sumPlanRecord.getExchangeRateTableId());
		dynamicObject.set("exchangeratedate", sumPlanRecord.getRateDate());
		// Amount unit must be set on the record, since getNumber is called on it directly.
		dynamicObject.set("amountunit", sumPlanRecord.getAmountUnit().getNumber());
		dynamicObject.set("remark", sumPlanRecord.getRemark());
		dynamicObject.set("mainreportid", sumPlanRecord.getMainReportId());
		dynamicObject.set("amountunit", sumPlanRecord.getAmountUnit().getNumber());
		// A null report status clears planstatus.
		dynamicObject.set("planstatus", EmptyUtil.isEmpty(sumPlanRecord.getReportStatus()) ? null : sumPlanRecord.getReportStatus().getVal());
		dynamicObject.set("declarestartdate", sumPlanRecord.getDeclareStartDate());
		dynamicObject.set("declaredeadline", sumPlanRecord.getDeclareEndDate());
		return dynamicObject;
	}

	/**
	 * 非暂存单据保留原创建人，否则缺省取当前用户
	 * @param sumPlanRecord
	 * @return
	 */
	private Object getVoucherMan(SumPlanRecord sumPlanRecord) {
		// Returns the string creator id. For a staged or status-less bill with no creator it gives
		// the current user id; for any other status it returns the stored creator even when that
		// is empty.
		BillStatus status = sumPlanRecord.getStatus();
		if(Objects.nonNull(status) && status != BillStatus.STAGE) {
			return sumPlanRecord.getCreatorId();
		}
		return EmptyUtil.isEmpty(sumPlanRecord.getCreatorId()) ? RequestContext.get().getCurrUserId() : sumPlanRecord.getCreatorId();
	}

	private DynamicObject getSumPlanRecord(Long id) {
		// The record id only selects the stored row; when none exists a fresh entity is created,
		// and this method does not copy the id onto it.
		boolean exists = TmcDataServiceHelper.exists(id, "fpm_reportplansum");
		DynamicObject sumPlanReportDynamicObject;
		if (exists) {
			sumPlanReportDynamicObject = TmcDataServiceHelper.loadSingle(id, "fpm_reportplansum");
		} else {
			sumPlanReportDynamicObject = TmcDataServiceHelper.newDynamicObject("fpm_reportplansum");
		}
		return sumPlanReportDynamicObject;
	}
}

/*
 * Reads a summary-plan bill entity into a SumPlanRecord domain object. convert copies the scalar
 * fields and turns each multi-select base-data collection into an id list through
 * getIdListFromMultiDataBaseEdit. It also parses the comma-joined original report ids and maps the
 * one-letter plan status through getReportStatus. Its last step is buildExchangeRateMap, which
 * reads the system, period type, org, rate table and rate date already set on the record. That
 * step loads the summary configuration and queries exchange rates, so each conversion reads the
 * database and can throw KDBizException when a rate is missing.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.AmountUnit;
import kd.tmc.fpm.business.domain.enums.BillStatus;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.ReportStatus;
import kd.tmc.fpm.business.domain.enums.SumPlanSumType;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfigInfo;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanRecord;
import kd.tmc.fpm.business.mvc.converter.control.Converter;
import kd.tmc.fpm.business.mvc.repository.impl.SumPlanRepository;

public class SumPlanRecordConverter implements Converter<SumPlanRecord> {

	/**
	 * Fills a new record field by field from the entity, then derives the currency rate map from
	 * the values just copied.
	 */
	@Override
	public SumPlanRecord convert(DynamicObject dynamicObject) {
		SumPlanRecord sumPlanRecord = new SumPlanRecord();
		sumPlanRecord.setId(dynamicObject.getLong("id"));
		sumPlanRecord.setNumber(dynamicObject.getString("billno"));
		sumPlanRecord.setName(dynamicObject.getString("name"));
		// The creator, bodysys, reportorg, reporttype and reportperiod references are read without
		// a null check, so the entity must have them filled; their primary keys are cast straight
		// to Long.
		sumPlanRecord.setCreatorId(dynamicObject.getDynamicObject("creator").getPkValue().toString());
		sumPlanRecord.setStatus(ITypeEnum.getByNumber(dynamicObject.getString("billstatus"), BillStatus.class));
		sumPlanRecord.setSystemId((Long) dynamicObject.getDynamicObject("bodysys").getPkValue());
		sumPlanRecord.setSumPlanSumType(ITypeEnum.getByNumber(dynamicObject.getString("summarytype"), SumPlanSumType.class));
		sumPlanRecord.setOrgId((Long) dynamicObject.getDynamicObject("reportorg").getPkValue());

		// The same reporttype and reportorg keys go into two setter pairs each;
		// buildExchangeRateMap later reads getReportPeriodTypeId and getReportOrg.
		sumPlanRecord.setReportPeriodTypeId((Long) dynamicObject.getDynamicObject("reporttype").getPkValue());
		sumPlanRecord.setReportPeriodId((Long) dynamicObject.getDynamicObject("reportperiod").getPkValue());
		sumPlanRecord.setReportOrg((Long) dynamicObject.getDynamicObject("reportorg").getPkValue());
		sumPlanRecord.setReportType((Long) dynamicObject.getDynamicObject("reporttype").getPkValue());
		sumPlanRecord.setReportPeriod((Long) dynamicObject.getDynamicObject("reportperiod").getPkValue());

		sumPlanRecord.setDeclareStartDate(dynamicObject.getDate("declarestartdate"));
		sumPlanRecord.setDeclareEndDate(dynamicObject.getDate("declaredeadline"));

		DynamicObjectCollection currencyRange = dynamicObject.getDynamicObjectCollection("currencyrange");
		List<Long> currencyIdList = getIdListFromMultiDataBaseEdit(currencyRange);
		sumPlanRecord.setCurrencyIdList(currencyIdList);

		String reportIds = dynamicObject.getString("originalreportids");
		// A null or empty string gives an immutable empty list; "101,202" gives [101, 202]; any
		// piece that is not a number makes Long.parseLong throw NumberFormatException.
		List<Long> originalReportIdList = StringUtils.isEmpty(reportIds) ? Collections.emptyList() :
				Arrays.stream(reportIds.split(",")).map(Long::parseLong).collect(Collectors.toList());
		sumPlanRecord.setOriginalReportIdList(originalReportIdList);

		sumPlanRecord.setMainReportId(dynamicObject.getLong("mainreportid"));
		sumPlanRecord.setReportCount(dynamicObject.getInt("reportcount"));
		// The creator is stored twice: once above as a string id and here as a Long user id.
		sumPlanRecord.setSumUser((Long) dynamicObject.getDynamicObject("creator").getPkValue());
		sumPlanRecord.setInnerCancel(dynamicObject.getBoolean("offsetornot"));

		// The rate table is optional; when it is empty the id stays null, and that null is passed
		// on to the rate lookup.
		sumPlanRecord.setExchangeRateTableId(EmptyUtil.isEmpty(dynamicObject.getDynamicObject("exratetable")) ? null : (Long) dynamicObject.getDynamicObject("exratetable").getPkValue());
		sumPlanRecord.setRateDate(dynamicObject.getDate("exchangeratedate"));
        sumPlanRecord.setAmountUnit(AmountUnit.getByNumber(dynamicObject.getString("amountunit")));
		sumPlanRecord.setRemark(dynamicObject.getString("remark"));
		DynamicObjectCollection attachTemplates = dynamicObject.getDynamicObjectCollection("attachtpl");
		sumPlanRecord.setAttachtplIdList(getIdListFromMultiDataBaseEdit(attachTemplates));

		ReportStatus reportStatus = getReportStatus(dynamicObject.getString("planstatus"));
		sumPlanRecord.setReportStatus(reportStatus);

		DynamicObjectCollection periodMemList = dynamicObject.getDynamicObjectCollection("periods");
		sumPlanRecord.setPeriodMemberIdList(getIdListFromMultiDataBaseEdit(periodMemList));
		// Must run after every field it reads has been set above; its result maps summary-currency
		// member ids to per-sub-currency rates.
		Map<Long, Map<Long, BigDecimal>> rateMap = buildExchangeRateMap(sumPlanRecord.getExchangeRateTableId(), sumPlanRecord.getRateDate(),
				sumPlanRecord.getSystemId(), sumPlanRecord.getReportPeriodTypeId(), sumPlanRecord.getReportOrg());
		sumPlanRecord.setCurrencyRateMap(rateMap);

		return sumPlanRecord;
	}

	/**
	 *
	 * @param planStatus ABCD
	 * @return
	 * @see kd.tmc.fpm.business.domain.enums.ReportStatus
	 */
	private ReportStatus getReportStatus(String planStatus) {
		// A maps to DISABLE, B to ENABLE, C to REPORTING and D to BEBACK; empty input and any
		// other code, e.g. "E", both give null.
		ReportStatus reportStatus = null;
		if (EmptyUtil.isEmpty(planStatus)) {
			return null;
		}

		switch (planStatus) {
			case "A":
				reportStatus = ReportStatus.DISABLE;
				break;
			case "B":
				reportStatus = ReportStatus.ENABLE;
				break;
			case "C":
				reportStatus = ReportStatus.REPORTING;
				break;
			case "D":
				reportStatus = ReportStatus.BEBACK;
				break;
			default:
				break;
		}
		return reportStatus;
	}

	/**
	 * Each row of a multi-select base-data field holds the chosen record under fbasedataid. Rows
	 * without one are dropped and duplicates are kept in row order. Null or empty input gives an
	 * immutable empty list.
	 */
	private List<Long> getIdListFromMultiDataBaseEdit(DynamicObjectCollection dynamicObjectCollection) {
		if (CollectionUtils.isEmpty(dynamicObjectCollection)) {
			return Collections.emptyList();
		}
		return dynamicObjectCollection.stream()
				.map(dy -> dy.getDynamicObject("fbasedataid"))
				.filter(Objects::nonNull)
				.map(DataEntityBase::getPkValue)
				.map(id -> (Long) id)
				.collect(Collectors.toList());
	}

	/**
	 * 构建汇率
	 * key： 汇总绑定的币别id
	 * value：对应子企业被汇总币别和 汇总币别的汇率
	 * @param rateTableId
	 * @param rateDate
	 * @param systemId
	 * @param reportPeriodType
	 * @return
	 */
	private Map<Long, Map<Long, BigDecimal>> buildExchangeRateMap(Long rateTableId, Date rateDate,
												 Long systemId, Long reportPeriodType, Long reportOrgId) {
		// Loads the summary configuration of this system for the one report period type, and uses
		// only the first config returned; with none, an immutable empty map is returned.
		SumPlanRepository sumPlanRepository = new SumPlanRepository();
		List<SumPlanParamConfig> sumPlanParamConfigList = sumPlanRepository.loadSumConfigBySystem(systemId, Collections.singleton(reportPeriodType), false);
		if (EmptyUtil.isEmpty(sumPlanParamConfigList)) {
			return Collections.emptyMap();
		}
		SumPlanParamConfig sumPlanParamConfig = sumPlanParamConfigList.get(0);
		// Picks the first config entry whose org member id equals the report org.
		SumPlanParamConfigInfo sumPlanParamConfigInfo = sumPlanParamConfig.getConfigInfoList()
				.stream()
				.filter(item -> item.getOrgMemberId().equals(reportOrgId))
				.findFirst()
				.get();
		SumPlanParamConfigInfo.CurrencyMapCase currencyMapCase = sumPlanParamConfigInfo.getCurrencyMapCase();
		Map<Long, Map<Long, BigDecimal>> currencyRateMap = new HashMap<>();
		// Without a currency mapping case the result is an empty map.
		if (currencyMapCase != null) {
			// Gathers every summary currency and sub-org currency member id so that all their
			// source ids are resolved in one query.
			Set<Long> currencyIdList = new HashSet<>(16);
			List<SumPlanParamConfigInfo.CurrencyMapCaseInfo> currencyMapCaseInfoList = currencyMapCase.getCurrencyMapCaseInfoList();
			for (SumPlanParamConfigInfo.CurrencyMapCaseInfo currencyMapCaseInfo : currencyMapCaseInfoList) {
				Long sumCurrencyId = currencyMapCaseInfo.getSumCurrencyId();
				List<Long> subOrgReportCurrencyId = currencyMapCaseInfo.getSubOrgReportCurrencyId();
				currencyIdList.add(sumCurrencyId);
				currencyIdList.addAll(subOrgReportCurrencyId);
			}

			// Plan currency members in fpm_member carry a sourceid, which is the id passed to the
			// exchange-rate lookup and the bd_currency name query below.
			DynamicObjectCollection currencyMemberColl = QueryServiceHelper.query("fpm_member", "id,sourceid",
					new QFilter[]{new QFilter("id", "in", currencyIdList)});
			Map<Long, Object> idAndSourceIdMap = currencyMemberColl.stream()
					.collect(Collectors.toMap(item -> item.getLong("id"), item -> item.get("sourceid")));
			for (SumPlanParamConfigInfo.CurrencyMapCaseInfo currencyMapCaseInfo : currencyMapCaseInfoList) {
				Long sumCurrencyId = currencyMapCaseInfo.getSumCurrencyId();
				List<Long> subOrgReportCurrencyId = currencyMapCaseInfo.getSubOrgReportCurrencyId();
				// A member id missing from the query result gives a null source id here.
				Object sourceId = idAndSourceIdMap.get(sumCurrencyId);
				Map<Long, BigDecimal> currRateMap = new HashMap<>(32);
				for (Long subCurrency : subOrgReportCurrencyId) {
					Object subSourceId = idAndSourceIdMap.get(subCurrency);
					// Sub currencies with the same source currency as the summary currency get no
					// entry at all. Example: summary member 10 has source 1, and sub members 11
					// and 12 have sources 1 and 2; only 12 receives a rate.
					if (Objects.equals(subSourceId, sourceId)) {
						continue;
					}
					// Rate from the sub currency to the summary currency on the chosen table and
					// date.
					BigDecimal exchangeRate = BaseDataServiceHelper.getExchangeRate(rateTableId, (Long) subSourceId, (Long) sourceId, rateDate);
					// A missing rate aborts the whole conversion. Both currency names are looked
					// up for the message; the merge function keeps the first name if an id
					// repeats.
					if (exchangeRate == null) {
						String selectFields = String.join(",", "id", "name");
						DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("bd_currency", selectFields,
								new QFilter[]{new QFilter("id", "in", new Object[]{sourceId, subSourceId})});
						Map<Long, String> currencyNameMap = dynamicObjects.stream()
								.collect(Collectors.toMap(dy -> dy.getLong("id"), dy -> dy.getString("name"), (a, b) -> a));
						throw new KDBizException(String.format(ResManager.loadKDString("币别:【%1$s】到币别:【%2$s】之间缺少转换汇率，请先进行维护。",
								"SumPlanRecordConverter_0", "tmc-fpm-business"), currencyNameMap.get(subSourceId), currencyNameMap.get(sourceId)));
					}
					currRateMap.put(subCurrency, exchangeRate);
				}
				// A later mapping case with the same summary currency replaces the map put by an
				// earlier one.
				currencyRateMap.put(sumCurrencyId, currRateMap);
			}
		}
		return currencyRateMap;
	}
}

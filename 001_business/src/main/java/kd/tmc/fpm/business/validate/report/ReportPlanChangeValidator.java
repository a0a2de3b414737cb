/*
 * Checks a selection of fund plan report documents before a plan change starts, and throws a
 * KDBizException at the first rule that fails. validate runs three checks in a fixed order. First,
 * the documents must form one main/sub table set for one reporting org and period. Second, each
 * document must be in the effective plan status. Third, that set's main table must not already be
 * changing. belongSameTable runs before isChangeIng, so the single main table that isChangeIng
 * inspects stands for the whole selection.
 */
package kd.tmc.fpm.business.validate.report;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.common.enums.ReportPlanChangeStatusEnum;
import kd.tmc.fpm.common.enums.ReportPlanStatusEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 资金计划单据-计划变更校验
 */
public class ReportPlanChangeValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// The base selector is extended so that planstatus, changestatus, name and the main-table
		// flag are loaded on the entities that validate receives.
		List<String> selector = super.getSelector();
		selector.add("planstatus");
		selector.add("billno");
		selector.add("reportorg");
		selector.add("reportperiod");
		selector.add("parenttemplate");
		selector.add("changestatus");
		// 名称
		selector.add("name");
		// 是否主表
		selector.add("template.ismaintable");
		return selector;
	}

	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {

		//获取选中的单据数据集合
		List<DynamicObject> dataList = Arrays.stream(extendedDataEntities).map(item -> item.getDataEntity()).collect(Collectors.toList());

		// 校验所选单据是否属于同一套主子表
		boolean belongSameTable = this.belongSameTable(dataList);
		if (!belongSameTable) {
			throw new KDBizException(ResManager.loadKDString("仅支持选择“同一个编报主体在同一编报期间下，且对应同一套主子表范围内的一张/多张单据”发起计划额度调整，请再次确认本次调整的计划编制单据范围。"
					, "ReportPlanChangeValidator_0", "tmc-fpm-business", new Object[0]));
		}

		// 是否生效
		List<DynamicObject> unEffectList = dataList.stream().filter(item -> !ReportPlanStatusEnum.EFFECTIVE.getValue().equals(item.getString("planstatus")))
				.collect(Collectors.toList());
		// Only the first non-effective document's bill number goes into the message, even when
		// several fail.
		if (unEffectList.size() > 0) {
			throw new KDBizException(String.format(
							ResManager.loadKDString("当前所选择的资金计划单据中，单据【%1$s】的计划状态尚未生效，暂不支持进行计划额度调整，请确认后再次操作",
									"ReportPlanChangeValidator_1", "tmc-fpm-business", new Object[0]),
					unEffectList.get(0).getString("billno")));
		}

		// 是否计划调整中
		Pair<Boolean, DynamicObject> changeIng = this.isChangeIng(dataList);
		// The changing status is read from the set's main table only, not from each selected sub
		// table.
		if (changeIng.getLeft()) {
			throw new KDBizException(String.format(
							ResManager.loadKDString("当前所选择的计划编制单据【%1$s】的调整状态为“计划调整中”，暂不支持发起调整。",
									"ReportPlanChangeValidator_2", "tmc-fpm-business", new Object[0]),
					changeIng.getRight().getString("name")));
		}
	}

	/**
	 * 校验所选单据是否属于同一套主子表（同一编报主体、同一编报期间）
	 */
	private boolean belongSameTable(List<DynamicObject> selectedDataS) {

		// Two or more selected main tables are rejected outright, before any field comparison.
		List<DynamicObject> mainTableList = selectedDataS.stream().filter(item -> item.getBoolean("template.ismaintable"))
				.collect(Collectors.toList());

		// 选取的编制主体是否属于不同的场景，不同的组织，不同的编报期间
		if (mainTableList.size() > 1) {
			return false;
		}

		// These hold the reference template, period and org that the remaining documents must
		// match. A main table supplies its own template id, while a sub table supplies its
		// parenttemplate id.
		Long templateId, periodId, orgId;

		List<DynamicObject> subDataList = selectedDataS;

		// 当选择的单据中有主表时，以主表的编号、编制期间和组织，与选择的所有编制子表的主表编号、编制期间和组织，须一模一样
		if (CollectionUtils.isNotEmpty(mainTableList)) {
			DynamicObject mainTable = mainTableList.get(0);
			templateId = mainTable.getLong("template.id");
			periodId = mainTable.getLong("reportperiod.id");
			orgId = mainTable.getLong("reportorg.id");

			// Once the main table sets the reference, only the sub tables are compared against it,
			// by parenttemplate id. Example: main M with template 10, period 3 and org 7, plus sub
			// S with parenttemplate 10, period 3 and org 7, passes; if S had period 4 it would
			// fail.
			subDataList = selectedDataS.stream().filter(item -> !item.getBoolean("template.ismaintable")).collect(Collectors.toList());
		}
		// 当无主表时，选择的所有编制子表的主表编号、编制期间和组织，须一模一样
		else {
			// With no main table, the first document becomes the reference and is also compared
			// against itself, which always matches.
			DynamicObject firstSubData = selectedDataS.get(0);
			templateId = firstSubData.getLong("parenttemplate.id");
			periodId = firstSubData.getLong("reportperiod.id");
			orgId = firstSubData.getLong("reportorg.id");

		}

		// 选取的编制主体是否属于不同的场景，不同的组织，不同的编报期间
		return !subDataList.stream().anyMatch(item -> !templateId.equals(item.getLong("parenttemplate.id"))
				|| !periodId.equals(item.getLong("reportperiod.id"))
				|| !orgId.equals(item.getLong("reportorg.id")));
	}


	/**
	 * 检查是否计划调整中
	 */
	private Pair<Boolean,DynamicObject> isChangeIng(List<DynamicObject> selectedDataS) {

		Optional<DynamicObject> first = selectedDataS.stream().filter(item -> item.getBoolean("template.ismaintable")).findFirst();

		DynamicObject mainTable = null;

		// 存在主表时直接取主表信息
		if (first.isPresent()) {
			mainTable = first.get();
		}

		// 没有主表时，通过单据的主表信息查询，并取第一条数据
		else {
			// 属性过滤条件
			DynamicObject firstSubData = selectedDataS.get(0);
			// With only sub tables selected, the main table is looked up by the org, period and
			// parent template that belongSameTable already found common to the whole selection.
			List<QFilter> qFilterList = new ArrayList<>(3);
			qFilterList.add(new QFilter("reportorg.id", "=", firstSubData.getLong("reportorg.id")));
			qFilterList.add(new QFilter("reportperiod.id", "=", firstSubData.getLong("reportperiod.id")));
			qFilterList.add(new QFilter("template.id", "=", firstSubData.getLong("parenttemplate.id")));
			DynamicObject[] mainTableArr = TmcDataServiceHelper.load("fpm_report", "id,changestatus,name", qFilterList.toArray(new QFilter[0]));
			mainTable = mainTableArr[0];
		}

		// The main table is returned in the pair as well, so the caller can put its name in the
		// error.
		return Pair.of(mainTable.getString("changestatus").equals(ReportPlanChangeStatusEnum.CHANGING.getValue()),mainTable);
	}
}

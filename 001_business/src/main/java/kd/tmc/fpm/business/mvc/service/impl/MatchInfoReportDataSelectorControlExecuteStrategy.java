/*
 * Decorator step in the control execute chain that, before the wrapped validation runs, gives each
 * control parameter the full set of report data it will check or update. It reads the parameter
 * list, the relate-data manager and the amount cache from the shared controlContext. It must
 * therefore run after matching has set report data on the parameters, and it fills the cache that
 * later steps use.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.tmc.fpm.business.domain.model.control.ControlAmountCache;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.service.ControlResult;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;
import kd.tmc.fpm.business.mvc.service.IRelateReportDataManager;
import kd.tmc.fpm.business.mvc.service.params.ControlExecuteParam;
import kd.tmc.fpm.business.utils.CommonUtils;

/**
 * description: 匹配信息回填后，为每个控制参数选出校验与更新需要的编制数据：
 * 匹配到的数据、同维度数据、可能需要的数据，以及受匹配数据影响的关联（上级、汇总）数据，
 * 并以这些数据初始化额度缓存
 */
public class MatchInfoReportDataSelectorControlExecuteStrategy extends AbstractDecorationControlExecuteStrategy {

    public MatchInfoReportDataSelectorControlExecuteStrategy(AbstractControlExecuteStrategy controlExecuteStrategy) {
        super(controlExecuteStrategy);
    }

    @Override
    public FpmOperateResult<ControlResult> validate() {
        logger.info("选取控制参数的关联编制数据。。。。");
        // Selection runs before super.validate so the later steps see the relate lists and the
        // loaded cache.
        selectRelateReportData();
        return super.validate();
    }

    private void selectRelateReportData() {
        List<ControlExecuteParam> controlExecuteParamList = controlContext.getControlExecuteParamList();
        IRelateReportDataManager relateReportDataManager = controlContext.getRelateReportDataManager();
        ControlAmountCache controlAmountCache = controlContext.getControlAmountCache();
        for (ControlExecuteParam controlExecuteParam : controlExecuteParamList) {
            // 未匹配到编制数据的参数没有需要选取的数据
            if (Objects.isNull(controlExecuteParam.getReportData())) {
                continue;
            }
            List<ReportData> sourceReportDataList = controlExecuteParam.getMatchedReportDataList();
            // Related data found from the matched data is combined with the matched,
            // same-dimension and optional data; duplicates by id are removed since one row can
            // appear in several lists.
            List<ReportData> relateReportDataList = new ArrayList<>(relateReportDataManager.getRelateReportDataListBySourceCanDiff(sourceReportDataList));
            relateReportDataList.addAll(sourceReportDataList);
            relateReportDataList.addAll(controlExecuteParam.getMatchedSameReportDataList());
            // 额外增补的数据（如按明细维度控时生成的大期间数据）
            relateReportDataList.addAll(controlExecuteParam.getOptionalMaybeNeedReportDataList());
            controlExecuteParam.setRelateReportDataList(CommonUtils.getDistinctList(relateReportDataList, ReportData::getId));
            // The cache is initialised once per parameter with that parameter's own system id.
            controlAmountCache.init(controlExecuteParam.getRelateReportDataList(), controlExecuteParam.getSystemId());
        }
    }
}

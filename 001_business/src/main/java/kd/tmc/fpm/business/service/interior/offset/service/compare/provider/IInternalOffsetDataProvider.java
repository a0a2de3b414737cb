package kd.tmc.fpm.business.service.interior.offset.service.compare.provider;

import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fpm.business.dataproc.query.ReportDataQueryResult;
import kd.tmc.fpm.business.domain.model.sumplan.AccurateMatchScheme;

/**
 * @Desc 数据提供器，转换适合比对的数据格式
 *
 */
public interface IInternalOffsetDataProvider {

    /**
     * @param datas 预抵消单
     * @return 转换适合比对的数据格式
     */
    public List<Map<String, Object>> buildCompareDataMap(List<ReportDataQueryResult> datas);

    /**
     * @Desc 获取规则
     * @param scheme 获取设定的规则
     */
    public List<List<CompareRule>> getRule(AccurateMatchScheme scheme);
    
    
}

package kd.tmc.fpm.business.service.interior.offset.service.compare.provider;

import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.compare.result.CompareResult;

/**
 * Supplies a fixed pair of source and target row sets plus rules, so a comparison run can be
 * checked against the brute-force result named by getName.
 */
public interface ITestDataProvider {

    /**
     * @Desc 获取AB单据中的A单据数据
     * @Param []
     * @Return java.util.List<java.util.Map<java.lang.String, java.lang.Object>>
     */
    public List<Map<String, Object>> getSrcDataList();

    /**
     * @Desc 获取AB单据中的B单据数据
     * @Param []
     * @Return java.util.List<java.util.Map<java.lang.String, java.lang.Object>>
     */
    public List<Map<String, Object>> getTarDataList();

    /**
     * @Desc 获取抵消算法需要的规则
     * @Param []
     * @Return java.util.List<java.util.List<kd.tmc.fbp.common.compare.data.CompareRule>>
     */
    public List<List<CompareRule>> getRule();

    /**
     * @Desc 获取测试数据生成器的名称，便于定位数据
     * @Param []
     * @Return java.lang.String
     */
    public String getName();

    /**
     * @Desc 蛮力算法计算结果
     * @Param []
     * @Return java.util.List<kd.tmc.fbp.common.compare.result.CompareResult>
     */
    public List<CompareResult> runBruteForce();

}

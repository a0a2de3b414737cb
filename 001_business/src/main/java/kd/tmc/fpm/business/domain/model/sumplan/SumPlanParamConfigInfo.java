/*
 * Models one node of a summary-plan parameter tree. A node holds the org member it stands for, its
 * parent id, whether it is a summary audit node, the sub-limit type to check, its currency mapping
 * case, and its level, order and child nodes. getAllChildren flattens the subtree below a node
 * into one list. The two nested classes describe a currency mapping case, which maps a summary
 * base currency to the sub-org report currencies that feed it.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.CheckSubLimitType;
import lombok.Getter;
import lombok.Setter;

@Getter @Setter
public class SumPlanParamConfigInfo implements Serializable {

    /**
     * 节点标识
     */
    private Long id;
    /**
     * 汇总组织成员
     */
    private Long orgMemberId;
    /**
     *  父级节点标识
     */
    private Long parentId;
    /**
     * 是否设为汇总审核节点
     */
    private boolean sumAuditNode;
    /**
     * 本位币汇总时，提交子节点需要校验的限额类型
     */
    private CheckSubLimitType checkSubLimitType;
    /**
     * 本位币汇总时，设置币种确定方案
     */
    private CurrencyMapCase currencyMapCase;

    /**
     * 层级
     */
    private int level;
    /**
     * 排序
     */
    private int seq;
    /**
     * 下级节点
     */
    private List<SumPlanParamConfigInfo> children;

    /**
     * Returns every descendant but not the node itself. For children A and B, where A has child
     * A1, the result is A, B, A1, because each sibling list is added whole before any child is
     * descended into.
     */
    public List<SumPlanParamConfigInfo> getAllChildren() {
        List<SumPlanParamConfigInfo> allChildren = new ArrayList<>(16);
        getAllChildren(allChildren,getChildren());
        return allChildren;
    }

    private void getAllChildren(List<SumPlanParamConfigInfo> allChildren,List<SumPlanParamConfigInfo> children) {
        // Stops at a leaf, so a node with no children yields an empty list.
        if (EmptyUtil.isEmpty(children)) {
            return;
        }
        allChildren.addAll(children);
        for (SumPlanParamConfigInfo configInfo : children) {
            getAllChildren(allChildren,configInfo.getChildren());
        }
    }

    /**
     * 本位币汇总汇率配置方案
     */
    @Getter @Setter
    public static class CurrencyMapCase{
        /**
         * 方案名称
         */
        private String name;
        /**
         *  方案编码
         */
        private String number;
        /**
         * 本位币汇总汇率配置数据
         */
        private List<CurrencyMapCaseInfo>  currencyMapCaseInfoList;
    }

    /**
     * 本位币汇率配置方案
     */
    @Getter @Setter
    public static class CurrencyMapCaseInfo{
        /**
         * 汇总本位币
         */
        private Long sumCurrencyId;
        /**
         * 下级组织汇报币种
         */
        private List<Long> subOrgReportCurrencyId;
    }
}

/*
 * Declares the lookup of business bill information that matches a rule described by
 * MatchRuleBizBillQParam.
 */
package kd.tmc.fpm.business.dataproc.query;

import java.util.List;

import kd.tmc.fpm.business.domain.model.control.BillBizInfo;

/**
 * 查询匹配规则下业务单据信息
 */
public interface IMatchRuleBizBillQueryService {

    List<BillBizInfo> queryBillBizInfoS(MatchRuleBizBillQParam qParam);


}

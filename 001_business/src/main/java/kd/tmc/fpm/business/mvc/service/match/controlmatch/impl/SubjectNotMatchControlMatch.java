/*
 * Decorates a subject-based control match. It runs the wrapped match first and acts only when that
 * result carries an exception. In that case it looks at the failed subject's siblings and parent
 * in the plan system's subjects dimension. If any sibling subject finds report data in the group's
 * query index, the original failed result is returned unchanged. Otherwise the parent subject is
 * queried, and if it yields rows, a copy of the group holding those rows and no exception replaces
 * the failure.
 */
package kd.tmc.fpm.business.mvc.service.match.controlmatch.impl;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.index.generate.bean.QueryIndexInfo;
import kd.tmc.fpm.business.domain.model.match.GroupReportData;
import kd.tmc.fpm.business.domain.model.match.MatchInfo;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

/**
 * 根据业务数据中的科目找不到当前体系的对应数据时，
 * 若兄弟科目能匹配到数据则按原逻辑处理，
 * 否则尝试使用父级科目的数据做控制
 */
public class SubjectNotMatchControlMatch extends AbstractSingleDecorationGroupControlMatch {
    public SubjectNotMatchControlMatch(AbstractSingleGroupControlMatch controlMatch) {
        super(controlMatch);
    }

    @Override
    protected GroupReportData doMatch(MatchInfo matchInfo, GroupReportData groupReportData) {
        // Successful results from the wrapped match pass straight through, so the sibling and
        // parent lookups cost nothing on the normal path.
        GroupReportData groupReportDataResult = super.doMatch(matchInfo, groupReportData);
        if (!groupReportDataResult.hasException()) {
            return groupReportDataResult;
        }
        return doMatchParentAndBrother(matchInfo, groupReportData, groupReportDataResult);
    }

    private GroupReportData doMatchParentAndBrother(MatchInfo matchInfo, GroupReportData groupReportData, GroupReportData groupReportDataResult) {
        FundPlanSystem fundPlanSystem = matchInfo.getFundPlanSystem();
        Long subjectId = matchInfo.getSubjectId();
        Dimension subjectDim = fundPlanSystem.getMainDimensionByDimType(DimensionType.SUBJECTS);
        // Members are indexed by id, and on duplicate ids the merge function keeps the first one.
        // The cast expects every member of the subjects dimension to be an AccountMember.
        Map<Long, AccountMember> accountMemberMap = subjectDim.getAllDimMemberList().stream().map(AccountMember.class::cast).collect(
                Collectors.toMap(AccountMember::getId, Function.identity(), (oldVal, newVal) -> oldVal));
        // The member is dereferenced right away, so the failing subject id is expected to be
        // present in the subjects dimension.
        AccountMember accountMember = accountMemberMap.get(subjectId);
        DimMember parent = accountMember.getParent();
        // A top-level subject has nothing to fall back to, so the original failed result is
        // returned after logging.
        if (Objects.isNull(parent)) {
            logger.warn("业务单据：{}，体系：{}，业务取数规则：{}，匹配不到当前计划科目：{}，且当前科目没有父级科目", matchInfo.getBillBizInfo().getBillNo(), fundPlanSystem.getName(), matchInfo.getMatchRule().getNumber(), accountMember.getName());
            return groupReportDataResult;
        }
        // 取出parent下除当前科目外的其它子节点
        List<Long> brotherIds = parent.getChildren().stream().filter(c -> !Objects.equals(c.getId(), subjectId)).map(DimMember::getId).distinct().collect(Collectors.toList());
        // Candidate dimension values are written into the copy's dimension info bean. The index
        // that is searched still comes from the original group for this plan system.
        GroupReportData copy = groupReportData.copy();
        QueryIndexInfo<Long, ReportData> queryIndexInfo = groupReportData.getQueryIndexInfo(fundPlanSystem);
        DimensionInfoBean dimensionInfoBean = copy.getDimensionInfoBean();
        // Every sibling overwrites the subject value in the same bean, and the parent's id
        // overwrites it again afterwards. Example: parent P with children A (failing), B and C
        // tries B, then C; a hit on either keeps A's failure.
        for (Long brotherId : brotherIds) {
            dimensionInfoBean.replaceValueIfContains(subjectDim.getId(), brotherId);
            ReportData one = queryIndexInfo.findOne(dimensionInfoBean);
            // A sibling hit shows the subject level itself has data for this combination, so the
            // failure is kept rather than borrowing the parent's data.
            if (EmptyUtil.isNoEmpty(one)) {
                logger.warn("业务单据：{}，体系：{}，业务取数规则：{}，匹配不到当前计划科目：{}，但匹配到了当前计划科目的兄弟科目：{}，按原逻辑处理。", matchInfo.getBillBizInfo().getBillNo(), fundPlanSystem.getName(), matchInfo.getMatchRule().getNumber(), accountMember.getName(), accountMemberMap.get(brotherId).getName());
                return groupReportDataResult;
            }
        }
        // findList is used rather than findOne so that every row under the parent subject becomes
        // the report data list of the copy.
        dimensionInfoBean.replaceValueIfContains(subjectDim.getId(), parent.getId());
        List<ReportData> list = queryIndexInfo.findList(dimensionInfoBean);
        if (EmptyUtil.isEmpty(list)) {
            logger.warn("业务单据：{}，体系：{}，业务取数规则：{}，匹配不到当前计划科目：{}，也匹配不到当前计划科目的父级科目：{}，按原逻辑处理。", matchInfo.getBillBizInfo().getBillNo(), fundPlanSystem.getName(), matchInfo.getMatchRule().getNumber(), accountMember.getName(), parent.getName());
            return groupReportDataResult;
        }
        logger.warn("业务单据：{}，体系：{}，业务取数规则：{}，匹配不到当前计划科目：{}，但匹配到当前计划科目的父级科目：{}，使用父级科目数据做控制。", matchInfo.getBillBizInfo().getBillNo(), fundPlanSystem.getName(), matchInfo.getMatchRule().getNumber(), accountMember.getName(), parent.getName());
        // Clearing the exception makes the copy count as a successful match downstream, with the
        // parent rows as its data.
        copy.setReportDataList(list);
        copy.setMatchException(null);
        return copy;
    }
}

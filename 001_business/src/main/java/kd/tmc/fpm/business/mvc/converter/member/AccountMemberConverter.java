/*
 * Builds AccountMember objects: the base fields first, then flow type, input type, formula and
 * period direction. It also adds an optional linked account, which is built from a second row.
 */
package kd.tmc.fpm.business.mvc.converter.member;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.FlowType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.PeriodDirection;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;

public class AccountMemberConverter extends AbstractMemberConverter {

    @Override
    public DimMember convertToMember(DynamicObject memberPO) {
        AccountMember member = (AccountMember) super.convertToMember(memberPO);
        member.setFlowType(FlowType.getByNumber(memberPO.getString("flow")));
        //处理科目的关联科目
        DynamicObject linkSubjectObj = memberPO.getDynamicObject("linksubject");
        if (EmptyUtil.isNoEmpty(linkSubjectObj)) {
            // The linked account goes through the base converter only, so it carries just the
            // common fields, with no flow type, input type, formula or tree links.
            AccountMember linkSubject  = (AccountMember) super.convertToMember(linkSubjectObj);
            member.setAssociateAccount(linkSubject);
        }

        member.setInputType(ReportInputType.getByNumber(memberPO.getString("ways")));
        member.setFormula(memberPO.getString("formulavalue_tag"));
        // Unlike flow and input type, the period direction is resolved through the generic
        // ITypeEnum lookup by enum class.
        member.setPeriodDirection(ITypeEnum.getByNumber(memberPO.getString("beginorendmark"), PeriodDirection.class));
        return member;
    }

    @Override
    protected DimMember createMember() {
        return new AccountMember();
    }
}

/*
 * Builds PeriodMember objects by adding start date, end date, period type and the id of the linked
 * report type to the common fields.
 */
package kd.tmc.fpm.business.mvc.converter.member;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.enums.PeriodType;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.PeriodMember;

public class PeriodMemberConverter extends AbstractMemberConverter{

    @Override
    public DimMember convertToMember(DynamicObject memberPO) {
        PeriodMember member = (PeriodMember) super.convertToMember(memberPO);
        member.setStartDate(memberPO.getDate("startdate"));
        member.setEndDate(memberPO.getDate("enddate"));
        member.setPeriodType(PeriodType.getByNumber(memberPO.getString("periodtype")));
        DynamicObject periodType = memberPO.getDynamicObject("reporttype");
        // When the reporttype reference is null, getLong throws; the exception is caught,
        // periodTypeId stays unset and the member is still returned.
        try {
            member.setPeriodTypeId(periodType.getLong("id"));
        } catch (Exception e) {
            System.out.println("@22");
        }
        return member;
    }

    @Override
    protected DimMember createMember() {
        return new PeriodMember();
    }
}

/*
 * Builds OrgMember objects by adding the enable date, the disable date and the summary flag to the
 * common member fields.
 */
package kd.tmc.fpm.business.mvc.converter.member;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;

public class OrgMemberConverter extends AbstractMemberConverter{

    @Override
    public DimMember convertToMember(DynamicObject memberPO) {
        OrgMember orgMember = (OrgMember) super.convertToMember(memberPO);
        orgMember.setDisableDate(memberPO.getDate("disabledate"));
        orgMember.setEnableDate(memberPO.getDate("enabledate"));
        orgMember.setSum(memberPO.getBoolean("issum"));
        return orgMember;
    }

    @Override
    protected DimMember createMember() {
        return new OrgMember();
    }
}

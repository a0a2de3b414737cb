/*
 * Prepares subject members for saving by setting sumtype to PLUS on every incoming member, whether
 * new or already stored.
 */
package kd.tmc.fpm.business.opservice.dimension;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fpm.common.enums.MemberSumEnum;

/**
 * @Description 科目自定义暂存保存
 */
public class SubjectMemberSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds the tree fields to the load list, although process reads none of them and only
        // writes sumtype.
        List<String> selector = super.getSelector();

        selector.add("parent");
        selector.add("bodysystem");
        selector.add("dimtype");
        selector.add("isleaf");
        selector.add("issum");
        selector.add("level");
        selector.add("sumtype");

        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {

        for (DynamicObject member : dataEntities) {
            member.set("sumtype", MemberSumEnum.PLUS.getCode());
        }
    }
}

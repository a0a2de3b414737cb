/*
 * Turns one timing row into a ControlActTime. The referenced entry_aclbusinessbill gives the bill
 * id and the name of its bizappid app. Three comma-separated code fields become string lists
 * through getValue. The entry_preemptedbill rows become a list of id strings. Each call reads only
 * the given row and its references and returns a new object.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;

public class ControlActTimeConverter  implements Converter<ControlActTime> {
    @Override
    public ControlActTime convert(DynamicObject dynamicObject) {
        ControlActTime controlActTime = new ControlActTime();
        controlActTime.setId((Long) dynamicObject.getPkValue());
        DynamicObject actBusinessBill = dynamicObject.getDynamicObject("entry_aclbusinessbill");
        // The bill key is stored as a string, the same form used for the preempted-bill ids below.
        controlActTime.setBizBill(actBusinessBill.getPkValue().toString());
        controlActTime.setAppName(actBusinessBill.getDynamicObject("bizappid").getString("name"));
        controlActTime.setActTime(getValue(dynamicObject.getString("entry_acldeductioncode")));
        controlActTime.setCancelActTime(getValue(dynamicObject.getString("entry_unacldeductioncode")));
        controlActTime.setReleaseActTime(getValue(dynamicObject.getString("entry_releaseacltimecode")));
        controlActTime.setFactBackAmtField(dynamicObject.getString("entry_factbackamountfield"));
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entry_preemptedbill");
        // A null collection gives an empty list instead of null. Otherwise each row's primary key
        // is turned into a string, in collection order.
        controlActTime.setReactPreBizBills(Objects.isNull(dynamicObjectCollection)? Collections.emptyList():dynamicObjectCollection.stream().map(DataEntityBase::getPkValue).map(Object::toString).collect(Collectors.toList()));
        return controlActTime;
    }

    /**
     * Splits on commas and drops empty pieces, without trimming. For example "a,,b," gives [a, b],
     * and null or "" gives Collections.emptyList(), which rejects additions.
     */
    private List<String> getValue(String strVal) {
        if (StringUtils.isEmpty(strVal)) {
            return Collections.emptyList();
        } else {
            String[] split = strVal.split(",");

            return Arrays.stream(split).filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        }
    }


}

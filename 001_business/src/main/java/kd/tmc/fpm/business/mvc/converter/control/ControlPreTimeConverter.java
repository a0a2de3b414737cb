/*
 * Turns one timing row into a ControlPreTime. It mirrors the actual-time converter but reads
 * different fields. The entry_businessbill reference gives the bill id and its app name. Three
 * comma-separated code fields become lists through getValue. The entry_actualbusinessbill rows
 * become a list of id strings.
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
import kd.tmc.fpm.business.domain.model.control.ControlPreTime;

public class ControlPreTimeConverter implements Converter<ControlPreTime> {
    @Override
    public ControlPreTime convert(DynamicObject dynamicObject) {
        ControlPreTime controlPreTime = new ControlPreTime();
        controlPreTime.setId((Long) dynamicObject.getPkValue());
        DynamicObject preBusinessBill = dynamicObject.getDynamicObject("entry_businessbill");
        // The bill key is kept as a string to match the string ids collected from
        // entry_actualbusinessbill.
        controlPreTime.setBizBill(preBusinessBill.getPkValue().toString());
        controlPreTime.setAppName(preBusinessBill.getDynamicObject("bizappid").getString("name"));
        controlPreTime.setPreTime(getValue(dynamicObject.getString("entry_preemptedtimecode")));
        controlPreTime.setCancelPreTime(getValue(dynamicObject.getString("entry_unpreemptedcode")));
        controlPreTime.setReleasePreTime(getValue(dynamicObject.getString("entry_releasecode")));
        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("entry_actualbusinessbill");
        // A null collection maps to an empty list, so callers never get null here.
        controlPreTime.setReactAclBizBills(Objects.isNull(dynamicObjectCollection)? Collections.emptyList():dynamicObjectCollection.stream().map(DataEntityBase::getPkValue).map(Object::toString).collect(Collectors.toList()));
        return controlPreTime;
    }

    /**
     * Pieces are not trimmed. For example " x, y" gives [" x", " y"], and an input of only commas
     * gives an empty list.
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

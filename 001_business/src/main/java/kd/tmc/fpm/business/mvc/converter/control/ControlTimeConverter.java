/*
 * Builds a ControlTime from a timing record. It copies the enable, allow-skip and system settings.
 * It converts the pre-time rows and actual-time rows through ConverterUtils.convert with their
 * target classes. It collects the ids of the controlled report types.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.control.ControlActTime;
import kd.tmc.fpm.business.domain.model.control.ControlPreTime;
import kd.tmc.fpm.business.domain.model.control.ControlTime;
import kd.tmc.fpm.business.mvc.converter.utils.ConverterUtils;

public class ControlTimeConverter implements Converter<ControlTime> {

    @Override
    public ControlTime convert(DynamicObject dynamicObject) {
        ControlTime controlTime = new ControlTime();
        controlTime.setId((Long) dynamicObject.getPkValue());
        controlTime.setEnable(dynamicObject.getBoolean("enable"));
        // bodysys must be present with a Long key, or this line throws.
        controlTime.setSystemId((Long) dynamicObject.getDynamicObject("bodysys").getPkValue());
        controlTime.setAllowSkip(dynamicObject.getBoolean("allowskip"));
        controlTime.setControlPreTimeList(ConverterUtils.convert(ControlPreTime.class,dynamicObject.getDynamicObjectCollection("entryentity")));
        controlTime.setControlActTimeList(ConverterUtils.convert(ControlActTime.class,dynamicObject.getDynamicObjectCollection("entryentity_actual")));
        DynamicObjectCollection controlReportTypes = dynamicObject.getDynamicObjectCollection("controlledreporttype");
        // When the collection is null or empty, the report type id list is not set at all.
        if(EmptyUtil.isNoEmpty(controlReportTypes)){
            // Null rows are skipped. Each id is read through the "fbasedataid.id" property path.
            List<Long> reportTypeIds = controlReportTypes.stream().filter(Objects::nonNull)
                    .map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
            controlTime.setControledReportTypeIds(reportTypeIds);
        }
        return controlTime;
    }


}

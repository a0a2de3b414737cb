/*
 * Captions report-change forms with the billno in parentheses, and shows a list only when more
 * than one record matches.
 */
package kd.tmc.fpm.common.param;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class LinkSearchReportChangeParamImpl implements LinkSearchSubParam {


    @Override
    public String getFormCaption(DynamicObject dataEntity) {
        // A null entity gives an empty caption rather than parentheses; billno R7 gives "(R7)".
        if (Objects.isNull(dataEntity)) {
            return "";
        }
        return "(" + dataEntity.getString("billno") + ")";
    }

    @Override
    public boolean showFormList(int size) {
        return size > 1;
    }
}

/*
 * Treats the whole raw string as the upgrade class name and supplies no extra parameters.
 */
package kd.tmc.fpm.business.service.rpc.param;

import java.util.Collections;
import java.util.Map;

public class ClassNameParam extends AbstractParam {

    public ClassNameParam(String paramStringVal) {
        super(paramStringVal);
    }

    @Override
    public String getUpgradeClassName() {
        return this.getParamStringVal();
    }

    @Override
    public Map<String, String> getUpgradeParamMap() {
        return Collections.emptyMap();
    }
}

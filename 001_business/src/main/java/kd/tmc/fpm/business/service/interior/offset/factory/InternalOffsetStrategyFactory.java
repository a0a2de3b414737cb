/*
 * Maps the difference-process mode from an offset parameter's subject config to a strategy object
 * built around that same parameter.
 */
package kd.tmc.fpm.business.service.interior.offset.factory;

import kd.tmc.fpm.business.domain.enums.DiffProcessModeType;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetParam;
import kd.tmc.fpm.business.service.interior.offset.service.IInternalOffset;
import kd.tmc.fpm.business.service.interior.offset.service.impl.AbsInternalOffsetStrategy;
import kd.tmc.fpm.business.service.interior.offset.service.impl.DiffOffsetStrategy;
import kd.tmc.fpm.business.service.interior.offset.service.impl.FullOffsetStrategy;
import kd.tmc.fpm.business.service.interior.offset.service.impl.MaxOrMinStrategy;

public class InternalOffsetStrategyFactory {

    public static IInternalOffset getInternalOffsetStrategy(InternalOffsetParam internalOffsetParam){
        // The mode is read through auxiliary data, then the subject config, so each of those must
        // be set on the parameter.
        DiffProcessModeType diffProcessMode = internalOffsetParam.getAuxiliaryData().getSubjectConfig().getDiffProcessMode();
        AbsInternalOffsetStrategy strategy = null;

        // The switch is on the mode's number string. "Big" and "Small" share MaxOrMinStrategy,
        // "FullOffset" gets FullOffsetStrategy, and "InflowDiff" and "OutflowDiff" share
        // DiffOffsetStrategy. Any other number leaves strategy null, and that null is what is
        // returned.
        switch (diffProcessMode.getNumber()){
            case "Big":
            case "Small":
                strategy = new MaxOrMinStrategy(internalOffsetParam);
                break;
            case "FullOffset":
                strategy = new FullOffsetStrategy(internalOffsetParam);
                break;
            case "InflowDiff":
            case "OutflowDiff":
                strategy = new DiffOffsetStrategy(internalOffsetParam);
        }
        return strategy;
    }



}

/*
 * Names three ways a summary plan is loaded: load, refresh and switch. The constants carry only a
 * label bridge and no stored code, so callers work with the constants themselves.
 */
package kd.tmc.fpm.common.enums;

import kd.tmc.fbp.common.enums.MultiLangEnumBridge;

public enum SumPlanLoadType {

    LOAD(new MultiLangEnumBridge("加载汇总单","SumPlanLoadType_0","tmc-fpm-common")),
    REFRESH(new MultiLangEnumBridge("刷新汇总单","SumPlanLoadType_1","tmc-fpm-common")),
    SWITCH(new MultiLangEnumBridge("加载汇总单","SumPlanLoadType_2","tmc-fpm-common")),
    ;

    private MultiLangEnumBridge bridge;

    private SumPlanLoadType(MultiLangEnumBridge bridge){
        this.bridge = bridge;
    }

    /**
     * Loads the label text on each call.
     */
    public String getName(){
        return bridge.loadKDString();
    }

}

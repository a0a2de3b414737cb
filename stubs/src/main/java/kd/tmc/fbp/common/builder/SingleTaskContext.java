package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the treasury base library's plain formula task context.
 */
public class SingleTaskContext implements ISingleTaskContext {

    private MainEntityType srcEntityType;

    @Override
    public MainEntityType getSrcEntityType() {
        return srcEntityType;
    }

    @Override
    public void setSrcEntityType(MainEntityType srcEntityType) {
        this.srcEntityType = srcEntityType;
    }
}

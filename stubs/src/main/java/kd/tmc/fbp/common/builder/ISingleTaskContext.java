package kd.tmc.fbp.common.builder;

import kd.bos.entity.MainEntityType;

/**
 * Stand-in for the treasury base library's context of one formula task: the entity whose data
 * the formula reads.
 */
public interface ISingleTaskContext {

    MainEntityType getSrcEntityType();

    void setSrcEntityType(MainEntityType srcEntityType);
}

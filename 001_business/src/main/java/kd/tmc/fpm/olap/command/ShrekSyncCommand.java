/*
 * Carries one sync request for the multidimensional service: the command type, the cube number
 * and, for dimension syncs, the dimensions to send. ShrekExecutor.execute sends only the cube for
 * SYNC_CUBE. For SYNC_DIMENSION it writes dimensionList as nested member JSON, and a null list
 * becomes an empty array.
 */
package kd.tmc.fpm.olap.command;

import java.util.List;

import kd.tmc.fpm.olap.enums.ShrekCommandType;
import kd.tmc.fpm.olap.model.ShrekDimension;

/**
 * 多维模型/维度同步命令
 */
public class ShrekSyncCommand {
    /**
     * Must be set before execution, because the executor switches on this value and a null enum in
     * a switch throws.
     */
    private ShrekCommandType commandType;
    /**
     * 模型(cube)编码
     */
    private String metaDataByNumber;
    /**
     * 待同步维度，SYNC_DIMENSION 时使用
     */
    private List<ShrekDimension> dimensionList;

    public ShrekCommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(ShrekCommandType commandType) {
        this.commandType = commandType;
    }

    public String getMetaDataByNumber() {
        return metaDataByNumber;
    }

    public void setMetaDataByNumber(String metaDataByNumber) {
        this.metaDataByNumber = metaDataByNumber;
    }

    public List<ShrekDimension> getDimensionList() {
        return dimensionList;
    }

    public void setDimensionList(List<ShrekDimension> dimensionList) {
        this.dimensionList = dimensionList;
    }
}

/*
 * Holds the raw parameter string given to the constructor, which subclasses interpret to implement
 * IParam.
 */
package kd.tmc.fpm.business.service.rpc.param;

public abstract class AbstractParam implements IParam {

    private String paramStringVal;

    public AbstractParam(String paramStringVal) {
        this.paramStringVal = paramStringVal;
    }

    public String getParamStringVal() {
        return paramStringVal;
    }


}

/*
 * Carries one payload together with its key and the dimension/member coordinates it is indexed
 * under. QueryIndexInfo.updateIndex consumes it, filing the key under each coordinate and storing
 * the payload under the key.
 */
package kd.tmc.fpm.business.domain.model.index.generate.bean;

import java.io.Serializable;

import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class WarpBean<V,T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private V id;

    private DimensionInfoBean dimensionInfoBean;

    private T bean;

    public WarpBean(V id, DimensionInfoBean dimensionInfoBean, T bean) {
        this.id = id;
        this.dimensionInfoBean = dimensionInfoBean;
        this.bean = bean;
    }

    public V getId() {
        return id;
    }

    public void setId(V id) {
        this.id = id;
    }

    public DimensionInfoBean getDimensionInfoBean() {
        return dimensionInfoBean;
    }

    public void setDimensionInfoBean(DimensionInfoBean dimensionInfoBean) {
        this.dimensionInfoBean = dimensionInfoBean;
    }

    public T getBean() {
        return bean;
    }

    public void setBean(T bean) {
        this.bean = bean;
    }
}

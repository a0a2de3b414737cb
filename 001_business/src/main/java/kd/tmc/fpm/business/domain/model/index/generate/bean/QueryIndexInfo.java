/*
 * Pairs a ReportDataIndexQueryMap with a map from keys of type V to payloads of type T; the index
 * maps dimension/member combinations to those keys. updateIndex registers a WarpBean's key under
 * each of its dimension members and stores its payload. findList and findOne resolve keys through
 * the index and then look the payloads up in dataMap.
 */
package kd.tmc.fpm.business.domain.model.index.generate.bean;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.index.ReportDataIndexQueryMap;
import kd.tmc.fpm.common.bean.DimensionInfoBean;

public class QueryIndexInfo<V,T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private ReportDataIndexQueryMap<V> indexQueryMap;

    private Map<V,T> dataMap;

    public QueryIndexInfo(ReportDataIndexQueryMap<V> indexQueryMap, Map<V,T> dataMap) {
        this.indexQueryMap = indexQueryMap;
        this.dataMap = dataMap;
    }

    public ReportDataIndexQueryMap<V> getIndexQueryMap() {
        return indexQueryMap;
    }

    public void setIndexQueryMap(ReportDataIndexQueryMap<V> indexQueryMap) {
        this.indexQueryMap = indexQueryMap;
    }

    public Map<V,T> getDataMap() {
        return dataMap;
    }

    public void setDataMap(Map<V,T> dataMap) {
        this.dataMap = dataMap;
    }

    /**
     * The dimension id list and the member id list are read pairwise by position. memberIdList
     * must therefore be at least as long as dimensionIdList, and each entry must be a Long or the
     * cast fails. Adding the same key again replaces the stored payload.
     */
    public void updateIndex(WarpBean<V,T> warpBean) {
        DimensionInfoBean dimensionInfoBean = warpBean.getDimensionInfoBean();
        List<Long> dimensionIdList = dimensionInfoBean.getDimensionIdList();
        List<Object> memberIdList = dimensionInfoBean.getMemberIdList();
        for (int i = 0; i < dimensionIdList.size(); i++) {
            Long dimensionId = dimensionIdList.get(i);
            Long memberId = (Long)memberIdList.get(i);
            indexQueryMap.addData(dimensionId,memberId,warpBean.getId());
            dataMap.put(warpBean.getId(),warpBean.getBean());
        }
    }

    /**
     * size is passed as the initial capacity of both the index and the data map.
     */
    public static <V,T> QueryIndexInfo<V,T> buildEmptyIndexInfo(int size) {
        ReportDataIndexQueryMap<V> map = new ReportDataIndexQueryMap<>(size);
        Map<V,T> dataMap = new HashMap<>(size);
        return new QueryIndexInfo<>(map,dataMap);
    }

    /**
     * Keys with no payload in dataMap are dropped, so the result can be shorter than the key list.
     * If no keys are found, an immutable empty list is returned.
     */
    public List<T> findList(DimensionInfoBean dimensionInfoBean) {
        List<V> list = indexQueryMap.findList(dimensionInfoBean);
        if (EmptyUtil.isEmpty(list)){
            return Collections.emptyList();
        }
        return list.stream().map(dataMap::get).filter(Objects::nonNull).collect(Collectors.toList());
    }

    public T findOne(DimensionInfoBean dimensionInfoBean) {
        V v = indexQueryMap.find(dimensionInfoBean);
        if (EmptyUtil.isEmpty(v)){
            return null;
        }
        return dataMap.get(v);
    }

}

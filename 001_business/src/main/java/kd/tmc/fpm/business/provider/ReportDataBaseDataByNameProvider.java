/*
 * Preloads base data referenced by name in report data rows. Each row pairs its template
 * dimensions with its dimension values by position. Counterparty-name values are grouped under the
 * entity type held in the same row's counterparty-type value. Bank category, bank account and
 * business partner values are grouped under the entity type carried by their dimension type. Each
 * group of names is queried for ids, and the loaded records are stored keyed by name in the
 * inherited map.
 */
package kd.tmc.fpm.business.provider;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

import org.apache.commons.collections.CollectionUtils;

public class ReportDataBaseDataByNameProvider extends FpmBaseDataProvider {
    public ReportDataBaseDataByNameProvider(List<ReportData> reportDataList) {
        initDataMap(reportDataList);
    }

    private void initDataMap(List<ReportData> reportDataList) {
        Map<String, Set<Object>> baseDataIdMap = new HashMap<>();
        for (ReportData reportData : reportDataList) {
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            // dimValList is read with the same index as dimList, so it must be at least as long,
            // or get throws IndexOutOfBoundsException.
            for(int i = 0; i< dimList.size();i++){
                TemplateDim templateDim = dimList.get(i);
                Object dimVal = dimValList.get(i);
                DetailDimType detailDimType = templateDim.getDetailDimType();
                if(detailDimType == DetailDimType.COUNTERPARTY_NAME ){
                    // The entity type comes from the first counterparty-type dimension of this
                    // row; without one, the name is not collected.
                    Optional<TemplateDim> first = dimList.stream().filter(item -> item.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE).findFirst();
                    if(first.isPresent()){
                        int index = dimList.indexOf(first.get());
                        String bdEntity = (String)dimValList.get(index);
                        if(StringUtils.isNotEmpty(bdEntity)){
                            Set<Object> idSet = baseDataIdMap.get(bdEntity);
                            idSet = idSet == null ? new HashSet<>(16) : idSet;
                            // The value here is a name, not an id, and may be null; nulls are
                            // removed before the query.
                            idSet.add(dimVal);
                            baseDataIdMap.put(bdEntity, idSet);
                        }
                    }
                }
                else if(detailDimType == DetailDimType.BANK_CATE || detailDimType == DetailDimType.BANK_ACCOUNT
                    || detailDimType == DetailDimType.BUSINESS_PARTNER){
                    // The entity type is fixed by the dimension type's extra value rather than by
                    // the row.
                    String bdEntity = (String)detailDimType.getExtVal();
                    Set<Object> idSet = baseDataIdMap.get(bdEntity);
                    idSet = idSet == null ? new HashSet<>(16) : idSet;
                    idSet.add(dimVal);
                    baseDataIdMap.put(bdEntity, idSet);
                }
            }
        }
        for (Map.Entry<String, Set<Object>> entry : baseDataIdMap.entrySet()) {
            String entityType = entry.getKey();
            Set<Object> idSet = entry.getValue();
            if (idSet.size() > 0) {
                // Names go to the query as strings. If only nulls were collected, no query runs
                // and an empty map is still stored.
                List<Object> collect = idSet.stream().filter(item -> item != null).map(item->item.toString()).collect(Collectors.toList());
                DynamicObject[] load = new DynamicObject[0];
                if(CollectionUtils.isNotEmpty(collect)){
                    DynamicObjectCollection queryColl = QueryServiceHelper.query(entityType,"id",new QFilter[]{new QFilter("name","in",collect)});
                    if(CollectionUtils.isNotEmpty(queryColl)){
                        collect = queryColl.stream().map(item->item.getLong("id")).collect(Collectors.toList());
                        load = TmcDataServiceHelper.load(collect.toArray(), EntityMetadataCache.getDataEntityType(entityType));
                    }}
                // Keyed by name, keeping the first record when names repeat, so lookups must pass
                // the name string.
                Map<Object, DynamicObject> dataMap = Arrays.stream(load).collect(Collectors.toMap(item -> item.getString("name"), o1 -> o1,(k1,k2)->k1));
                this.baseDataMap.put(entityType, dataMap);
            }
        }
    }
}

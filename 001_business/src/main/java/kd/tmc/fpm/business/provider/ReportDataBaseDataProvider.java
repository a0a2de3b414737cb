/*
 * Preloads base data referenced by id in report data rows. Each row's template dimensions are
 * paired with its dimension values by position, and non-empty values are grouped by entity type.
 * Counterparty names go under the type held in the row's counterparty-type value. Bank category,
 * bank account and business partner go under their dimension type's extra value, and extra fields
 * under the template's base data type. Each group is loaded in one call and stored by primary key
 * in the inherited map.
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
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fpm.business.domain.enums.DetailDimType;
import kd.tmc.fpm.business.domain.model.report.ReportData;
import kd.tmc.fpm.business.domain.model.template.TemplateDim;

public class ReportDataBaseDataProvider extends FpmBaseDataProvider {
    public ReportDataBaseDataProvider(List<ReportData> reportDataList) {
        initDataMap(reportDataList);
    }


    private void initDataMap(List<ReportData> reportDataList) {
        Map<String, Set<Object>> baseDataIdMap = new HashMap<>();
        for (ReportData reportData : reportDataList) {
            List<TemplateDim> dimList = reportData.getDimList();
            List<Object> dimValList = reportData.getDimValList();
            for(int i = 0; i< dimList.size();i++){
                TemplateDim templateDim = dimList.get(i);
                Object dimVal = dimValList.get(i);
                // Null or empty values are skipped before any grouping, so no group holds them and
                // the Long parse below sees only non-empty strings.
                if (dimVal==null||StringUtils.isEmpty(dimVal.toString())) {
                    continue;
                }
                DetailDimType detailDimType = templateDim.getDetailDimType();
                if(detailDimType == DetailDimType.COUNTERPARTY_NAME ){
                    // Uses the first counterparty-type dimension in the row. Rows without one, or
                    // with an empty type value, add nothing for this value.
                    Optional<TemplateDim> first = dimList.stream().filter(item -> item.getDetailDimType() == DetailDimType.CONNTERPARTY_TYPE).findFirst();
                    if(first.isPresent()){
                        int index = dimList.indexOf(first.get());
                        String bdEntity = (String)dimValList.get(index);
                        if(StringUtils.isNotEmpty(bdEntity)){
                            Set<Object> idSet = baseDataIdMap.get(bdEntity);
                            idSet = idSet == null ? new HashSet<>(16) : idSet;
                            idSet.add(dimVal);
                            baseDataIdMap.put(bdEntity, idSet);
                        }
                    }
                }
                else if(detailDimType == DetailDimType.BANK_CATE || detailDimType == DetailDimType.BANK_ACCOUNT
                    || detailDimType == DetailDimType.BUSINESS_PARTNER){
                    String bdEntity = (String)detailDimType.getExtVal();
                    Set<Object> idSet = baseDataIdMap.get(bdEntity);
                    idSet = idSet == null ? new HashSet<>(16) : idSet;
                    idSet.add(dimVal);
                    baseDataIdMap.put(bdEntity, idSet);
                }else{
                    // Other dimension types count only when they are extra fields and the template
                    // sets a base data type; the rest are ignored.
                    if(DetailDimType.isExtraField(detailDimType)){
                        if(StringUtils.isNotEmpty(templateDim.getBaseDataType())){
                            Set<Object> idSet = baseDataIdMap.get(templateDim.getBaseDataType());
                            idSet = idSet == null ? new HashSet<>(16) : idSet;
                            idSet.add(dimVal);
                            baseDataIdMap.put(templateDim.getBaseDataType(), idSet);
                        }
                    }
                }
            }
        }
        for (Map.Entry<String, Set<Object>> entry : baseDataIdMap.entrySet()) {
            String entityType = entry.getKey();
            Set<Object> idSet = entry.getValue();
            if (idSet.size() > 0) {
                // Ids must be numeric; a non-numeric value throws NumberFormatException and aborts
                // the constructor.
                List<Long> collect = idSet.stream().map(item->Long.valueOf(item.toString())).collect(Collectors.toList());
                Map<Object, DynamicObject> dataMap = Arrays.stream(TmcDataServiceHelper.load(collect.toArray(), EntityMetadataCache.getDataEntityType(entityType))).collect(Collectors.toMap(item -> item.getPkValue(), o1 -> o1));
                this.baseDataMap.put(entityType, dataMap);
            }
        }
    }
}

/*
 * Logs the conditions of a Shrek report-data query just before it runs, as one line at info level.
 * For each dimension it writes the dimension number and its values, then adds the effect flag and
 * the report period list when they are present. It only reads the DTO and never changes it. Its
 * order value is the largest int.
 */
package kd.tmc.fpm.business.domain.service.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.dataproc.query.ShrekReportDataQueryDTO;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.service.QueryConditionProcessor;

public class ShrekQueryConditionLogProcessorImpl implements QueryConditionProcessor<ShrekReportDataQueryDTO> {

    private static final Log logger = LogFactory.getLog(ShrekQueryConditionLogProcessorImpl.class);

    public ShrekQueryConditionLogProcessorImpl() {

    }


    @Override
    public void beforeSearch(ShrekReportDataQueryDTO shrekReportDataQueryDTO) {
        StringBuilder sb = new StringBuilder();
        List<Dimension> dimIdList = shrekReportDataQueryDTO.getDimIdList();
        List<List<Object>> dimValIdList = shrekReportDataQueryDTO.getDimValIdList();
        List<List<DimMember>> dimValList = shrekReportDataQueryDTO.getDimValList();
        if (EmptyUtil.isNoEmpty(dimIdList)) {
            for (int i = 0; i < dimIdList.size(); i++) {
                Dimension dimension = dimIdList.get(i);
                // When dimValIdList is empty, the values come from the member objects at the same
                // index of dimValList. They are copied into a new list so the element type widens
                // to Object. So dimValList must hold an entry for every dimension index, or the
                // get call throws. Otherwise dimValIdList must hold at least dimIdList.size()
                // entries.
                List<Object> values = EmptyUtil.isEmpty(dimValIdList) ? new ArrayList<>(dimValList.get(i)) : dimValIdList.get(i);
                // Members print by name and ids by their string form, joined with 、. For example,
                // a dimension numbered D with ids 5 and 7 adds "D:5、7,".
                sb.append(dimension.getNumber())
                        .append(":")
                        .append(values.stream()
                                .map(v -> v instanceof DimMember ? ((DimMember) v).getName() : v)
                                .map(String::valueOf)
                                .collect(Collectors.joining("、")))
                        .append(",");
            }
        }

        if(EmptyUtil.isNoEmpty(shrekReportDataQueryDTO.getEffectFlag())){
            // This unboxes the Boolean, so it runs only after the emptiness check has passed.
            sb.append("EffectFlag:")
                    .append(shrekReportDataQueryDTO.getEffectFlag().booleanValue())
                    .append(",");
        }

        if(EmptyUtil.isNoEmpty(shrekReportDataQueryDTO.getReportPeriodList())){
            sb.append("ReportPeriodList:")
                    .append(shrekReportDataQueryDTO.getReportPeriodList()
                            .stream()
                            .map(Object::toString)
                            .collect(Collectors.joining("、")))
                    .append(",");
        }
        // The guard is needed because deleteCharAt on an empty builder throws. For example,
        // "D:5、7,EffectFlag:true," becomes "D:5、7,EffectFlag:true".
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        // When no section was appended, the message is logged with an empty string.
        logger.info("查询条件：{}", sb.toString());
    }

    @Override
    public int getOrder() {
        return Integer.MAX_VALUE;
    }
}

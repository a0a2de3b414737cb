/*
 * Turns one query row of an execution record into an AmtConsistencyExecRecord. Plain columns are
 * copied directly, and referenced fields are read through dotted keys such as bodysys.id. The
 * comma-joined matched report data ids are parsed into a list of longs.
 */
package kd.tmc.fpm.business.mvc.converter.inspection;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.inspection.AmtConsistencyExecRecord;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

/**
 * @Description 检查检查执行对象转换器
 */
public class AmtConsistencyExecRecordConverter implements IConverter<AmtConsistencyExecRecord,Row> {

    @Override
    public AmtConsistencyExecRecord convert(Row row){
        AmtConsistencyExecRecord amtConsistencyExecRecord = new AmtConsistencyExecRecord();
        amtConsistencyExecRecord.setId(row.getLong("id"));
        amtConsistencyExecRecord.setRecordNumber(row.getString("billno"));
        amtConsistencyExecRecord.setActAmount(row.getBigDecimal("realamt"));
        amtConsistencyExecRecord.setExecuteOpType(PlanExecuteOpType.get(row.getString("planexecuteop")));
        amtConsistencyExecRecord.setDeleteStatus(row.getBoolean("deleteflag"));
        // String.join builds the dotted column keys, so bodysys and id give bodysys.id; the row
        // must expose the referenced objects' ids under these names.
        amtConsistencyExecRecord.setSystemId(row.getLong(String.join(".", "bodysys","id")));
        amtConsistencyExecRecord.setReportOrgId(row.getLong(String.join(".", "reportorg","id")));
        amtConsistencyExecRecord.setSubjectMember(row.getLong(String.join(".", "subjectmem", "id")));
        String ids = row.getString("matchedreportdataids");
        // A null or empty string leaves the matched list unset. Otherwise "101,102," splits into
        // [101, 102] because split drops trailing empty pieces, while an inner empty piece as in
        // "101,,102" makes Long.valueOf throw NumberFormatException.
        if (StringUtils.isNotEmpty(ids)) {
            String[] split = ids.split(",");
            List<Long> reportDataIdList = Arrays.stream(split).map(Long::valueOf).collect(Collectors.toList());
            amtConsistencyExecRecord.setMatchedReportDataIdList(reportDataIdList);
        }
        return amtConsistencyExecRecord;
    }

}

/*
 * Copies one query row into a BillNotExistExecRecord; the row describes an execution record whose
 * business bill was not found. Bill, entry and amount columns are taken as they are, and the
 * stored operation code is mapped to PlanExecuteOpType.
 */
package kd.tmc.fpm.business.mvc.converter.inspection;

import kd.bos.algo.Row;
import kd.tmc.fpm.business.domain.enums.PlanExecuteOpType;
import kd.tmc.fpm.business.domain.model.inspection.BillNotExistExecRecord;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

public class BillNotExistExecRecordConverter implements IConverter<BillNotExistExecRecord,Row> {

    @Override
    public BillNotExistExecRecord convert(Row row){
        BillNotExistExecRecord billNotExistExecRecord = new BillNotExistExecRecord();
        // The row's id column becomes the execution record id, while bizbillid and entryid carry
        // the business bill and entry ids.
        billNotExistExecRecord.setExecRecordId(row.getLong("id"));
        billNotExistExecRecord.setBillId(row.getLong("bizbillid"));
        billNotExistExecRecord.setEntityType(row.getString("billbizetype"));
        billNotExistExecRecord.setBillNo(row.getString("bizbillcode"));
        billNotExistExecRecord.setEntryId(row.getLong("entryid"));
        billNotExistExecRecord.setEntryNumber(row.getString("entrytypenumber"));
        billNotExistExecRecord.setActAmount(row.getBigDecimal("realamt"));
        billNotExistExecRecord.setReleasedAmt(row.getBigDecimal("releasedamt"));
        billNotExistExecRecord.setExecuteOpType(PlanExecuteOpType.get(row.getString("planexecuteop")));
        return billNotExistExecRecord;
    }
}

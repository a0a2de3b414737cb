/*
 * Holds the key strings for control trace info bills, which link a business bill and its entity
 * type to a control trace id.
 */
package kd.tmc.fpm.common.property;

import kd.tmc.fbp.common.property.TmcBillDataProp;

public class ControlTraceInfoProp extends TmcBillDataProp {

	public static final String HEAD_BUSINESS_BILL_ID = "businessbillid";
	public static final String HEAD_BUSINESS_BILL_TYPE = "entitytype";
	public static final String HEAD_CONTROL_TRACE_ID = "controltraceid";

	/**
	 * Yields "id,businessbillid,entitytype,controltraceid", built from the constants so the query
	 * follows any key change.
	 */
	public static final String QUERY_FIELDS  = String.join(",","id",HEAD_BUSINESS_BILL_ID,HEAD_BUSINESS_BILL_TYPE,HEAD_CONTROL_TRACE_ID);
}

/*
 * Reads the "id" column of a dataset row as a Long.
 */
package kd.tmc.fpm.business.mvc.converter.inspection;

import kd.bos.algo.Row;
import kd.tmc.fpm.business.mvc.converter.control.IConverter;

public class Row2LongConverter implements IConverter<Long, Row> {

    @Override
    public Long convert(Row row) {
        return row.getLong("id");
    }
}

/*
 * Tests two FpmHelper lookups: finding, among several QFilter trees, the condition on one property
 * even when it is nested under and/or, and listing the property paths of one entry of an entity.
 */
package kd.tmc.fpm.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;

class FpmHelperTest {

    @Test
    void findsAConditionNestedInAFilterByItsProperty() {
        QFilter period = new QFilter("reportperiod", "=", 5L);
        QFilter org = new QFilter("reportorg", "in", Arrays.asList(1L, 2L));
        // The period condition sits two levels deep, inside the or that is joined by and to the
        // bodysys condition.
        QFilter filter = new QFilter("bodysys", "=", 9L).and(org.or(period));
        // assertSame expects the very QFilter object built above, not an equal copy; a property
        // that no condition uses gives null.
        assertSame(period, FpmHelper.getQFilterByKey(Arrays.asList(new QFilter("id", ">", 0L), filter), "reportperiod"));
        assertNull(FpmHelper.getQFilterByKey(Arrays.asList(filter), "template"));
    }

    /**
     * Sorting into a TreeSet makes the check independent of the order the helper returns; entry
     * fields are expected with the entry name as prefix.
     */
    @Test
    void listsTheFieldsOfAnEntryOnly() {
        // a host entity with an entry (date, datetype) and head fields
        assertEquals("[entryentity.date, entryentity.datetype]", new TreeSet<>(FpmHelper.getEntryPropertyS("bd_workcalendar", "entryentity")).toString());
    }
}

/*
 * Checks how ReportDataFieldHelper maps dimension numbers to maindimentry columns, and one metric
 * name to its column.
 */
package kd.tmc.fpm.common.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.common.enums.DimsionEnums;

/** Report data queries find the plan entry's column of a dimension or a metric. */
class ReportDataFieldHelperTest {

    /**
     * CUSTOM appears twice in the input: the first is expected to take extmem1 and the second
     * extmem2, both under the one CUSTOM key, while "nothing" gets no entry at all.
     */
    @Test
    void givesEachCustomDimensionItsOwnSlotAndSkipsUnknownNumbers() {
        String custom = DimsionEnums.CUSTOM.getNumber();
        // Copying into a TreeMap sorts the keys, so the string comparison does not depend on the
        // helper's map order.
        Map<String, ?> props = new TreeMap<>(ReportDataFieldHelper.mainPropMapByDimensionNumbers(
                Arrays.asList(DimsionEnums.ORG.getNumber(), custom, "nothing", custom, DimsionEnums.SUBJECT.getNumber())));
        assertEquals("{" + custom + "=[maindimentry.extmem1, maindimentry.extmem2], " + DimsionEnums.ORG.getNumber() + "=[maindimentry.orgmem], "
                + DimsionEnums.SUBJECT.getNumber() + "=[maindimentry.subjectmem]}", new TreeMap<>(props).toString());
        assertEquals("maindimentry.offsetamt", ReportDataFieldHelper.METRIC_MAPPING_MAP.get("offsetMetric"));
    }
}

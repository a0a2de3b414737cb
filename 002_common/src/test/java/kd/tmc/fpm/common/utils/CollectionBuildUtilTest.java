/*
 * Checks CollectionBuildUtil.descartes, which builds the Cartesian product of several member
 * lists.
 */
package kd.tmc.fpm.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

/** A report template's pages are the combinations of its page dimensions' members. */
class CollectionBuildUtilTest {

    @Test
    void combinesEveryMemberOfEachDimensionAndGivesNoPageForADimensionWithoutMembers() {
        // The first list varies slowest: A with CNY and USD, then B with both.
        List<List<String>> pages = CollectionBuildUtil.descartes(Arrays.asList(Arrays.asList("A", "B"), Arrays.asList("CNY", "USD")));
        assertEquals("[[A, CNY], [A, USD], [B, CNY], [B, USD]]", pages.toString());
        // One empty list makes the whole product empty, while no lists at all gives a single empty
        // combination.
        assertEquals("[]", CollectionBuildUtil.descartes(Arrays.asList(Arrays.asList("A", "B"), Collections.<String>emptyList())).toString());
        assertEquals("[[]]", CollectionBuildUtil.descartes(Collections.<List<String>>emptyList()).toString());
    }
}

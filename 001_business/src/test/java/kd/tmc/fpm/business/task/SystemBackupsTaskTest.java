/*
 * Runs SystemBackupsTask three times through the script runner after storing the PlanFixture
 * system, then checks both the printed results and the database. The first two runs target the
 * plan system and succeed, leaving copies named PlanV2.0 and PlanV3.0. The third run is given a
 * member id and fails with a not-found message. Dimensions, templates and members are then looked
 * up by the PlanV2.0 copy's id.
 */
package kd.tmc.fpm.business.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.RunnerSupport;

class SystemBackupsTaskTest {

    private static final String TASK = "task kd.tmc.fpm.business.task.SystemBackupsTask ";

    @Test
    void copiesTheSystemWithItsDimensionsMembersAndTemplatesUnderANewVersionName() {
        String out = RunnerSupport.run(PlanFixture.SYSTEM
                + TASK + "{\"pageId\": \"page1\", \"systemId\": $sys}\n"
                + TASK + "{\"pageId\": \"page1\", \"systemId\": $sys}\n"
                // the id of a member, not of a plan system
                + TASK + "{\"pageId\": \"page1\", \"systemId\": $cur}\n");
        // Splitting with limit -1 keeps trailing empty pieces, so the piece count minus one is the
        // number of success lines, expected to be exactly two.
        assertEquals(2, out.split("custom data: \\{\"success\":true}", -1).length - 1, out);
        // The replaceFirst pulls the numeric id that the runner printed for $cur out of the
        // output, so the expected error message can name it.
        assertTrue(out.contains("custom data: {\"errorMessage\":\"数据不存在或已被删除：fpm_bodysysmanage " + out.replaceFirst("(?s).*stored \\$cur fpm_member id=(\\d+).*", "$1") + "\",\"success\":false}"), out);

        // The PlanV2.0 copy, made by the first run, is the one whose children are checked below.
        long copy = QueryServiceHelper.queryOne("fpm_bodysysmanage", "id", new QFilter[]{new QFilter("name", "=", "PlanV2.0")}).getLong("id");
        assertTrue(QueryServiceHelper.exists("fpm_bodysysmanage", new QFilter[]{new QFilter("name", "=", "PlanV3.0")}), out);
        assertEquals(5, QueryServiceHelper.query("fpm_dimension", "id", new QFilter[]{new QFilter("bodysystem", "=", copy)}).size());
        assertEquals(1, QueryServiceHelper.query("fpm_template", "id", new QFilter[]{new QFilter("model", "=", copy)}).size());
        // members other than periods, with the parent pointing at the copied parent
        Map<String, DynamicObject> members = QueryServiceHelper.query("fpm_member", "id,number,parent", new QFilter[]{new QFilter("bodysystem", "=", copy)})
                .stream().collect(Collectors.toMap(m -> m.getString("number"), m -> m));
        assertEquals("[A, B, CNY, HQ, PLANAMT, PLANREF, S-IN, S-OUT]", members.keySet().stream().sorted().collect(Collectors.toList()).toString());
        // The copied A points at the copied HQ's new id, not at the original HQ, so parent links
        // are remapped during the copy.
        assertEquals(members.get("HQ").getLong("id"), members.get("A").getLong("parent"));
    }
}

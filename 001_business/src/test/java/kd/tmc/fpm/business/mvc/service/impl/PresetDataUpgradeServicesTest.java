/*
 * Tests upgrades named by class and run through the update RPC service, plus one host upgrade run
 * with the runner's upgrade command. Each test runs a single script that stores its fixture and
 * then calls the upgrades. It then checks the runner's output text for the expected return and
 * queries the stored rows. The upgrade and values helpers are package-visible statics, and other
 * test classes import upgrade. Results are rendered as sorted strings, so the assertions do not
 * depend on the order rows were stored in.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.RunnerSupport;

/**
 * Upgrades that fill preset data per plan system (auxiliary fields, inspection configs, the metric
 * dimension and its preset metrics) and the host upgrade that appends permissions. Each test works on
 * plan systems of its own numbers; the upgrades themselves run over every system.
 */
class PresetDataUpgradeServicesTest {

    /**
     * simpleName must name a class in kd.tmc.fpm.business.mvc.service.impl. Its qualified name is
     * passed as the only element of a string array nested in the rpc argument array.
     */
    static String upgrade(String simpleName) {
        return "rpc kd.tmc.fpm.business.service.rpc.impl.DefaultFpmUpdateRpcService upgrade [[\"kd.tmc.fpm.business.mvc.service.impl."
                + simpleName + "\"]]";
    }

    /** Values of a field of the rows of an entity whose head filter matches, sorted. */
    static List<String> values(String entity, String field, QFilter filter) {
        // Only one filter is applied, and getString turns every value into text so the list
        // compares with string literals.
        return QueryServiceHelper.query(entity, field, new QFilter[]{filter}).stream()
                .map(row -> row.getString(field)).sorted().collect(Collectors.toList());
    }

    /**
     * Two systems share a creator. AUX-2 already owns a preset remark field under its own number.
     */
    @Test
    void auxiliaryFieldsAndInspectionConfigsArePresetOncePerSystem() {
        // Each upgrade runs twice. The second pass must find what the first created and add
        // nothing.
        String out = RunnerSupport.run(String.join("\n",
                "store $u bos_user {\"number\": \"AUX-U\", \"name\": \"Alice\"}",
                "store $s1 fpm_bodysysmanage {\"number\": \"AUX-1\", \"name\": \"Plan 1\", \"creator\": \"$u\"}",
                "store $s2 fpm_bodysysmanage {\"number\": \"AUX-2\", \"name\": \"Plan 2\", \"creator\": \"$u\"}",
                // the remark field of AUX-2 exists already
                "store $x fpm_auxiliaryfields {\"number\": \"OWN\", \"name\": \"Remark\", \"bodysys\": \"$s2\", \"type\": \"remark\", \"usetype\": \"plan\", \"ispreset\": true}",
                upgrade("AuxiliaryFieldsUpgradeServiceImpl"),
                upgrade("InspectionConfigUpgradeServiceImpl"),
                // a second run finds every preset and adds nothing
                upgrade("AuxiliaryFieldsUpgradeServiceImpl"),
                upgrade("InspectionConfigUpgradeServiceImpl")));
        // Four rpc calls, and each one, including the reruns, must return success.
        assertEquals(4, out.split("returned: \\{\"statusCode\":\"SUCCESS\"}").length - 1, out);
        // Preset numbers are the system number, "-S" and a two-digit position, giving S01 for
        // remark, S02 for differentReason and S03 for adjustReason.
        assertEquals(List.of("AUX-1-S01:remark", "AUX-1-S02:differentReason", "AUX-1-S03:adjustReason"),
                QueryServiceHelper.query("fpm_auxiliaryfields", "number,type", new QFilter[]{new QFilter("bodysys.number", "=", "AUX-1")})
                        .stream().map(r -> r.getString("number") + ":" + r.getString("type")).sorted().collect(Collectors.toList()));
        // numbered by the position in the preset list, the existing remark field is kept
        assertEquals(List.of("AUX-2-S02", "AUX-2-S03", "OWN"), values("fpm_auxiliaryfields", "number", new QFilter("bodysys.number", "=", "AUX-2")));
        // Each system ends with exactly two inspection configs, both with enable 0. Exactly two
        // also shows that the rerun made no duplicates.
        for (String system : new String[]{"AUX-1", "AUX-2"}) {
            assertEquals(List.of("BILL_NOT_EXIST:0", "REPORT_INSPECTION:0"),
                    QueryServiceHelper.query("fpm_inspection_config", "inspectionscope,enable", new QFilter[]{new QFilter("bodysys.number", "=", system)})
                            .stream().map(r -> r.getString("inspectionscope") + ":" + r.getString("enable")).sorted().collect(Collectors.toList()));
        }
    }

    /**
     * Checks both paths of the metric upgrade: creating what is missing and correcting what
     * exists.
     */
    @Test
    void metricDimensionAndPresetMetricsAreCreatedOrCorrected() {
        // MET-1 has only an org dimension. MET-2 already has a metric dimension and three preset
        // members, all with use SELECT.
        String out = RunnerSupport.run(String.join("\n",
                "store $s1 fpm_bodysysmanage {\"number\": \"MET-1\", \"name\": \"New metric\"}",
                "store $od fpm_dimension {\"number\": \"Org\", \"basedata\": \"Org\", \"name\": \"Org\", \"bodysystem\": \"$s1\"}",
                "store $o1 fpm_member {\"number\": \"MET-O1\", \"name\": \"Head office\", \"bodysystem\": \"$s1\", \"dimension\": \"$od\", \"dimtype\": \"Org\","
                        + " \"isleaf\": true, \"level\": 1, \"sumtype\": \"PLUS\"}",
                // an old system: metric dimension and presets exist, with a wrong use
                "store $s2 fpm_bodysysmanage {\"number\": \"MET-2\", \"name\": \"Old presets\"}",
                "store $md fpm_dimension {\"number\": \"Metric\", \"basedata\": \"Metric\", \"name\": \"Metric\", \"bodysystem\": \"$s2\"}",
                "store $m1 fpm_member {\"number\": \"MET-M1\", \"bodysystem\": \"$s2\", \"dimension\": \"$md\", \"dimtype\": \"Metric\", \"preset\": true,"
                        + " \"metricpresettype\": \"LOCKAMT\", \"metricuse\": \"SELECT\"}",
                "store $m2 fpm_member {\"number\": \"MET-M2\", \"bodysystem\": \"$s2\", \"dimension\": \"$md\", \"dimtype\": \"Metric\", \"preset\": true,"
                        + " \"metricpresettype\": \"ORIGINALPLANAMT\", \"metricuse\": \"SELECT\"}",
                "store $m3 fpm_member {\"number\": \"MET-M3\", \"bodysystem\": \"$s2\", \"dimension\": \"$md\", \"dimtype\": \"Metric\", \"preset\": true,"
                        + " \"metricpresettype\": \"PLANAMT\", \"metricuse\": \"SELECT\"}",
                upgrade("BodySystemMetricUpgradeServiceImpl")));
        // Only one rpc call is made here, so a single success return is enough.
        assertTrue(out.contains("returned: {\"statusCode\":\"SUCCESS\"}"), out);
        // MET-1 gets the metric dimension (saved by its save operation) and the 11 preset metrics
        QFilter metricDim = new QFilter("bodysystem.number", "=", "MET-1").and("basedata", "=", "Metric");
        // Exactly one metric dimension exists for MET-1, and its members come from base info.
        assertEquals(List.of("BASE_INFO"), values("fpm_dimension", "memberfrom", metricDim));
        // The id restricts the member query to this dimension, so preset members under any other
        // dimension are not counted.
        long dimensionId = QueryServiceHelper.queryOne("fpm_dimension", "id", new QFilter[]{metricDim}).getLong("id");
        QFilter presets = new QFilter("bodysystem.number", "=", "MET-1").and("dimension", "=", dimensionId).and("preset", "=", true);
        // Numbers are "M" plus a three-digit, zero-padded sequence from 001 to 011.
        assertEquals(List.of("M001", "M002", "M003", "M004", "M005", "M006", "M007", "M008", "M009", "M010", "M011"),
                values("fpm_member", "number", presets));
        // metric joins use, type and formula with single spaces. The lock amount has no formula
        // text, so the string ends in the separating space.
        assertEquals("EXECUTE BASE ", metric("MET-1", "LOCKAMT"));
        // The deviation metric is a selectable analysis metric with a formula made of plan and
        // execution amounts.
        assertEquals("SELECT ANALYSE (计划额度-已执行额度)/计划额度", metric("MET-1", "DEVIATIONPERCENT"));
        // MET-2 keeps its members; lock amount becomes an execution metric, the approved amount an authoring one
        assertEquals(List.of("MET-M1:EXECUTE", "MET-M2:AUTH", "MET-M3:SELECT"),
                QueryServiceHelper.query("fpm_member", "number,metricuse", new QFilter[]{new QFilter("bodysystem.number", "=", "MET-2")})
                        .stream().map(r -> r.getString("number") + ":" + r.getString("metricuse")).sorted().collect(Collectors.toList()));
    }

    /**
     * The system must have exactly one member of the given preset type; the other systems' members
     * are excluded by the system number.
     */
    private static String metric(String system, String presetType) {
        var row = QueryServiceHelper.queryOne("fpm_member", "metricuse,metrictype,computeformula", new QFilter[]{
                new QFilter("bodysystem.number", "=", system).and("metricpresettype", "=", presetType)});
        return row.getString("metricuse") + " " + row.getString("metrictype") + " " + row.getString("computeformula");
    }

    /**
     * Permission rows are stored under two app ids. The test checks that entries mapped to the
     * second app are copied for users who lack them.
     */
    @Test
    void permissionsOfMappedEntitiesAreAppendedToTheFundApp() {
        // PERM-U1 has bd_bebank only in the first app. PERM-U2 has bd_finorginfo in both apps,
        // plus a bd_bebank row whose permission item differs from the others. The upgrade line
        // passes four arguments to the host upgrade.
        String out = RunnerSupport.run(String.join("\n",
                "store $u1 bos_user {\"number\": \"PERM-U1\", \"name\": \"Alice\"}",
                "store $u2 bos_user {\"number\": \"PERM-U2\", \"name\": \"Bob\"}",
                "store $g bos_org {\"number\": \"PERM-G\", \"name\": \"Group\"}",
                "store $a perm_userperm {\"userid\": \"$u1\", \"orgid\": \"$g\", \"appid\": \"4730fc9f000003ae\", \"entitynum\": \"bd_bebank\", \"permitem\": \"0efa1992000000ac\"}",
                "store $b perm_userperm {\"userid\": \"$u2\", \"orgid\": \"$g\", \"appid\": \"4730fc9f000003ae\", \"entitynum\": \"bd_finorginfo\", \"permitem\": \"0efa1992000000ac\"}",
                // Bob has it in the fund app already; his other permission item is not mapped
                "store $c perm_userperm {\"userid\": \"$u2\", \"orgid\": \"$g\", \"appid\": \"83bfebc8000037ac\", \"entitynum\": \"bd_finorginfo\", \"permitem\": \"0efa1992000000ac\"}",
                "store $d perm_userperm {\"userid\": \"$u2\", \"orgid\": \"$g\", \"appid\": \"4730fc9f000003ae\", \"entitynum\": \"bd_bebank\", \"permitem\": \"47150e89000000ac\"}",
                "upgrade kd.tmc.fpm.business.mvc.service.impl.AppendPermByAppEntNumMapAuthorizeUpgradeService [\"1.0\", \"1\", \"sys\", \"fpm.sql\"]"));
        // The host upgrade reports with its own result shape: a warning level, a log text and
        // success true, unlike the rpc upgrades' statusCode.
        assertTrue(out.contains("returned: {\"el\":\"warning\",\"log\":\"【根据应用表单映射关系追加授权-升级程序】升级执行完毕\",\"success\":true}"), out);
        // Each target-app row is rendered as entity:item:user number, with the user id looked up
        // in bos_user. PERM-U1 gains bd_bebank. PERM-U2 still has one bd_finorginfo row, with no
        // duplicate, and its other item is not copied.
        assertEquals(List.of("bd_bebank:0efa1992000000ac:PERM-U1", "bd_finorginfo:0efa1992000000ac:PERM-U2"),
                QueryServiceHelper.query("perm_userperm", "userid,entitynum,permitem", new QFilter[]{new QFilter("appid", "=", "83bfebc8000037ac")})
                        .stream().map(r -> r.getString("entitynum") + ":" + r.getString("permitem") + ":"
                                + QueryServiceHelper.queryOne("bos_user", "number", new QFilter[]{new QFilter("id", "=", r.getLong("userid"))}).getString("number"))
                        .sorted().collect(Collectors.toList()));
    }
}

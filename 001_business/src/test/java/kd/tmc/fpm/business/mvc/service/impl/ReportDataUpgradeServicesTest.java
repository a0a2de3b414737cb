/*
 * Runs the upgrade services through script text handed to RunnerSupport.run, then checks both the
 * runner's printed output and the rows read back from the database. In each test, "store" lines
 * first create old-style records, and upgrade(...) lines then call the services in the order
 * listed. The entries helper turns query results into sorted "head:value:..." strings, so expected
 * entry rows can be compared as one list. Each test uses its own number prefix (RA-, TR-, IO-,
 * ID-), and entries filters on that prefix, so each test reads back only its own records.
 */
package kd.tmc.fpm.business.mvc.service.impl;

import static kd.tmc.fpm.business.mvc.service.impl.PresetDataUpgradeServicesTest.upgrade;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fpm.business.RunnerSupport;

/**
 * Upgrades that move data of plan reports, templates and internal offset rules and records from the
 * fields the old version kept into the entries the new version reads.
 */
class ReportDataUpgradeServicesTest {

    /** Entry rows of an entity's rows with the given head numbers, as "head:field1:field2..." sorted. */
    private static List<String> entries(String entity, String headNo, String prefix, String... fields) {
        // Selects the head number together with the requested entry fields, filtered by "like
        // prefix%". The expected lists show one result row per entry row, with the head number
        // repeated on each.
        return QueryServiceHelper.query(entity, headNo + "," + String.join(",", fields), new QFilter[]{new QFilter(headNo, "like", prefix + "%")})
                .stream().map(r -> {
                    StringBuilder sb = new StringBuilder(r.getString(headNo));
                    for (String f : fields) {
                        Object v = r.get(f);
                        // BigDecimal values are normalised so that scale does not matter: for
                        // example, 300.00 becomes "300" and -20.0 becomes "-20". Other values go
                        // through getString, so an empty text gives "" (as in "IO-R2:c::true") and
                        // an unset value appends as "null".
                        sb.append(':').append(v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : r.getString(f));
                    }
                    // Sorting makes the comparison independent of the order in which the query
                    // returns rows.
                    return sb.toString();
                }).sorted().collect(Collectors.toList());
    }

    @Test
    void reportSourceIdsAndRemarksMoveIntoTheirEntries() {
        // RA-1's system has a preset remark auxiliary field but RA-2's does not. In RA-R1, main
        // row 5011 carries two source ids in "11,12", 5012 carries one, and 5013 carries none; the
        // detail rows hold the remarks keyed by maindimdataid.
        String script = String.join("\n",
                "store $s1 fpm_bodysysmanage {\"number\": \"RA-1\", \"name\": \"With remark field\"}",
                "store $s2 fpm_bodysysmanage {\"number\": \"RA-2\", \"name\": \"Without\"}",
                "store $rm fpm_auxiliaryfields {\"number\": \"RA-1-S01\", \"name\": \"Remark\", \"bodysys\": \"$s1\", \"type\": \"remark\", \"usetype\": \"plan\", \"ispreset\": true}",
                "store $r1 fpm_report {\"billno\": \"RA-R1\", \"bodysys\": \"$s1\", \"maindimentry\": [{\"id\": 5011, \"sourceid_tag\": \"11,12\"},"
                        + " {\"id\": 5012, \"sourceid_tag\": \"13\"}, {\"id\": 5013}], \"detailentry\": [{\"maindimdataid\": 5011, \"remark\": \"rent\"},"
                        + " {\"maindimdataid\": 5012, \"remark\": \"\"}, {\"maindimdataid\": 5013, \"remark\": \"salary\"}]}",
                // already has its source id rows; its system has no remark field
                "store $r2 fpm_report {\"billno\": \"RA-R2\", \"bodysys\": \"$s2\", \"maindimentry\": [{\"id\": 5021, \"sourceid_tag\": \"21\"}],"
                        + " \"sourceidentry\": [{\"rdi_reportdataid\": 5021, \"sourcedocid\": 99}], \"detailentry\": [{\"maindimdataid\": 5021, \"remark\": \"kept\"}]}",
                upgrade("FpmReportDataUpdateServiceImpl"),
                upgrade("ReportRefAuxiliaryUpgradeServiceImpl"),
                // a second run finds the remarks moved and adds nothing
                upgrade("ReportRefAuxiliaryUpgradeServiceImpl"));
        String out = RunnerSupport.run(script);
        // Splitting on the success text gives one more piece than there are matches, so
        // subtracting 1 counts the successful returns: all three upgrade runs must succeed.
        assertEquals(3, out.split("returned: \\{\"statusCode\":\"SUCCESS\"}").length - 1, out);
        // "11,12" splits into one source row per id and 5013 gains none. RA-R2 keeps its existing
        // 99 row, and its own tag "21" adds no further row.
        assertEquals(List.of("RA-R1:5011:11", "RA-R1:5011:12", "RA-R1:5012:13", "RA-R2:5021:99"),
                entries("fpm_report", "billno", "RA-", "sourceidentry.rdi_reportdataid", "sourceidentry.sourcedocid"));
        // aux_bdtype points at the remark field record, so its generated id is looked up to build
        // the expected strings.
        long remarkId = QueryServiceHelper.queryOne("fpm_auxiliaryfields", "id", new QFilter[]{new QFilter("number", "=", "RA-1-S01")}).getLong("id");
        // The empty remark of 5012 creates no row. Because there are exactly two rows, the second
        // upgrade run duplicated nothing.
        assertEquals(List.of("RA-R1:5011:rent:" + remarkId, "RA-R1:5013:salary:" + remarkId),
                entries("fpm_report", "billno", "RA-R1", "auxentry.aux_reportdataid", "auxentry.aux_content", "auxentry.aux_bdtype"));
        // RA-R2's system has no remark field, so no aux row is created and the head's single query
        // row reads null.
        assertEquals(List.of("RA-R2:null"), entries("fpm_report", "billno", "RA-R2", "auxentry.aux_content"));
    }

    @Test
    void templateMetricsReferencesAndRemarkFieldTakeThePresetMembers() {
        // TR-T1 shows notes, has two old metric types and holds reference positions. TR-T2 has no
        // metric entry. The backup table holds an older TR-T1. TR-T3 is stored only after the
        // first upgrade, so the second run is the only one that meets LOCKAMT.
        String out = RunnerSupport.run(String.join("\n",
                "store $s fpm_bodysysmanage {\"number\": \"TR-1\", \"name\": \"Plan\"}",
                "store $rt fpm_orgreporttype {\"number\": \"TR-M\", \"name\": \"Monthly\", \"orgreportcycle\": \"M\"}",
                "store $rm fpm_auxiliaryfields {\"number\": \"TR-S01\", \"name\": \"Remark\", \"bodysys\": \"$s\", \"type\": \"remark\", \"usetype\": \"plan\", \"ispreset\": true}",
                "store $plan fpm_member {\"number\": \"TR-PLAN\", \"bodysystem\": \"$s\", \"dimtype\": \"Metric\", \"preset\": true, \"metricpresettype\": \"PLANAMT\"}",
                "store $act fpm_member {\"number\": \"TR-ACT\", \"bodysystem\": \"$s\", \"dimtype\": \"Metric\", \"preset\": true, \"metricpresettype\": \"ACTMAT\"}",
                "store $avl fpm_member {\"number\": \"TR-AVL\", \"bodysystem\": \"$s\", \"dimtype\": \"Metric\", \"preset\": true, \"metricpresettype\": \"AVAILABLEAMT\"}",
                "store $t1 fpm_template {\"number\": \"TR-T1\", \"name\": \"Cash plan\", \"model\": \"$s\", \"isshownote\": true,"
                        + " \"metricentry\": [{\"metrictype\": \"PLANAMT\"}, {\"metrictype\": \"ACTMAT\"}],"
                        + " \"reporttypeentry\": [{\"e_reporttype\": \"$rt\", \"e_refrenceorg\": \"$rt\", \"refrencepos\": \"planamt,avliablebanlance\"}]}",
                // no metric entry yet: gets a plan amount one
                "store $t2 fpm_template {\"number\": \"TR-T2\", \"name\": \"No note\", \"model\": \"$s\", \"reporttypeentry\": [{\"e_reporttype\": \"$rt\"}]}",
                "store $b1 fpm_template_bak {\"number\": \"TR-T1\", \"name\": \"Cash plan v1\", \"model\": \"$s\", \"metricentry\": [{\"metrictype\": \"ACTMAT\"}]}",
                upgrade("TemplateReferenceMetricUpgradeServiceImpl"),
                "show fpm_template",
                "show fpm_template_bak",
                // an old metric the system has no preset of
                "store $t3 fpm_template {\"number\": \"TR-T3\", \"name\": \"Locks\", \"model\": \"$s\", \"metricentry\": [{\"metrictype\": \"LOCKAMT\"}]}",
                upgrade("TemplateReferenceMetricUpgradeServiceImpl"),
                "show fpm_template"));
        // The preset remark field is written into a template's remarkfield, and status and enable
        // are asserted alongside it.
        assertTrue(out.contains("\"remarkfield\":[\"$rm\"],\"status\":\"C\",\"enable\":\"1\",\"reporttypeentry\":[{"), out);
        // the reference positions "plan amount, available balance" become the two preset metrics (in no set order)
        assertTrue(out.matches("(?s).*\"rollcontaindetail\":true,\"e_refrenceorg\":\"\\$rt\",\"refrencepos\":\"planamt,avliablebanlance\","
                + "\"newreferencepos\":\\[(\"\\$plan\",\"\\$avl\"|\"\\$avl\",\"\\$plan\")]}].*"), out);
        // Each old metric type is matched to the preset member whose metricpresettype has the same
        // value, for example ACTMAT to TR-ACT. TR-T2 gains a PLANAMT row, and LOCKAMT is left with
        // no member because no preset of that type exists.
        assertEquals(List.of("TR-T1:ACTMAT:TR-ACT", "TR-T1:PLANAMT:TR-PLAN", "TR-T2:PLANAMT:TR-PLAN", "TR-T3:LOCKAMT:null"),
                entries("fpm_template", "number", "TR-", "metricentry.metrictype", "metricentry.newmetrictype.number"));
        // The backup template is mapped in the same way as the live one.
        assertEquals(List.of("TR-T1:ACTMAT:TR-ACT"), entries("fpm_template_bak", "number", "TR-", "metricentry.metrictype", "metricentry.newmetrictype.number"));
        // The error names the template by its name, "Locks", and the old metric. The run returns
        // statusCode ERROR instead of SUCCESS.
        assertTrue(out.contains("returned: {\"message\":\"kd.tmc.fpm.business.mvc.service.impl.TemplateReferenceMetricUpgradeServiceImpl:模板：【Locks】度量指标分录：【"), out);
        assertTrue(out.contains("】中的旧的度量指标【LOCKAMT】在度量指标维度中不存在预置数据\",\"statusCode\":\"ERROR\"}"), out);
    }

    @Test
    void offsetRulesAndRecordsGetTheirNewEntryFields() {
        // The head of IO-R1 has an inflow diff mode and that of IO-R2 has none. IO-C1 has an
        // inflow row, an outflow row and a row without a subject, while IO-C2 has only an inflow
        // row with a negative balance.
        String out = RunnerSupport.run(String.join("\n",
                "store $s fpm_bodysysmanage {\"number\": \"IO-1\", \"name\": \"Plan\"}",
                "store $in fpm_member {\"number\": \"IO-IN\", \"bodysystem\": \"$s\", \"dimtype\": \"Subjects\", \"flow\": \"B\"}",
                "store $out fpm_member {\"number\": \"IO-OUT\", \"bodysystem\": \"$s\", \"dimtype\": \"Subjects\", \"flow\": \"C\"}",
                "store $rule1 fpm_internalcancelrule {\"number\": \"IO-R1\", \"name\": \"Group offset\", \"bodysys\": \"$s\", \"diffprocessmode\": \"inflow\","
                        + " \"entryentity\": [{\"entry_rulename\": \"a\", \"entry_accurate_match_mode\": true}, {\"entry_rulename\": \"b\"}]}",
                // no mode on the head: left alone
                "store $rule2 fpm_internalcancelrule {\"number\": \"IO-R2\", \"name\": \"No mode\", \"bodysys\": \"$s\","
                        + " \"entryentity\": [{\"entry_rulename\": \"c\", \"entry_accurate_match_mode\": true}]}",
                "store $rec1 fpm_innercancelrecord {\"billno\": \"IO-C1\", \"systemid\": \"$s\", \"sumcancelamount\": 300, \"sumdiffamount\": 40,"
                        + " \"entryentity\": [{\"subjectid\": \"$in\", \"balanceamt\": 100}, {\"subjectid\": \"$out\", \"balanceamt\": 60}, {\"balanceamt\": 5}]}",
                "store $rec2 fpm_innercancelrecord {\"billno\": \"IO-C2\", \"systemid\": \"$s\", \"sumcancelamount\": 80, \"sumdiffamount\": -20,"
                        + " \"entryentity\": [{\"subjectid\": \"$in\", \"balanceamt\": -20}]}",
                // already has a summary entry: left alone
                "store $rec3 fpm_innercancelrecord {\"billno\": \"IO-C3\", \"systemid\": \"$s\", \"entryentity\": [{\"subjectid\": \"$in\", \"balanceamt\": 9}],"
                        + " \"totalentry\": [{\"entry_offset_batch_number\": \"OS-009\", \"entry_offset_detail_num\": 1}]}",
                upgrade("InnerRecordRuleUpgradeServiceImpl"),
                upgrade("InnerRecordDataUpgradeServiceImpl")));
        // Both offset upgrades must return SUCCESS.
        assertEquals(2, out.split("returned: \\{\"statusCode\":\"SUCCESS\"}").length - 1, out);
        // The head mode of IO-R1 is copied to each of its entry rows, and their accurate match
        // flag ends up false even where it was true. IO-R2, whose head has no mode, keeps an empty
        // mode and true.
        assertEquals(List.of("IO-R1:a:inflow:false", "IO-R1:b:inflow:false", "IO-R2:c::true"),
                entries("fpm_internalcancelrule", "number", "IO-", "entryentity.entry_rulename", "entryentity.entry_diff_process_mode",
                        "entryentity.entry_accurate_match_mode"));
        // Each record without a summary gets one: batch OS-001, a detail count (3 for IO-C1, 1 for
        // IO-C2), a direction, and the head's sumcancelamount and sumdiffamount (300/40 and
        // 80/-20). IO-C3 keeps its OS-009 row with an empty direction and zero sums.
        assertEquals(List.of("IO-C1:OS-001:3:inflow:300:40", "IO-C2:OS-001:1:outflow:80:-20", "IO-C3:OS-009:1::0:0"),
                entries("fpm_innercancelrecord", "billno", "IO-", "totalentry.entry_offset_batch_number", "totalentry.entry_offset_detail_num",
                        "totalentry.entry_diff_direction", "totalentry.entry_offset_amt_sum", "totalentry.entry_diff_amt_sum"));
        // Every detail row of an upgraded record takes its summary's batch number, and IO-C3's
        // detail row gets none.
        assertEquals(List.of("IO-C1:OS-001", "IO-C1:OS-001", "IO-C1:OS-001", "IO-C2:OS-001", "IO-C3:"),
                entries("fpm_innercancelrecord", "billno", "IO-", "entryentity.offsetbatchnumber"));
    }

    @Test
    void anOffsetRecordWithMoreOutflowThanInflowGetsTheOutflowDirection() {
        // The inflow subject balances 10 and the outflow subject 30.
        RunnerSupport.run(String.join("\n",
                "store $s fpm_bodysysmanage {\"number\": \"ID-1\", \"name\": \"Plan\"}",
                "store $in fpm_member {\"number\": \"ID-IN\", \"bodysystem\": \"$s\", \"dimtype\": \"Subjects\", \"flow\": \"B\"}",
                "store $out fpm_member {\"number\": \"ID-OUT\", \"bodysystem\": \"$s\", \"dimtype\": \"Subjects\", \"flow\": \"C\"}",
                "store $rec fpm_innercancelrecord {\"billno\": \"ID-C1\", \"systemid\": \"$s\","
                        + " \"entryentity\": [{\"subjectid\": \"$in\", \"balanceamt\": 10}, {\"subjectid\": \"$out\", \"balanceamt\": 30}]}",
                upgrade("InnerRecordDataUpgradeServiceImpl")));
        // Since 30 outflow exceeds 10 inflow, the direction is outflow.
        assertEquals(List.of("ID-C1:outflow"), entries("fpm_innercancelrecord", "billno", "ID-", "totalentry.entry_diff_direction"));
    }
}

/*
 * Tests the save operations of org and subject members. "store" lines create members already
 * saved, while "new" lines create unsaved ones that an "op ... save" line then saves. Results are
 * checked as substrings of the runner's JSON output, so the assertions depend on the order in
 * which fields are printed.
 */
package kd.tmc.fpm.business.opservice.dimension;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.tmc.fpm.business.RunnerSupport;

/**
 * Saving org and subject members: tree level, leaf and sum flags, sum type and the default
 * enable/disable dates of org members; the sum type of subject members.
 */
class MemberSaveServicesTest {

    /**
     * Shared fixture: a group org, one plan system, and an Org and a Subjects dimension of that
     * system, referenced as $sys, $dOrg and $dSub.
     */
    private static final String SYSTEM = String.join("\n",
            "store $org bos_org {\"number\": \"ORG-1\", \"name\": \"Group\"}",
            "store $sys fpm_bodysysmanage {\"number\": \"SYS1\", \"name\": \"Plan\", \"org\": \"$org\"}",
            "store $dOrg fpm_dimension {\"number\": \"Org\", \"name\": \"Org\", \"bodysystem\": \"$sys\", \"basedata\": \"Org\"}",
            "store $dSub fpm_dimension {\"number\": \"Subjects\", \"name\": \"Subjects\", \"bodysystem\": \"$sys\", \"basedata\": \"Subjects\"}");

    /**
     * verb is "store" or "new". The number is the upper-cased name, so "low" becomes "LOW". fields
     * is raw JSON that is empty or starts with a comma.
     */
    private static String org(String verb, String name, String fields) {
        return verb + " $" + name + " fpm_orgmember {\"number\": \"" + name.toUpperCase() + "\", \"name\": \"" + name
                + "\", \"bodysystem\": \"$sys\", \"dimension\": \"$dOrg\", \"dimtype\": \"Org\"" + fields + "}";
    }

    /**
     * Mixes stored ancestors with new members saved together in one operation.
     */
    @Test
    void orgMembersGetTheirLevelLeafFlagsSumTypeAndDefaultDates() {
        // $leaf's parent $root is new and saved in the same operation. $mid is saved along with
        // the new members.
        String out = RunnerSupport.run(SYSTEM + "\n" + String.join("\n",
                org("store", "top", ", \"level\": 1, \"isleaf\": false, \"issum\": true, \"sumtype\": \"SUB\""),
                org("store", "mid", ", \"level\": 2, \"isleaf\": true, \"parent\": \"$top\", \"sumtype\": \"SUB\""),
                org("store", "kid", ", \"level\": 3, \"isleaf\": true, \"parent\": \"$mid\", \"sumtype\": \"PLUS\""),
                // a new member under a stored one; a new root with a new child in the same save
                org("new", "low", ", \"parent\": \"$mid\""),
                org("new", "root", ""),
                org("new", "leaf", ", \"parent\": \"$root\""),
                "op fpm_orgmember save $low $root $leaf $mid"));
        // All four listed members save successfully.
        assertTrue(out.contains("success ids: $low $root $leaf $mid"), out);
        // LOW is placed under MID at level 2 + 1 = 3 and gets sum type PLUS and the default enable
        // date.
        assertTrue(out.contains("\"parent\":\"$mid\",\"level\":3,\"sumtype\":\"PLUS\",\"enabledate\":\"1900-01-01 "), out);
        assertTrue(out.contains("\"disabledate\":\"2099-12-31 "), out);
        // ROOT has no parent, so it gets level 1, and its child in the same save makes it a sum
        // member.
        assertTrue(out.contains("\"number\":\"ROOT\",\"name\":\"root\",\"bodysystem\":\"$sys\",\"dimension\":\"$dOrg\",\"dimtype\":\"Org\","
                + "\"level\":1,\"issum\":true,\"sumtype\":\"PLUS\""), out);
        // LEAF has no children, so it stays a leaf with sum type PLUS.
        assertTrue(out.contains("\"dimtype\":\"Org\",\"parent\":\"$root\",\"isleaf\":true,\"sumtype\":\"PLUS\""), out);
        // a stored member keeps its sum type; a stored child makes it a non-leaf although it was saved as a leaf,
        // and the new child saved under it makes it a sum member
        assertTrue(out.contains("\"dimtype\":\"Org\",\"parent\":\"$top\",\"level\":2,\"issum\":true,\"sumtype\":\"SUB\""), out);
    }

    /**
     * Only the new child is saved, but its stored parent must still change.
     */
    @Test
    void aStoredLeafThatGetsAChildIsStoredAsASumMember() {
        String out = RunnerSupport.run(SYSTEM + "\n" + String.join("\n",
                org("store", "top", ", \"level\": 1, \"isleaf\": true, \"sumtype\": \"PLUS\""),
                org("new", "sub", ", \"parent\": \"$top\""),
                "op fpm_orgmember save $sub",
                "show fpm_orgmember"));
        assertTrue(out.contains("success ids: $sub"), out);
        // TOP was stored as a leaf, and saving SUB under it marks it as a sum member.
        assertTrue(out.contains("  $top {\"id\":") && out.contains("\"number\":\"TOP\",\"name\":\"top\",\"bodysystem\":\"$sys\",\"dimension\":\"$dOrg\","
                + "\"dimtype\":\"Org\",\"level\":1,\"issum\":true,\"sumtype\":\"PLUS\""), out);
    }

    /**
     * Subject members get PLUS whatever sum type they were saved with.
     */
    @Test
    void subjectMembersAreSavedWithThePlusSumType() {
        String out = RunnerSupport.run(SYSTEM + "\n" + String.join("\n",
                "store $s1 fpm_membersubject {\"number\": \"S1\", \"name\": \"Sales\", \"bodysystem\": \"$sys\", \"dimension\": \"$dSub\", \"sumtype\": \"SUB\"}",
                "new $s2 fpm_membersubject {\"number\": \"S2\", \"name\": \"Costs\", \"bodysystem\": \"$sys\", \"dimension\": \"$dSub\", \"sumtype\": \"IGNORE\"}",
                "op fpm_membersubject save $s1 $s2"));
        // S1, stored with SUB, is rewritten to PLUS on save.
        assertTrue(out.contains("$s1 now: {\"id\":") && out.contains("\"number\":\"S1\",\"name\":\"Sales\",\"bodysystem\":\"$sys\",\"dimension\":\"$dSub\",\"sumtype\":\"PLUS\""), out);
        // S2, new with IGNORE, is also saved as PLUS.
        assertTrue(out.contains("\"number\":\"S2\",\"name\":\"Costs\",\"bodysystem\":\"$sys\",\"dimension\":\"$dSub\",\"sumtype\":\"PLUS\""), out);
    }
}

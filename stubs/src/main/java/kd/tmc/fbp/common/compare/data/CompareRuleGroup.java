package kd.tmc.fbp.common.compare.data;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the treasury base library's rule group: a source row matches a target row when
 * every rule of the group matches.
 */
public class CompareRuleGroup {

    private final List<CompareRule> rules;

    public CompareRuleGroup(List<CompareRule> rules) {
        this.rules = new ArrayList<>(rules);
    }

    public List<CompareRule> getRules() {
        return rules;
    }

    public boolean match(CompareData src, CompareData tar) {
        for (CompareRule rule : rules) {
            if (!rule.match(src, tar)) {
                return false;
            }
        }
        return !rules.isEmpty();
    }
}

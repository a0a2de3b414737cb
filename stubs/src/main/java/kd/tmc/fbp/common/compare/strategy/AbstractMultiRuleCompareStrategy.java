package kd.tmc.fbp.common.compare.strategy;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fbp.common.compare.data.CompareData;
import kd.tmc.fbp.common.compare.data.CompareRuleGroup;
import kd.tmc.fbp.common.compare.result.CompareResult;

/**
 * Stand-in for the treasury base library's strategy comparing by several rule groups in turn.
 * For each group, every source row still unmatched is paired with the target rows still
 * unmatched that the group accepts: one result per pair. With multiMatch a source may pair with
 * every accepted target and a target with several sources; without it each row pairs at most
 * once (first match). handleResult then takes the group's pairs: the base removes the rows
 * paired in this group from the lists (later groups see only the rest) and hands back the list
 * of results kept so far, which a subclass adds this group's kept results to.
 */
public abstract class AbstractMultiRuleCompareStrategy implements ICompareStrategy {

    private final List<CompareRuleGroup> ruleGroups;
    private final boolean multiMatch;
    private List<CompareResult> kept = new ArrayList<>();

    protected AbstractMultiRuleCompareStrategy(List<CompareRuleGroup> ruleGroups, boolean multiMatch) {
        this.ruleGroups = ruleGroups;
        this.multiMatch = multiMatch;
    }

    @Override
    public List<CompareResult> compare(List<CompareData> srcDataList, List<CompareData> tarDataList) {
        List<CompareData> src = new ArrayList<>(srcDataList);
        List<CompareData> tar = new ArrayList<>(tarDataList);
        kept = new ArrayList<>();
        for (CompareRuleGroup group : ruleGroups) {
            List<CompareResult> pairs = new ArrayList<>();
            Set<Object> usedTargets = new HashSet<>();
            for (CompareData s : src) {
                for (CompareData t : tar) {
                    if (!multiMatch && usedTargets.contains(t.getId())) {
                        continue;
                    }
                    if (group.match(s, t)) {
                        pairs.add(new CompareResult(s.getId(), t.getId()));
                        usedTargets.add(t.getId());
                        if (!multiMatch) {
                            break;
                        }
                    }
                }
            }
            kept = handleResult(pairs, src, tar, group);
        }
        return kept;
    }

    protected List<CompareResult> handleResult(List<CompareResult> resultList, List<CompareData> srcDataList,
                                               List<CompareData> tarDataList, CompareRuleGroup compareRuleGrp) {
        Set<Object> srcIds = new HashSet<>();
        Set<Object> tarIds = new HashSet<>();
        for (CompareResult r : resultList) {
            srcIds.addAll(r.getSrcIdSet());
            tarIds.addAll(r.getTarIdSet());
        }
        srcDataList.removeIf(d -> srcIds.contains(d.getId()));
        tarDataList.removeIf(d -> tarIds.contains(d.getId()));
        return kept;
    }
}

/*
 * Supplies fixed in-memory source and target rows, plus one name-equality rule, for exercising the
 * comparison engine under a fixed provider name. createData builds each row with id, name,
 * company, count and amount keys, but only name is compared. runBruteForce returns an empty list,
 * so no expected results are given.
 */
package kd.tmc.fpm.business.service.interior.offset.service.compare.provider.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.tmc.fbp.common.compare.data.CompareRule;
import kd.tmc.fbp.common.compare.result.CompareResult;
import kd.tmc.fpm.business.service.interior.offset.service.compare.provider.ITestDataProvider;

public class TestMultiStrategyDataProvider implements ITestDataProvider {

    @Override
    public List<Map<String, Object>> getSrcDataList() {
        // A4/A5 share name4 and A6/A7 share name6, so the source side has duplicate candidates for
        // one name.
        List<Map<String, Object>> srcDataList = new ArrayList<>();
        srcDataList.add(createData("A1", "name", "company1", "count1", "amount1"));
        srcDataList.add(createData("A2", "name2", "company2", "count2", "amount2"));
        srcDataList.add(createData("A3", "name3", "company3", "count3", "amount3"));
        srcDataList.add(createData("A4", "name4", "company4", "count4", "amount4"));
        srcDataList.add(createData("A5", "name4", "company4", "count4", "amount4"));
        srcDataList.add(createData("A6", "name6", "company6", "count6", "amount6"));
        srcDataList.add(createData("A7", "name6", "company6", "count6", "amount6"));
        return srcDataList;
    }

    @Override
    public List<Map<String, Object>> getTarDataList() {
        // Against the source rows, a1 (name11) has no partner, name3 appears twice (a3, a6) and
        // name6 twice (a5, a7); a5 keeps company4, so only its name ties it to A6/A7.
        List<Map<String, Object>> tarDataList = new ArrayList<>();
        tarDataList.add(createData("a1", "name11", "company1", "count1", "amount1"));
        tarDataList.add(createData("a2", "name2", "company2", "count2", "amount2"));
        tarDataList.add(createData("a3", "name3", "company3", "count3", "amount3"));
        tarDataList.add(createData("a4", "name4", "company4", "count4", "amount4"));
        tarDataList.add(createData("a5", "name6", "company4", "count4", "amount4"));
        tarDataList.add(createData("a6", "name3", "company3", "count3", "amount3"));
        tarDataList.add(createData("a7", "name6", "company6", "count6", "amount6"));
        return tarDataList;
    }

    private Map<String, Object> createData(String id, String name, String company, String count, String amount) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("id", id);
        dataMap.put("name", name);
        dataMap.put("company", company);
        dataMap.put("count", count);
        dataMap.put("amount", amount);
        return dataMap;
    }

    /**
     * One strategy with a single EQUALS rule on name for both sides; the last flag is true here
     * but false in InternalOffsetCompareDataProvider.
     */
    @Override
    public List<List<CompareRule>> getRule() {
        // name相等
        return Collections.singletonList(Arrays.asList(
                new CompareRule(CompareRule.Symbol.EQUALS, null, "name", "name", true)
        ));
    }

    @Override
    public String getName() {
        return "MultiStrategyDataProvider";
    }

    @Override
    public List<CompareResult> runBruteForce() {
        return new ArrayList<>();
    }
}

/*
 * Stand-in for the OLAP server that the project's multi-dimensional ("Shrek") sync talks to.
 * One cube as the server holds it: the dimensions with their member trees (aggregation sign,
 * leaf calculation, formulas) and the data records (members per dimension, metric code, value)
 * grouped by the id of the source row. Queries are answered from what is held: each filter member
 * selects the records it covers (itself, its leaves when it sums its leaves, its formula operands
 * when formulas are calculated), and the values are summed per member combination and metric.
 */
package olapserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

class OlapCube {

    private static final int MAX_FORMULA_DEPTH = 32;

    /** dimension number -> member number -> member */
    private final Map<String, Map<String, Node>> dimensions = new LinkedHashMap<>();
    /** source row id -> records of that row */
    private final Map<String, List<Record>> data = new LinkedHashMap<>();

    /** Replaces the member tree of each dimension sent; other dimensions stay as they are. */
    synchronized void syncDimensions(JSONArray dimensionArray) {
        for (int i = 0; i < dimensionArray.size(); i++) {
            JSONObject dimension = dimensionArray.getJSONObject(i);
            Map<String, Node> nodes = new LinkedHashMap<>();
            addNodes(nodes, dimension.getJSONArray("members"));
            dimensions.put(dimension.getString("number"), nodes);
        }
    }

    /** A member sent twice in one tree is kept once; its children are joined. */
    private List<Node> addNodes(Map<String, Node> nodes, JSONArray members) {
        List<Node> result = new ArrayList<>();
        if (members == null) {
            return result;
        }
        for (int i = 0; i < members.size(); i++) {
            JSONObject member = members.getJSONObject(i);
            String key = member.getString("number");
            Node node = nodes.get(key);
            if (node == null) {
                Node created = new Node(key, member.getString("aggType"), member.getBooleanValue("needLeafCalc"));
                JSONObject formula = member.getJSONObject("formulaMap");
                if (formula != null) {
                    formula.forEach((operand, agg) -> created.formulaMap.put(operand, agg == null ? null : agg.toString()));
                }
                nodes.put(key, created);
                node = created;
            }
            for (Node child : addNodes(nodes, member.getJSONArray("children"))) {
                if (child != node && !node.children.contains(child)) {
                    node.children.add(child);
                }
            }
            result.add(node);
        }
        return result;
    }

    /** Drops the rows in deletes, then replaces the records of each row in rows. */
    synchronized void syncData(JSONArray deletes, JSONArray rows) {
        if (deletes != null) {
            deletes.forEach(id -> data.remove(String.valueOf(id)));
        }
        if (rows == null) {
            return;
        }
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            JSONArray recordArray = row.getJSONArray("records");
            List<Record> records = new ArrayList<>(recordArray.size());
            for (int j = 0; j < recordArray.size(); j++) {
                JSONObject record = recordArray.getJSONObject(j);
                Map<String, String> members = new HashMap<>();
                record.getJSONObject("members").forEach((dim, member) -> members.put(dim, String.valueOf(member)));
                records.add(new Record(record.getString("metricCode"), members, record.getBigDecimal("value")));
            }
            data.put(row.getString("entityId"), records);
        }
    }

    /**
     * One row per combination of filter members (one member of each filter dimension) and metric
     * code that at least one record falls into. Dimensions not in the filter are not restricted.
     */
    synchronized JSONArray query(JSONArray filters, boolean dynamicCalculate) {
        List<String> dims = new ArrayList<>();
        List<List<String>> dimMembers = new ArrayList<>();
        for (int i = 0; i < filters.size(); i++) {
            JSONObject filter = filters.getJSONObject(i);
            String dim = filter.getString("dimension");
            int index = dims.indexOf(dim);
            if (index < 0) {
                dims.add(dim);
                dimMembers.add(new ArrayList<>());
                index = dims.size() - 1;
            }
            JSONArray members = filter.getJSONArray("members");
            if (members != null) {
                for (int j = 0; j < members.size(); j++) {
                    if (!dimMembers.get(index).contains(members.getString(j))) {
                        dimMembers.get(index).add(members.getString(j));
                    }
                }
            }
        }
        // per dimension: stored member -> (position of the filter member, sign) it counts for
        List<Map<String, List<Object[]>>> coverage = new ArrayList<>(dims.size());
        for (int i = 0; i < dims.size(); i++) {
            Map<String, List<Object[]>> covered = new HashMap<>();
            List<String> members = dimMembers.get(i);
            for (int j = 0; j < members.size(); j++) {
                int position = j;
                cover(dims.get(i), members.get(j), dynamicCalculate, 0)
                        .forEach((stored, sign) -> covered.computeIfAbsent(stored, k -> new ArrayList<>()).add(new Object[]{position, sign}));
            }
            coverage.add(covered);
        }
        Map<List<String>, BigDecimal> sums = new LinkedHashMap<>();
        for (List<Record> records : data.values()) {
            for (Record record : records) {
                List<List<Object[]>> matches = new ArrayList<>(dims.size());
                for (int i = 0; i < dims.size() && matches.size() == i; i++) {
                    List<Object[]> match = coverage.get(i).get(record.members.get(dims.get(i)));
                    if (match != null) {
                        matches.add(match);
                    }
                }
                if (matches.size() == dims.size() && record.value != null) {
                    addCombinations(matches, 0, new ArrayList<>(), BigDecimal.ONE, record, dimMembers, sums);
                }
            }
        }
        JSONArray rows = new JSONArray();
        sums.forEach((key, value) -> {
            JSONObject row = new JSONObject();
            row.put("dimensions", dims);
            row.put("members", key.subList(0, dims.size()));
            row.put("metricCode", key.get(dims.size()));
            row.put("metricValue", value);
            rows.add(row);
        });
        return rows;
    }

    private void addCombinations(List<List<Object[]>> matches, int index, List<String> members, BigDecimal sign,
                                 Record record, List<List<String>> dimMembers, Map<List<String>, BigDecimal> sums) {
        if (index == matches.size()) {
            List<String> key = new ArrayList<>(members);
            key.add(record.metricCode);
            sums.merge(key, record.value.multiply(sign), BigDecimal::add);
            return;
        }
        for (Object[] match : matches.get(index)) {
            members.add(dimMembers.get(index).get((Integer) match[0]));
            addCombinations(matches, index + 1, members, sign.multiply((BigDecimal) match[1]), record, dimMembers, sums);
            members.remove(members.size() - 1);
        }
    }

    /** The stored members a filter member covers, each with the sign it is counted with. */
    private Map<String, BigDecimal> cover(String dim, String member, boolean dynamicCalculate, int depth) {
        Map<String, BigDecimal> result = new LinkedHashMap<>();
        Node node = dimensions.getOrDefault(dim, Collections.emptyMap()).get(member);
        if (node == null) {
            result.put(member, BigDecimal.ONE);
            return result;
        }
        if (dynamicCalculate && !node.formulaMap.isEmpty() && depth < MAX_FORMULA_DEPTH) {
            node.formulaMap.forEach((operand, agg) -> {
                BigDecimal sign = sign(agg);
                if (sign.signum() != 0) {
                    cover(dim, operand, true, depth + 1).forEach((stored, s) -> result.merge(stored, s.multiply(sign), BigDecimal::add));
                }
            });
            return result;
        }
        if (node.needLeafCalc && !node.children.isEmpty()) {
            collectLeaves(node, BigDecimal.ONE, result, new HashSet<>());
            return result;
        }
        result.put(member, BigDecimal.ONE);
        return result;
    }

    private void collectLeaves(Node node, BigDecimal sign, Map<String, BigDecimal> result, Set<Node> visited) {
        for (Node child : node.children) {
            BigDecimal childSign = sign.multiply(sign(child.aggType));
            if (childSign.signum() == 0 || !visited.add(child)) {
                continue;
            }
            if (child.children.isEmpty()) {
                result.putIfAbsent(child.key, childSign);
            } else {
                collectLeaves(child, childSign, result, visited);
            }
        }
    }

    /** PLUS (or none given) adds, SUBTRACT subtracts, an empty type (ignore) leaves the member out. */
    private static BigDecimal sign(String aggType) {
        if (aggType == null || "PLUS".equals(aggType)) {
            return BigDecimal.ONE;
        }
        return "SUBTRACT".equals(aggType) ? BigDecimal.ONE.negate() : BigDecimal.ZERO;
    }

    private static class Node {
        private final String key;
        private final String aggType;
        private final boolean needLeafCalc;
        private final Map<String, String> formulaMap = new LinkedHashMap<>();
        private final List<Node> children = new ArrayList<>();

        Node(String key, String aggType, boolean needLeafCalc) {
            this.key = key;
            this.aggType = aggType;
            this.needLeafCalc = needLeafCalc;
        }
    }

    private static class Record {
        private final String metricCode;
        private final Map<String, String> members;
        private final BigDecimal value;

        Record(String metricCode, Map<String, String> members, BigDecimal value) {
            this.metricCode = metricCode;
            this.members = members;
            this.value = value;
        }
    }
}

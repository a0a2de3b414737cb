/*
 * Builds a JSON request from dimension filters and posts it through ShrekExecutor.send to
 * "data/query". It then maps each returned JSON row into a ShrekReportData. Only each filter
 * dimension's top-level member numbers are sent; their children are not read.
 */
package kd.tmc.fpm.olap.service.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.tmc.fpm.olap.command.executor.ShrekExecutor;
import kd.tmc.fpm.olap.model.ShrekDimension;
import kd.tmc.fpm.olap.model.ShrekMember;
import kd.tmc.fpm.olap.model.ShrekReportData;

/**
 * 多维(Shrek)数据查询
 */
public class ShrekQueryServiceHelper {

    /**
     * 按维度成员过滤查询多维数据：每个过滤维度的每个成员各出一列组合，未过滤的维度全部汇总
     *
     * @param cubeNumber       模型编码
     * @param filterList       过滤维度及其成员(取顶层成员)
     * @param dynamicCalculate 是否动态计算公式成员
     * @return 每个成员组合、每个指标一行
     */
    public static List<ShrekReportData> queryDataSet(String cubeNumber, List<ShrekDimension> filterList, boolean dynamicCalculate) {
        // Each filter becomes {"dimension": key, "members": [numbers]}, e.g.
        // {"dimension":"ORG","members":["A","B"]}. A dimension whose member list is null is still
        // sent, with an empty members array.
        JSONArray filters = new JSONArray();
        for (ShrekDimension dimension : filterList) {
            JSONObject filter = new JSONObject();
            filter.put("dimension", dimension.getNumber());
            List<ShrekMember> dimMembers = dimension.getDimMembers();
            filter.put("members", dimMembers == null ? new ArrayList<>(0)
                    : dimMembers.stream().map(ShrekMember::getNumber).collect(Collectors.toList()));
            filters.add(filter);
        }
        JSONObject body = new JSONObject();
        body.put("cube", cubeNumber);
        body.put("dynamicCalculate", dynamicCalculate);
        body.put("filters", filters);
        // The reply is used directly as a JSONArray of row objects; the size of the result list is
        // taken from it.
        JSONArray rows = (JSONArray) ShrekExecutor.send("data/query", body);
        List<ShrekReportData> result = new ArrayList<>(rows.size());
        for (int i = 0; i < rows.size(); i++) {
            JSONObject row = rows.getJSONObject(i);
            ShrekReportData reportData = new ShrekReportData();
            // Each row must carry "dimensions" and "members" arrays; toJavaList turns their
            // elements into strings.
            reportData.setDimensions(row.getJSONArray("dimensions").toJavaList(String.class));
            reportData.setMembers(row.getJSONArray("members").toJavaList(String.class));
            reportData.setMetricCode(row.getString("metricCode"));
            reportData.setMetricValue(row.getBigDecimal("metricValue"));
            result.add(reportData);
        }
        return result;
    }
}

/*
 * Sends cube, dimension and report data sync requests to the multidimensional service as JSON over
 * HTTP POST. The dimension path writes dimension trees as they are. The report data path reads
 * pending sync logs and keeps the last log type per data id. It loads the surviving rows from
 * fpm_report, expands each row into one record per metric with a member key for every dimension,
 * and posts deletions and records in one request. Every request goes through send, which resolves
 * the server URL on each call and turns a failed reply or an IO error into KDBizException. Each
 * log then gets a status and a message.
 */
package kd.tmc.fpm.olap.command.executor;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.MetricMember;
import kd.tmc.fpm.business.domain.model.report.RelationDimensionShrekDimMap;
import kd.tmc.fpm.business.mvc.repository.impl.DimensionRepository;
import kd.tmc.fpm.business.servicefactory.FpmServiceFactory;
import kd.tmc.fpm.common.helper.ReportDataFieldHelper;
import kd.tmc.fpm.olap.command.ShrekSyncCommand;
import kd.tmc.fpm.olap.command.ShrekSyncReportDataCommand;
import kd.tmc.fpm.olap.enums.ShrekSyncStatus;
import kd.tmc.fpm.olap.enums.SyncLogType;
import kd.tmc.fpm.olap.model.ShrekDimension;
import kd.tmc.fpm.olap.model.ShrekMember;
import kd.tmc.fpm.olap.model.ShrekSyncLog;
import kd.tmc.fpm.olap.service.log.SyncLogSaveService;
import kd.tmc.fpm.olap.utils.ShrekIdUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 多维(Shrek)命令执行器：以 HTTP+JSON 将命令发送到多维数据库服务。
 * 服务地址取系统属性 shrek.server.url，未设置时取类路径下 shrek.properties 中的同名配置。
 */
public class ShrekExecutor {

    private static final Log logger = LogFactory.getLog(ShrekExecutor.class);

    private static final String SERVER_URL_KEY = "shrek.server.url";
    private static final String SETTING_FILE = "shrek.properties";
    /**
     * Timeouts are in milliseconds: 5 seconds to connect and 60 seconds to read.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 60000;

    /**
     * Key under which the report period member and the redundant entry fields are written into
     * each record's members.
     */
    private static final String REPORT_PERIOD_DIM = "ReportPeriodDim";
    /**
     * Prefix for the entry fields of fpm_report that are read and written as
     * "maindimentry.<field>".
     */
    private static final String ENTRY = "maindimentry";

    /**
     * 同步模型或维度，失败时抛出异常由调用方处理同步状态
     */
    public static void execute(ShrekSyncCommand command) {
        String cubeNumber = command.getMetaDataByNumber();
        JSONObject body = new JSONObject();
        body.put("cube", cubeNumber);
        switch (command.getCommandType()) {
            case SYNC_CUBE:
                logger.info("同步多维模型：{}", cubeNumber);
                send("cube/sync", body);
                break;
            case SYNC_DIMENSION:
                JSONArray dimensions = new JSONArray();
                List<ShrekDimension> dimensionList = command.getDimensionList();
                // A null dimension list still sends an empty "dimensions" array for the cube.
                if (dimensionList != null) {
                    for (ShrekDimension dimension : dimensionList) {
                        JSONObject dimJson = new JSONObject();
                        dimJson.put("number", dimension.getNumber());
                        dimJson.put("members", toMemberJson(dimension.getDimMembers()));
                        dimensions.add(dimJson);
                    }
                }
                body.put("dimensions", dimensions);
                logger.info("同步多维维度：{}，维度数：{}", cubeNumber, dimensions.size());
                send("dimension/sync", body);
                break;
            default:
                throw new KDBizException("不支持的多维同步命令：" + command.getCommandType());
        }
    }

    /**
     * 同步体系下待同步日志对应的编制数据；在事务提交后执行，失败不抛出，结果回写到同步日志
     */
    public static void execute(ShrekSyncReportDataCommand command) {
        Long systemId = command.getSystemId();
        SyncLogSaveService syncLogSaveService = FpmServiceFactory.getBizService(SyncLogSaveService.class);
        List<ShrekSyncLog> logList = syncLogSaveService.queryWaitSyncLogs(systemId);
        // With no pending logs, no request is made and no status is written.
        if (EmptyUtil.isEmpty(logList)) {
            return;
        }
        // 数据id -> 失败原因
        Map<Long, String> failedMap = new HashMap<>();
        // Any exception here, including a failed send, marks every log failed with the same
        // message, cut to 1000 characters. Per-row conversion failures instead come back in the
        // returned map.
        try {
            failedMap.putAll(syncReportData(systemId, logList));
        } catch (Exception e) {
            logger.error(String.format("体系：%s 编制数据同步多维数据库失败", systemId), e);
            String message = StringUtils.left(e.getMessage(), 1000);
            logList.forEach(log -> failedMap.put(log.getEntityId(), message));
        }
        // Failure is decided by presence in the map, not by the message, so a failure recorded
        // with a null message still sets SYNC_FAILED. Logs sharing an entity id get the same
        // outcome.
        for (ShrekSyncLog log : logList) {
            boolean failed = failedMap.containsKey(log.getEntityId());
            log.setSyncStatus(failed ? ShrekSyncStatus.SYNC_FAILED : ShrekSyncStatus.SYNC_DONE);
            log.setMessage(failedMap.get(log.getEntityId()));
        }
        syncLogSaveService.updateSyncStatus(logList);
    }

    /**
     * 返回无法转换的数据及原因，其余数据发送到多维
     */
    private static Map<Long, String> syncReportData(Long systemId, List<ShrekSyncLog> logList) {
        FundPlanSystem system = new DimensionRepository().loadSystem(systemId);
        String cubeNumber = system.getShrekKey();
        if (StringUtils.isEmpty(cubeNumber)) {
            throw new KDBizException(String.format("体系：%s 未同步到多维数据库", system.getNumber()));
        }
        // 同一数据以最后一条日志为准
        Map<Long, SyncLogType> lastLogTypeMap = new LinkedHashMap<>();
        logList.forEach(log -> lastLogTypeMap.put(log.getEntityId(), log.getLogType()));
        Set<Long> saveIds = lastLogTypeMap.entrySet().stream()
                .filter(entry -> SyncLogType.DELETE != entry.getValue())
                .map(Map.Entry::getKey)
                .collect(Collectors.toSet());
        Map<Long, DynamicObject> rowMap = loadReportDataRows(saveIds);

        RelationDimensionShrekDimMap relationMap = RelationDimensionShrekDimMap.getInstance(system);
        JSONArray deletes = new JSONArray();
        JSONArray data = new JSONArray();
        Map<Long, String> failedMap = new HashMap<>();
        // An id whose last log is DELETE, or whose row no longer exists, is sent as a deletion. A
        // row that fails conversion is in neither list and is reported only through the returned
        // map.
        for (Long entityId : lastLogTypeMap.keySet()) {
            DynamicObject row = rowMap.get(entityId);
            // 已删除的数据从多维中移除
            if (row == null) {
                deletes.add(String.valueOf(entityId));
                continue;
            }
            try {
                JSONObject entityData = new JSONObject();
                entityData.put("entityId", String.valueOf(entityId));
                entityData.put("records", buildRecords(system, relationMap, entityId, row));
                data.add(entityData);
            } catch (KDBizException e) {
                logger.warn(e.getMessage());
                failedMap.put(entityId, e.getMessage());
            }
        }
        JSONObject body = new JSONObject();
        body.put("cube", cubeNumber);
        body.put("deletes", deletes);
        body.put("data", data);
        logger.info("同步编制数据到多维：{}，更新数据：{}，删除数据：{}", cubeNumber, data.size(), deletes.size());
        // The request is sent even when both arrays are empty, for example when every row failed
        // conversion.
        send("data/sync", body);
        return failedMap;
    }

    /**
     * Splits each comma-separated value of MAINDIM_ENTRY_MAPPING_MAP into single field names, in
     * that map's iteration order; it is rebuilt for each row in buildRecords.
     */
    private static List<String> getMemberFields() {
        List<String> fields = new ArrayList<>(16);
        ReportDataFieldHelper.MAINDIM_ENTRY_MAPPING_MAP.values()
                .forEach(value -> fields.addAll(Arrays.asList(value.split(","))));
        return fields;
    }

    /**
     * An empty id set skips the query. Otherwise the query reads member fields, entry id, report
     * period, the redundant entry fields and the metric amount fields. Rows are keyed by entry id,
     * so if an id repeats, the last row wins.
     */
    private static Map<Long, DynamicObject> loadReportDataRows(Set<Long> ids) {
        Map<Long, DynamicObject> rowMap = new HashMap<>(ids.size());
        if (ids.isEmpty()) {
            return rowMap;
        }
        List<String> fields = new ArrayList<>(getMemberFields());
        fields.add(String.join(".", ENTRY, "id"));
        fields.add(String.join(".", ENTRY, "entryreportperiod"));
        ReportDataFieldHelper.REDUNDANT_FIELD_MAPPING_MAP.keySet().forEach(key -> fields.add(String.join(".", ENTRY, key)));
        fields.addAll(ReportDataFieldHelper.METRIC_MAPPING_MAP.values());
        DynamicObjectCollection rows = QueryServiceHelper.query("fpm_report", String.join(",", fields),
                new QFilter[]{new QFilter(String.join(".", ENTRY, "id"), "in", ids)});
        rows.forEach(row -> rowMap.put(row.getLong(String.join(".", ENTRY, "id")), row));
        return rowMap;
    }

    /**
     * 一行编制数据按指标拆成多条多维数据：每条含各维度成员、指标编码及金额
     */
    private static JSONArray buildRecords(FundPlanSystem system, RelationDimensionShrekDimMap relationMap, Long entityId, DynamicObject row) {
        // Each filled member field is mapped to a synced key under its dimension's
        // multidimensional key. A zero id is skipped, and a member that is missing or unsynced
        // fails the row with a message naming the data id and member id.
        Map<String, String> members = new HashMap<>(16);
        for (String field : getMemberFields()) {
            long memberId = row.getLong(field);
            if (memberId == 0L) {
                continue;
            }
            DimMember dimMember = relationMap.getDimMember(memberId);
            if (dimMember == null || StringUtils.isEmpty(dimMember.getShrekKey())) {
                throw new KDBizException(String.format("编制数据：%s 的维度成员：%s 未同步到多维数据库", entityId, memberId));
            }
            members.put(relationMap.getMultiDimKey(dimMember.getDimensionId()), dimMember.getShrekKey());
        }
        Dimension metricDim = system.getMainDimensionByDimType(DimensionType.METRIC);
        // 未填的维度落在空成员上
        for (Dimension dimension : system.getMainDimList()) {
            String dimKey = dimension.getShrekKey();
            if (dimension == metricDim || StringUtils.isEmpty(dimKey)) {
                continue;
            }
            members.putIfAbsent(dimKey, ShrekIdUtil.getNoneNumber(dimKey));
        }
        // The report period and redundant fields are always written and overwrite any earlier
        // value under the same key.
        members.put(REPORT_PERIOD_DIM, toMemberKey(REPORT_PERIOD_DIM,
                relationMap.getMultiDimMemberKey(row.getLong(String.join(".", ENTRY, "entryreportperiod")))));
        ReportDataFieldHelper.REDUNDANT_FIELD_MAPPING_MAP.keySet()
                .forEach(key -> members.put(key, toMemberKey(key, row.get(String.join(".", ENTRY, key)))));

        // 指标编码 -> 指标维度成员
        String metricDimKey = metricDim == null ? null : metricDim.getShrekKey();
        Map<String, List<String>> metricMemberMap = new HashMap<>(8);
        if (StringUtils.isNotEmpty(metricDimKey)) {
            metricDim.getAllDimMemberList().stream()
                    .filter(MetricMember.class::isInstance)
                    .map(MetricMember.class::cast)
                    .filter(member -> member.getTemplateMetricType() != null && StringUtils.isNotEmpty(member.getShrekKey()))
                    .forEach(member -> metricMemberMap.computeIfAbsent(member.getTemplateMetricType().getCode(),
                            k -> new ArrayList<>(2)).add(member.getShrekKey()));
        }
        JSONArray records = new JSONArray();
        // Each metric field with a non-null amount yields one record per mapped metric member. If
        // a code maps to two members, one amount produces two records with the same value and
        // different metric members. A zero amount is still sent.
        for (Map.Entry<String, String> metric : ReportDataFieldHelper.METRIC_MAPPING_MAP.entrySet()) {
            BigDecimal value = row.getBigDecimal(metric.getValue());
            if (value == null) {
                continue;
            }
            // 无对应指标成员的金额(如抵消金额)落在指标维度空成员上
            List<String> metricMembers = metricMemberMap.getOrDefault(metric.getKey(),
                    Collections.singletonList(StringUtils.isEmpty(metricDimKey) ? null : ShrekIdUtil.getNoneNumber(metricDimKey)));
            for (String metricMember : metricMembers) {
                // Each record gets its own copy, so the metric member set for one record does not
                // leak into the shared members map.
                Map<String, String> recordMembers = new HashMap<>(members);
                if (metricMember != null) {
                    recordMembers.put(metricDimKey, metricMember);
                }
                JSONObject record = new JSONObject();
                record.put("metricCode", metric.getKey());
                record.put("value", value);
                record.put("members", recordMembers);
                records.add(record);
            }
        }
        return records;
    }

    /**
     * A Boolean becomes "1" or "0", a null or empty value becomes the dimension's none member, and
     * anything else is sent as its string form.
     */
    private static String toMemberKey(String dimKey, Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value == null || StringUtils.isEmpty(value.toString())) {
            return ShrekIdUtil.getNoneNumber(dimKey);
        }
        return value.toString();
    }

    /**
     * Recurses through children; a null list at any level is written as an empty array.
     */
    private static JSONArray toMemberJson(List<ShrekMember> members) {
        JSONArray array = new JSONArray();
        if (members == null) {
            return array;
        }
        for (ShrekMember member : members) {
            JSONObject memberJson = new JSONObject();
            memberJson.put("number", member.getNumber());
            memberJson.put("aggType", member.getAggType());
            memberJson.put("needLeafCalc", member.isNeedLeafCalc());
            memberJson.put("formulaMap", member.getFormulaMap());
            memberJson.put("children", toMemberJson(member.getChildren()));
            array.add(memberJson);
        }
        return array;
    }

    /**
     * 发送请求到多维数据库服务，返回应答中的 data；服务报错或无法连接时抛出异常
     */
    public static Object send(String action, JSONObject body) {
        String url = getServerUrl() + "/" + action;
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(JSON.toJSONString(body, SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            String text;
            // Status codes of 400 and above are read from the error stream, which can be null; a
            // null stream is treated as an empty body.
            try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
                text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JSONObject response = StringUtils.isEmpty(text) ? null : JSON.parseObject(text);
            if (response == null || !response.getBooleanValue("success")) {
                throw new KDBizException(String.format("多维数据库处理[%s]失败：%s", action,
                        response == null ? "HTTP " + code : response.getString("message")));
            }
            return response.get("data");
        } catch (IOException e) {
            // Only IOException is wrapped with the URL, so the KDBizException raised for a failed
            // reply passes through with its own message.
            throw new KDBizException(String.format("连接多维数据库[%s]失败：%s", url, e.getMessage()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * The system property takes precedence over the classpath file, and both are read on every
     * call. A failed file load is logged and treated as unset, and a missing value raises an
     * exception. A trailing "/" is removed so that joining it with the action leaves a single
     * slash.
     */
    private static String getServerUrl() {
        String url = System.getProperty(SERVER_URL_KEY);
        if (StringUtils.isEmpty(url)) {
            Properties properties = new Properties();
            try (InputStream in = ShrekExecutor.class.getClassLoader().getResourceAsStream(SETTING_FILE)) {
                if (in != null) {
                    properties.load(in);
                }
            } catch (IOException e) {
                logger.warn("读取多维数据库配置失败：{}", e.getMessage());
            }
            url = properties.getProperty(SERVER_URL_KEY);
        }
        if (StringUtils.isEmpty(url)) {
            throw new KDBizException("未配置多维数据库地址：" + SERVER_URL_KEY);
        }
        return StringUtils.removeEnd(url.trim(), "/");
    }
}

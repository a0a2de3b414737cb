/*
 * Converts between the control-timing settings form and operation business rules stored as
 * "bos_opbizruleset" records, in both directions. Reading walks the form's actual-execution rows
 * and then its pre-occupation rows. For each filled key field, fillRules looks up any stored rule
 * set for the same service code and bill, and builds a ControlExecTimeRule holding only the keys
 * not yet bound, numbered after the stored ones. converterToDO then writes the rules back: it
 * merges rules that carry an id into their loaded records and creates records for the rest.
 */
package kd.tmc.fpm.business.mvc.converter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.enums.ExecuteNumberServiceEnum;
import kd.tmc.fpm.business.domain.model.control.BizRuleBindOperation;
import kd.tmc.fpm.business.domain.model.control.ControlExecTimeRule;

/**
 *  控制时机设置转换器
 */
public class ControlExecTimeConverter {


    /**
     * Flattens the rules of every given form object into one list. It returns null for null or
     * empty input, and a null element adds nothing.
     */
    public static List<ControlExecTimeRule> batchConverterControlExecTimeRule(DynamicObject... dataEntitys){
        if(dataEntitys == null || dataEntitys.length == 0) return null;
        List<ControlExecTimeRule> rules = new ArrayList<>(dataEntitys.length);
        for (DynamicObject dataEntity : dataEntitys) {
            List<ControlExecTimeRule> controlExecTimeRule = convterToControlExecTimeRule(dataEntity);
            if(controlExecTimeRule != null)  rules.addAll(controlExecTimeRule);
        }
        return rules;
    }


    /**
     * Actual-execution rules come before pre-occupation rules. A null form gives an empty list,
     * not null. The list can hold null elements, which fillRules adds when a bill already has
     * every configured key.
     */
    public static List<ControlExecTimeRule> convterToControlExecTimeRule(DynamicObject dataEntity){
        List<ControlExecTimeRule> rules = new ArrayList<>(0);
        if(dataEntity == null) return rules;

        List<ControlExecTimeRule> actualTimeRules = assemblyActualTimeRule(dataEntity.getDynamicObjectCollection("entryentity_actual"));
        if(actualTimeRules.size() > 0) rules.addAll(actualTimeRules);

        List<ControlExecTimeRule> preTimeRules = preActualTimeRule(dataEntity.getDynamicObjectCollection("entryentity"));
        if(preTimeRules.size() > 0) rules.addAll(preTimeRules);
        
        return rules;
    }


    /**
     * Returns null for null or empty input. The caller's list is changed: each rule matched to a
     * stored record is removed from it, so afterwards it holds only the rules that got new
     * records.
     */
    public static List<DynamicObject> converterToDO(List<ControlExecTimeRule> controlExecTimeRuleLst){
         if(controlExecTimeRuleLst == null || controlExecTimeRuleLst.size() == 0) return null;
         List<DynamicObject> opBizRulePOLst = new ArrayList<>(controlExecTimeRuleLst.size());

        //维护已存在数据
         Map<Long, List<ControlExecTimeRule>> ruleMaps = controlExecTimeRuleLst
                 .stream()
                 .filter(Objects::nonNull)
                 .filter(o -> Objects.nonNull(o.getId()))
                 .collect(Collectors.groupingBy(o -> o.getId()));

        //取数据库匹配数据 ---转换
        Set<Long> ids = ruleMaps.keySet();
        // Only rules with an id are loaded; nulls and id-less rules are left for the creation
        // loop. If several rules share an id, only the first is merged here and the others stay in
        // the list and become new records.
        DynamicObject[] opBizRulePOArr = TmcDataServiceHelper.load(ids.toArray(new Long[0]), MetadataServiceHelper.getDataEntityType("bos_opbizruleset"));
         for (DynamicObject opBizRulePO : opBizRulePOArr) {
             Long opBizRuleId = opBizRulePO.getLong("id");
            if(Objects.nonNull(opBizRuleId)){
                ControlExecTimeRule controlExecTimeRule = ruleMaps.get(opBizRuleId).get(0);
                //数据先从域模型移除掉
                controlExecTimeRuleLst.remove(controlExecTimeRule);
                // Stored operation rows are kept, since there is no clear, and the rule's new keys
                // are appended with seq values that already continue after them.
                assemblyBizRulePOOpration(controlExecTimeRule,opBizRulePO, false);
                opBizRulePOLst.add(opBizRulePO);
            }
         }

         //实体中还有没得数据 ---- 新增处理
        for (ControlExecTimeRule controlExecTimeRule : controlExecTimeRuleLst) {
            // Skips the null entries that fillRules can produce.
            if(controlExecTimeRule == null) continue;
            DynamicObject opBizRulePO = TmcDataServiceHelper.newDynamicObject("bos_opbizruleset");
            opBizRulePO.set("opbizrule",controlExecTimeRule.getOpBizRule());
            opBizRulePO.set("objecttype", controlExecTimeRule.getBindBizBill());
            // The enabled flag is stored as the string "1" or "0".
            opBizRulePO.set("enabled", controlExecTimeRule.isEnable() ? "1" : "0");
            assemblyBizRulePOOpration(controlExecTimeRule, opBizRulePO,true);
            opBizRulePOLst.add(opBizRulePO);
        }

        return opBizRulePOLst;
    }


    //设置操作键
    private static void assemblyBizRulePOOpration(ControlExecTimeRule controlExecTimeRule, DynamicObject opBizRulePO, boolean isClearEntry){
        DynamicObjectCollection bindOpKeyEntry = opBizRulePO.getDynamicObjectCollection("entryentity");
        // Only new records clear the collection, so merging into a stored record never drops its
        // bound operations.
        if(isClearEntry) bindOpKeyEntry.clear();
        List<BizRuleBindOperation> bizRuleBindOperations = controlExecTimeRule.getBizRuleBindOperations();
        for (BizRuleBindOperation bizRuleBindOperation : bizRuleBindOperations) {
            DynamicObject opKeyEntry = bindOpKeyEntry.addNew();
            opKeyEntry.set("operationkey", bizRuleBindOperation.getOpKey());
            opKeyEntry.set("seq", bizRuleBindOperation.getSeq());
        }
    }


    //设置实际执行数控制时机规则
    private static List<ControlExecTimeRule> assemblyActualTimeRule(DynamicObjectCollection actualEntryCol) {
        List<ControlExecTimeRule> rules = new ArrayList<>(10);
        // Each row names a bill through entry_aclbusinessbill and carries three comma-separated
        // key fields, each tied to one actual-occupation service, so one row yields up to three
        // rules.
        for (DynamicObject actualEntryItem : actualEntryCol) {
            DynamicObject bindBillDy = actualEntryItem.getDynamicObject("entry_aclbusinessbill");
            String billName = bindBillDy.getString("number");

            //加占用执行数 占用实际
            fillRules(actualEntryItem, "entry_acldeductioncode", billName,ExecuteNumberServiceEnum.ACTUAL_OCCUPY,rules);
            //反加占用执行数 反占用实际
            fillRules(actualEntryItem, "entry_unacldeductioncode", billName,ExecuteNumberServiceEnum.CANCLE_ACTUAL_OCCUPY,rules);
            //释放占用执行数   释放占用实际
            fillRules(actualEntryItem, "entry_releaseacltimecode", billName,ExecuteNumberServiceEnum.RELEASE_ACTUAL_OCCUPY,rules);

        }
        return rules;
    }


    //设置预占执行数控制时机规则
    private static List<ControlExecTimeRule> preActualTimeRule(DynamicObjectCollection preEntryCol){
        List<ControlExecTimeRule> rules = new ArrayList<>(10);
        // Same scheme as assemblyActualTimeRule, but the bill comes from entry_businessbill and
        // the three key fields map to the pre-occupation services.
        for (DynamicObject preActualEntryItem : preEntryCol) {
            DynamicObject bindBillDy = preActualEntryItem.getDynamicObject("entry_businessbill");
            String billName = bindBillDy.getString("number");

            //加占用执行数 加预占用
            fillRules(preActualEntryItem, "entry_preemptedtimecode", billName, ExecuteNumberServiceEnum.PREEMPTED_OCCUPY,rules);
            //反加占用执行数  反预占用
            fillRules(preActualEntryItem, "entry_unpreemptedcode", billName, ExecuteNumberServiceEnum.CANCLE_PREEMPTED_OCCUPY,rules);
            //释放占用执行数 释放预占
            fillRules(preActualEntryItem, "entry_releasecode", billName, ExecuteNumberServiceEnum.RELEASE_PREEMPTED_OCCUPY,rules);
        }

        return rules;

    }


    /**
     * Appends at most one entry to rules for one key field of one row; an empty field adds
     * nothing. Keys are split on commas exactly as written, without trimming.
     */
    private static void fillRules(DynamicObject execConfigEntry,
                                  String execCode,
                                  String occupyBill,
                                  ExecuteNumberServiceEnum bindOpService,
                                  List<ControlExecTimeRule> rules) {
        String execCodeStr = execConfigEntry.getString(execCode);
        if(EmptyUtil.isNotEmpty(execCodeStr)){
            String [] opKeys = execCodeStr.split(",");

            //加载已存在的操作业务规则
            DynamicObject opBizRuleSet = TmcDataServiceHelper.loadSingle("bos_opbizruleset", "id",
                    new QFilter[]{new QFilter("opbizrule", "=", bindOpService.getCode()),new QFilter("objecttype","=",occupyBill)});


            ControlExecTimeRule rule = null;
            if(opBizRuleSet != null){
                opBizRuleSet = TmcDataServiceHelper.loadSingle(opBizRuleSet.getPkValue(), "bos_opbizruleset");
                Set<String> existKeys = opBizRuleSet.getDynamicObjectCollection("entryentity")
                        .stream()
                        .filter(Objects::nonNull)
                        .map(o -> o.getString("operationkey"))
                        .collect(Collectors.toSet());

                //序列号
                int index = existKeys.size();

                //更新新增操作键
                List<String> newOpKeys = Arrays.stream(opKeys).filter(item ->  !existKeys.contains(item)).collect(Collectors.toList());
                // When every key is already bound, rule stays null, and that null is still added
                // below.
                if(EmptyUtil.isNoEmpty(newOpKeys)){
                    rule = assemblyOpBizRuleService(index, bindOpService, opBizRuleSet.getLong("id"), occupyBill,newOpKeys.toArray(new String[0]));
                }
                
            }else{
               //构建操作业务规则
                rule = assemblyOpBizRuleService(0,bindOpService, null, occupyBill,opKeys);
            }
            rules.add(rule);

        }

    }

    /**
     * seq is the last number already used, and each key takes the next one, so seq 0 with three
     * keys gives 1, 2 and 3. The rule is always built enabled.
     */
    private static ControlExecTimeRule assemblyOpBizRuleService(int seq,ExecuteNumberServiceEnum bindOpService, Long id, String occupyBill, String... opKeys) {
        ControlExecTimeRule rule = new ControlExecTimeRule();
        rule.setId(id);
        rule.setOpBizRule(bindOpService.getCode());
        rule.setBindBizBill(occupyBill);
        //默认开启
        rule.setEnable(true);

        List<BizRuleBindOperation> operations = new ArrayList<>(opKeys.length);
        for (String opKey : opKeys) {
            BizRuleBindOperation operation = new BizRuleBindOperation();
            //设置顺序
            seq++;
            operation.setSeq(seq);
            operation.setOpKey(opKey);
            operations.add(operation);
        }

        rule.setBizRuleBindOperations(operations);
        return rule;
    }

}

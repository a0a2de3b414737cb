/*
 * Turns the planning model's dimension tree into ShrekDimension and ShrekMember objects for the
 * OLAP layer. Member trees are converted recursively by setChild, which tags every node with the
 * cube and dimension numbers. convertAndFillRoot then wraps each dimension's top members under a
 * generated root, beside a generated "none" member, and attaches aggregation formulas to the
 * subject dimension's formula members. Those formulas come from getFormulaMap, which reads the
 * source Dimension list, so the same list must be passed to both steps.
 */
package kd.tmc.fpm.business.mvc.converter;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ReportInputType;
import kd.tmc.fpm.business.domain.model.dimension.Dimension;
import kd.tmc.fpm.business.domain.model.dimension.member.AccountMember;
import kd.tmc.fpm.business.domain.model.dimension.member.DimMember;
import kd.tmc.fpm.business.domain.model.dimension.member.OrgMember;
import kd.tmc.fpm.business.helper.FormulaHelper;
import kd.tmc.fpm.business.spread.formula.enums.FormulaSymbolEnum;
import kd.tmc.fpm.business.utils.CommonUtils;
import kd.tmc.fpm.common.enums.DimsionEnums;
import kd.tmc.fpm.common.enums.MemberSumEnum;
import kd.tmc.fpm.olap.model.ShrekDimension;
import kd.tmc.fpm.olap.model.ShrekMember;
import kd.tmc.fpm.olap.utils.ShrekIdUtil;

import org.apache.commons.collections.MapUtils;

/**
 * @Description shrek实体转换器
 * 
 */
public class ShrekModelConverter {

    /**
     * Keeps the input order, so the i-th ShrekDimension matches the i-th Dimension.
     */
    public static List<ShrekDimension> convert(String cubeNumber, List<Dimension> dimension) {
        return dimension.stream().map(item -> convert(cubeNumber, item)).collect(Collectors.toList());
    }

    /**
     * shrek维度根节点赋值
     *
     * @param cubeNumber 模型编码
     * @param dimensionList 模型配置的维度信息
     */
    public static List<ShrekDimension> convertAndFillRoot(String cubeNumber, List<Dimension> dimensionList) {
        // The formula map is built from the source dimensions before the root wrapping, because it
        // looks members up by id, and ids exist only on DimMember.
        List<ShrekDimension> shrekDimensions = convert(cubeNumber, dimensionList);
        Map<String, Map<String, String>> formulaMap = getFormulaMap(dimensionList);
        for (ShrekDimension shrekDimension : shrekDimensions) {
            List<ShrekMember> dimMembers = shrekDimension.getDimMembers();
            ShrekMember root = new ShrekMember();
            // The root number is derived from the dimension number. The root needs leaf
            // calculation, so its value is built from its children.
            root.setNumber(ShrekIdUtil.getRootNumber(shrekDimension.getNumber()));
            root.setDimNumber(shrekDimension.getNumber());
            root.setNeedLeafCalc(true);

            // Each dimension gets a "none" member as the first child of the root. It sums with
            // PLUS and takes no leaf calculation.
            ShrekMember defaultMember = new ShrekMember();
            defaultMember.setNumber(ShrekIdUtil.getNoneNumber(shrekDimension.getNumber()));
            defaultMember.setDimNumber(shrekDimension.getNumber());
            defaultMember.setNeedLeafCalc(false);
            defaultMember.setAggType(MemberSumEnum.PLUS.getCode());
            root.setChildren(Lists.newArrayList(defaultMember));
            if (!CollectionUtils.isEmpty(dimMembers)) {
                root.getChildren().addAll(dimMembers);
            }
            // After this step each dimension has exactly one top member, the root: for example,
            // top members A and B become root → [none, A, B].
            shrekDimension.setDimMembers(Lists.newArrayList(root));
        }

        // 处理科目维度公式
        List<ShrekDimension> subjectShrekDim = shrekDimensions.stream().filter(item -> item.getNumber().contains(DimsionEnums.SUBJECT.getNumber())).collect(Collectors.toList());
        if (!CollectionUtils.isEmpty(subjectShrekDim)) {
            ShrekDimension shrekDimension = subjectShrekDim.get(0);
            List<ShrekMember> allDimMemberList = shrekDimension.getAllDimMemberList();
            allDimMemberList.forEach(item -> {
                // Lookup is by member number, so the keys made from getShrekKey in getFormulaMap
                // must match the numbers set from getSyncShrekKey in convert(DimMember); members
                // without a match keep their settings.
                Map<String, String> formulaSymbolMap = formulaMap.get(item.getNumber());
                if (MapUtils.isEmpty(formulaSymbolMap)) {
                    return;
                }
                item.setFormulaMap(formulaSymbolMap);
                // Formula members are computed from their formula, not summed from leaves, so leaf
                // calculation is switched off for them.
                item.setNeedLeafCalc(false);
            });
        }
        return shrekDimensions;
    }

    /**
     * Returns, for each formula subject's shrek key, a map from each referenced subject's shrek
     * key to its aggregation kind. It returns an empty map when there is no SUBJECTS dimension or
     * no formula subject.
     */
    private static Map<String, Map<String, String>> getFormulaMap(List<Dimension> dimensionList) {
        Map<String, Map<String, String>> formulaMap = new HashMap<>(8);

        List<Dimension> subjectDim = dimensionList.stream().filter(item -> DimensionType.SUBJECTS == item.getDimType()).collect(Collectors.toList());
        if (CollectionUtils.isEmpty(subjectDim)) {
            return formulaMap;
        }
        Dimension dimension = subjectDim.get(0);
        // key为科目主键,用于缓存科目shrekKey
        Map<Long, DimMember> subjectMemberMap = dimension.getAllDimMemberList().stream().collect(Collectors.toMap(DimMember::getId, Function.identity()));
        // 获取全维度公式科目
        List<AccountMember> formulaSubjects = dimension.getAllDimMemberList().stream()
                .filter(item -> ReportInputType.FORMULA == ((AccountMember)item).getInputType())
                .map(item -> (AccountMember) item)
                .filter(item -> !StringUtils.isEmpty(item.getFormula()))
                .collect(Collectors.toList());
        if (CollectionUtils.isEmpty(formulaSubjects)) {
            return formulaMap;
        }
        for (AccountMember formulaSubject : formulaSubjects) {
            String formula = formulaSubject.getFormula();
            Map<String, FormulaSymbolEnum> mapByFormula = FormulaHelper.getMapByFormula(formula);
            Map<String, String> map = new HashMap<>(mapByFormula.size());
            // For example, if subject 101 adds 102 and subtracts 103, its entry is {key(102):
            // "PLUS", key(103): "SUBTRACT"}. Any other symbol maps to an empty string.
            mapByFormula.forEach((id, symbol) -> {
                // id在科目主键中找不到，直接返回
                DimMember dimMember = subjectMemberMap.get(Long.valueOf(id));
                if (Objects.isNull(dimMember)) {
                    return;
                }
                String aggType = "";
                switch (symbol){
                    case PLUS:
                        aggType = "PLUS";
                        break;
                    case MINUS:
                        aggType = "SUBTRACT";
                        break;
                    default:
                        break;
                }
                // 最终把 shrekKey 放到map中
                map.put(dimMember.getShrekKey(), aggType);
            });
            formulaMap.put(formulaSubject.getShrekKey(), map);
        }
        return formulaMap;
    }

    public static ShrekDimension convert(String cubeNumber, Dimension dimension) {
        // The shrek dimension number is derived from the model dimension number, and setChild
        // passes it to every member.
        String dimNumber = ShrekIdUtil.getDimNumber(dimension.getNumber());
        ShrekDimension shrekDimension = new ShrekDimension();
        shrekDimension.setNumber(dimNumber);
        shrekDimension.setCubeNumber(cubeNumber);
        List<ShrekMember> shrekMembers = setChild(cubeNumber, dimNumber, dimension.getMemberList());
        shrekDimension.setDimMembers(shrekMembers);
        return shrekDimension;
    }

    /**
     * Maps one member's key and sum type. Leaf calculation is on for org and account members and
     * off for others.
     */
    public static ShrekMember convert(DimMember member) {
        ShrekMember shrekMember = new ShrekMember();
        shrekMember.setNumber(CommonUtils.getSyncShrekKey(member));
        shrekMember.setNeedLeafCalc(false);
        shrekMember.setAggType(MemberSumEnum.convertAggType(member.getSumType()));
        if (member instanceof OrgMember || member instanceof AccountMember) {
            shrekMember.setNeedLeafCalc(true);
        }
        // A sum type of IGNORE turns leaf calculation back off, even for org and account members.
        if (MemberSumEnum.IGNORE == MemberSumEnum.valueOf(member.getSumType())) {
            shrekMember.setNeedLeafCalc(false);
        }
        return shrekMember;
    }

    /**
     * Recursive depth-first copy that keeps sibling order. An empty or null member list gives
     * null, so leaf ShrekMembers have null children rather than an empty list.
     */
    private static List<ShrekMember> setChild(String cubeNumber, String dimNumber, List<DimMember> dimMembers) {
        if (CollectionUtils.isEmpty(dimMembers)) {
            return null;
        }
        List<ShrekMember> result = new ArrayList<>(dimMembers.size());
        for (DimMember dimMember : dimMembers) {
            ShrekMember shrekMember = convert(dimMember);
            shrekMember.setCubeNumber(cubeNumber);
            shrekMember.setDimNumber(dimNumber);
            shrekMember.setChildren(setChild(cubeNumber, dimNumber, dimMember.getChildren()));
            result.add(shrekMember);
        }
        return result;
    }
}

package kd.tmc.fpm.business.spread.formula;

import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManager;
import kd.tmc.fpm.business.spread.formula.impl.DAGFormulaManagerV2;
import kd.tmc.fpm.common.utils.FpmSerializeUtil;

/**
 * @Description 构建公式管理器的工厂类
 */
public class FormulaManagerFactory {

    /**
     * @Desc 从套打存储的序列化的字符串中创建公式管理器对象
     * @param serializeString
     * @return
     */
    public static IFormulaManagerV2 fromSerializeStringV2(String serializeString) {
        // The result is returned as the V2 interface; the class passed to deserialize fixes the
        // concrete type.
        IFormulaManagerV2 formulaManager = FpmSerializeUtil.deserialize(serializeString, DAGFormulaManagerV2.class);
        return formulaManager;
    }

    public static IFormulaManager fromSerializeString(String serializeString) {
        IFormulaManager formulaManager = FpmSerializeUtil.deserialize(serializeString, DAGFormulaManager.class);
        return formulaManager;
    }

}

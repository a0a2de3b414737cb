package kd.tmc.fpm.business.service.ie.gather.service.parse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;

/**
 * 表达式解析的接口 <br/>
 *
 * @param <T> 表达式的类型，如 {@link kd.bos.entity.botp.CRCondition}，也可以是其他任意类型
 *
 */
public interface ICondiExpressParse<T> {

    /**
     * 表达式字段的解析 <br/>
     *
     * @param sourceBill 待解析的单据（数据包）
     * @param condi      解析条件
     * @return 解析结果值
     * @exception KDBizException
     */
    default Object parse(DynamicObject sourceBill, T condi) throws KDBizException {
        // 默认返回空，根据实际情况重写
        return null;
    }

}

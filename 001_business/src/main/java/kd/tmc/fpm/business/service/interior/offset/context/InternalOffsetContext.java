/*
 * Runs internal offset over a batch of parameters in input order. For each parameter that has
 * usable group data, it gets a strategy from InternalOffsetStrategyFactory, which chooses by the
 * subject config's difference-process mode. It then executes that strategy and keeps each
 * non-empty cancel record.
 */
package kd.tmc.fpm.business.service.interior.offset.context;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.domain.model.sumplan.InnerCancelRecord;
import kd.tmc.fpm.business.service.interior.offset.factory.InternalOffsetStrategyFactory;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetGroupData;
import kd.tmc.fpm.business.service.interior.offset.model.InternalOffsetParam;
import kd.tmc.fpm.business.service.interior.offset.service.IInternalOffset;

public class InternalOffsetContext {

    public List<InnerCancelRecord> calling(List<InternalOffsetParam> internalOffsetParams){
        //待抵销规则结果
        List<InnerCancelRecord> records = new ArrayList<>(internalOffsetParams.size());
        for(InternalOffsetParam internalOffsetParam:internalOffsetParams){
            //待抵销数据
            List<InternalOffsetGroupData> groupDatas = internalOffsetParam.getGroupDatas();
            // A parameter is skipped when it has no group data or when its first group is not
            // marked successful. The success flag of later groups is never checked.
            if(EmptyUtil.isEmpty(groupDatas) || !groupDatas.get(0).isSuccess()){
                continue;
            }
            //获取对应的处理策略
            IInternalOffset internalOffsetStrategy = InternalOffsetStrategyFactory.getInternalOffsetStrategy(internalOffsetParam);
            //执行抵销逻辑,返回抵销结果
            InnerCancelRecord record = internalOffsetStrategy.execInternalOffset();
            //有抵销数据则添加
            if(EmptyUtil.isNoEmpty(record)){
                // Empty results are not added, so the returned list can be shorter than the input,
                // though its capacity is sized to the input.
                records.add(record);
            }
        }
        return records;
    }

}

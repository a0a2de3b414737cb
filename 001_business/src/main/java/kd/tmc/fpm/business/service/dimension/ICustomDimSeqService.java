package kd.tmc.fpm.business.service.dimension;

import java.util.List;
import java.util.Map;

/**
 * 自定义维度存储序号服务
 * 体系下的自定义维度按创建顺序依次存储在计划数据的自定义维度字段1、2、3中
 */
public interface ICustomDimSeqService {

    /**
     * 查询体系下自定义维度的存储序号
     * @param systemId 体系id
     * @return 自定义维度id -> 存储序号（从1开始）
     */
    Map<Long, Integer> loadCustomDimSeqMap(Long systemId);

    /**
     * 查询体系下存储序号对应的自定义维度
     * @param systemId 体系id
     * @return 存储序号（从1开始） -> 自定义维度id
     */
    Map<Integer, Long> loadSeqCustomDimMap(Long systemId);

    /**
     * 查询指定自定义维度的存储序号
     * @param customDimIds 自定义维度id
     * @return 自定义维度id -> 存储序号（从1开始）
     */
    Map<Long, Integer> loadCustomDimSeqMapByIds(List<Long> customDimIds);
}

package kd.tmc.fpm.business.mvc.service.dimmapping;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.tmc.fpm.business.domain.model.control.DimensionMemberMappingParam;

/**
 * <p>
 *     维度成员映射及匹配接口
 * </p>
 */
public interface IDimensionMemberMappingManager<T> {

    /**
     * <p>
     *     匹配到维度成员，并触发回调。
     * </p>
     * @param dimensionMemberMappingParamList 维度成员映射参数
     */
    void process(List<DimensionMemberMappingParam<T>> dimensionMemberMappingParamList);

    /**
     * <p>
     *     匹配到维度成员，并触发回调。
     * </p>
     * @param dimensionMemberMappingParam 维度成员映射参数
     */
    default void process(DimensionMemberMappingParam<T> dimensionMemberMappingParam) {
        // A mutable list is passed, since an implementation may remove entries from the list it
        // receives, as the abstract manager does.
        this.process(new ArrayList<>(Collections.singletonList(dimensionMemberMappingParam)));
    }
}

/*
 * Declares the one operation for querying internal offset data. A query parameter goes in, and an
 * operation result wrapping a list of internal offset results comes back.
 */
package kd.tmc.fpm.business.mvc.service.interior.offset;

import java.util.List;

import kd.tmc.fpm.business.domain.model.interior.offset.InternalOffsetQResult;
import kd.tmc.fpm.business.domain.model.interior.offset.InternalOffsetQueryParam;
import kd.tmc.fpm.business.domain.service.FpmOperateResult;

public interface IInternalOffsetService {
    /**
     * 查询内抵数据
     *
     * @param queryParam 内抵查询参数对象
     * @return 内抵查询结果
     */
    FpmOperateResult<List<InternalOffsetQResult>> queryInternalOffsetData(InternalOffsetQueryParam queryParam);
}

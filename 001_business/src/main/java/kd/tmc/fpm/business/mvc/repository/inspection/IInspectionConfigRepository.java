/*
 * Loads inspection configurations by id, or lists the enabled ones for a system id.
 */
package kd.tmc.fpm.business.mvc.repository.inspection;

import java.util.List;

import kd.tmc.fpm.business.domain.model.inspection.InspectionConfig;

public interface IInspectionConfigRepository {

    InspectionConfig load(Long id);

    List<InspectionConfig> queryEnableConfigBySystemId(Long systemId);
}

/*
 * Checks, for each entity being started, that the enabled intelligent gather schemes of its source
 * bill cover the organizations it selects. It loads enabled fpm_smartcollect records for the
 * source bill number and converts their ids into IntelligentGatherScheme objects. Unless some
 * scheme has an empty applicable-organization list, it compares each selected organization with
 * the union of the schemes' organizations. Each uncovered organization adds a line to one joined
 * warning, and an error is added only when no selected organization is left covered.
 */
package kd.tmc.fpm.business.validate.basesetting;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fpm.business.service.ie.gather.convert.IEGatherSchemeDataConvert;
import kd.tmc.fpm.business.service.ie.gather.model.IntelligentGatherScheme;

/**
 * <p>智能采集方案启动校验器.</p>
 */
public class StartIntelligentGatherValidator extends AbstractTmcBizOppValidator {

  /**
   * Property keys read from the entity: the source bill reference, the organization range
   * collection, and the id and name of the base data inside each organization row.
   */
  private static final String HEAD_SOURCEBILL = "sourcebill";
  private static final String HEAD_ORGRANGE = "orgrange";
  private static final String HEAD_FBASEDATAID_ID = "fbasedataid.id";
  private static final String HEAD_FBASEDATAID_NAME = "fbasedataid.name";

  @Override
  public List<String> getSelector() {
    // Adds the source bill and organization range to the parent's field list so that validate can
    // read them from each data entity.
    List<String> seletor = super.getSelector();
    seletor.add(HEAD_SOURCEBILL);
    seletor.add(HEAD_ORGRANGE);
    return seletor;
  }

  @Override
  public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
    for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
      DynamicObject dataEntity = extendedDataEntity.getDataEntity();

      // Precondition: the source bill reference is set, since its number is read directly. The
      // number is used both as the entity type name for the bill's display name and as the filter
      // value for schemes.
      String sourceBill = dataEntity.getDynamicObject(HEAD_SOURCEBILL).getString("number");

      String billName = MetadataServiceHelper.getDataEntityType(sourceBill)
              .getDisplayName().getLocaleValue();

      // 根据单据编码加载智能采集方案
      QFilter filter = new QFilter("enable", "=", "1");
      filter.and(new QFilter("sourcebill", "=", sourceBill));
      // Only the name and id of enabled schemes are selected here; the ids are then handed to the
      // converter, which yields the schemes with their applicable organizations.
      DynamicObject[] smartCollectPlans = TmcDataServiceHelper.load(
              "fpm_smartcollect",
              String.format("%s,%s", "name", "id"),
              new QFilter[]{filter});
      // 收集方案ID
      Set<Long> schemeIds = Arrays.stream(smartCollectPlans)
              .filter(Objects::nonNull)
              .map(smartColPlan -> smartColPlan.getLong("id"))
              .collect(Collectors.toSet());

      List<IntelligentGatherScheme> schemes = IEGatherSchemeDataConvert.getSmartCollectScheme(schemeIds);
      // A scheme whose applicable-organization list is empty counts as covering every
      // organization. When one exists, the per-organization check below is skipped and no warning
      // is built.
      Optional<IntelligentGatherScheme> any = schemes.stream().filter(Objects::nonNull)
              .filter(scheme -> scheme.getApplyOrgs().isEmpty())
              .findAny();

      DynamicObjectCollection orgDys = dataEntity.getDynamicObjectCollection(HEAD_ORGRANGE);
      List<String> checkOrgMsgs = new ArrayList<>(10);
      Set<Long> removeOrgIds = new HashSet<>(orgDys.size());
      if (! any.isPresent()) {
        // 根据智能采集方案的适用组织范围，筛选组织
        Set<Long> schemeInOrgs = schemes.stream()
                .filter(Objects::nonNull)
                .map(scheme -> scheme.getApplyOrgs())
                .flatMap(Collection::stream)
                .map(org -> org.getOrgId())
                .collect(Collectors.toSet());

        // Example: the schemes apply to orgs {1, 2} and the range holds 1 and 3. Org 3 gets a
        // message and goes into removeOrgIds, while org 1 passes. When no scheme was loaded at
        // all, the union is empty and every organization is flagged.
        for (DynamicObject orgDy : orgDys) {
          long orgId = orgDy.getLong(HEAD_FBASEDATAID_ID);
          if (! schemeInOrgs.contains(orgId)) {
            String orgName = orgDy.getString(HEAD_FBASEDATAID_NAME);
            String checkMsg = String.format(ResManager.loadKDString("执行失败，找不到组织【%1$s】对应【%2$s】单据下“可用”状态的智能采集方案，请确认。",
                            "StartIntelligentGatherValidator_0", "tmc-fpm-business"),
                    orgName, billName);
            checkOrgMsgs.add(checkMsg);
            removeOrgIds.add(orgId);
          }
        }
      }

      // All missing-organization messages are joined with a semicolon and a newline into a single
      // warning rather than an error.
      if (EmptyUtil.isNoEmpty(checkOrgMsgs)) {
        String tipMsg = checkOrgMsgs.stream().collect(Collectors.joining(";\n"));
        addWarningMessage(extendedDataEntity, tipMsg);
      }

      // removeOrgIds.add returns false for ids already flagged and for repeats of an id, so the
      // set keeps each distinct organization that passed, once. In the example, orgs becomes {1}.
      // It is empty when every organization was flagged or the range has no rows, and only then is
      // the error added.
      Set<Long> orgs = orgDys.stream().filter(Objects::nonNull)
              .map(o -> o.getLong(HEAD_FBASEDATAID_ID))
              .filter(orgId -> removeOrgIds.add(orgId))
              .collect(Collectors.toSet());
      if (EmptyUtil.isEmpty(orgs)) {
        addErrorMessage(extendedDataEntity,
                ResManager.loadKDString("没有找到您所选适用组织的可用智能采集方案", "StartIntelligentGatherValidator_1", "tmc-fpm-business"));
      }

    }
  }
}

/*
 * Maps one strategy tree row to a ControlStrategyDetail. The subject's id, parent, name, number,
 * level and flow come from entry_subjectnumber. Intensity, coefficient and the detail-control flag
 * come from the row itself. entry_detailcontrolbasis is parsed as comma-separated "dimension#id"
 * pairs. The subject must carry its parent, level and flow, which is why the strategy converter
 * reloads subjects before calling this.
 */
package kd.tmc.fpm.business.mvc.converter.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.tmc.fpm.business.domain.enums.ControlIntensityType;
import kd.tmc.fpm.business.domain.enums.DimensionType;
import kd.tmc.fpm.business.domain.enums.ITypeEnum;
import kd.tmc.fpm.business.domain.enums.SubjectFlowType;
import kd.tmc.fpm.business.domain.model.control.ControlStrategyDetail;

public class ControlStrategyDetailConverter  implements Converter<ControlStrategyDetail> {

    @Override
    public ControlStrategyDetail convert(DynamicObject dynamicObject) {
        ControlStrategyDetail controlStrategyDetail = new ControlStrategyDetail();
        DynamicObject subjectDy = dynamicObject.getDynamicObject("entry_subjectnumber");
        controlStrategyDetail.setId((Long) dynamicObject.getPkValue());
        // A missing parent becomes 0L. The ancestor walk in the strategy converter treats 0 as the
        // top of the tree.
        DynamicObject parentDy = subjectDy.getDynamicObject("parent");
        controlStrategyDetail.setParentId(Objects.isNull(parentDy)? 0L:(Long) parentDy.getPkValue());
        controlStrategyDetail.setSubjectId((Long) subjectDy.getPkValue());
        controlStrategyDetail.setSubjectName(subjectDy.getString("name"));
        controlStrategyDetail.setSubjectNumber(subjectDy.getString("number"));
        controlStrategyDetail.setSubjectLevel(subjectDy.getInt("level"));
        controlStrategyDetail.setSubjectFlow(ITypeEnum.getByNumber(subjectDy.getString("flow"), SubjectFlowType.class));

        // The intensity code is resolved through ITypeEnum.getByNumber into ControlIntensityType.
        controlStrategyDetail.setControlIntensity(ITypeEnum.getByNumber(dynamicObject.getString("entry_controlintensity"), ControlIntensityType.class));
        controlStrategyDetail.setControlCoefficient(dynamicObject.getBigDecimal("entry_controlcoefficient"));
        controlStrategyDetail.setDetailControl(dynamicObject.getBoolean("entry_detailcontrol"));
        String detailControlBasis = dynamicObject.getString("entry_detailcontrolbasis");
        setDetailControlBasisList(controlStrategyDetail, detailControlBasis);

        return controlStrategyDetail;
    }

    /**
     * The list is attached before parsing, so the detail always holds a list, even for empty
     * input. Pieces that are empty, or that do not split into exactly two parts on "#", are
     * skipped. For example, "a#5,,b,c#7#8" keeps only "a#5".
     */
    private void setDetailControlBasisList(ControlStrategyDetail controlStrategyDetail, String detailControlBasisStr) {
        List<ControlStrategyDetail.DetailControlBasis> list = new ArrayList<>(8);
        controlStrategyDetail.setDetailControlBasisList(list);
        if (StringUtils.isEmpty(detailControlBasisStr)) {
            return;
        }
        String[] split = detailControlBasisStr.split(",");
        for (String detail : split) {
            if (StringUtils.isEmpty(detail)) {
                continue;
            }
            String[] values = detail.split("#");
            if (values.length != 2) {
                continue;
            }

            // A dimension number that getDimsionByNumber does not recognise falls back to
            // DETAILDIM instead of dropping the pair.
            DimensionType dimensionType = DimensionType.getDimsionByNumber(values[0]);
            if (Objects.isNull(dimensionType)) {
                dimensionType = DimensionType.DETAILDIM;
            }
            // The second part must parse as a long, or Long.valueOf throws NumberFormatException
            // and the whole conversion fails.
            ControlStrategyDetail.DetailControlBasis detailControlBasis = new ControlStrategyDetail.DetailControlBasis(dimensionType, Long.valueOf(values[1]));
            list.add(detailControlBasis);
        }

    }



}

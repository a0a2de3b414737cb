/*
 * Bundles a plan system, a main report template, its sub-templates, an integer type, an operation
 * key, an error message, sum-plan parameter configs and two lists of related templates into one
 * serializable object. It can be filled three ways: by the all-arguments constructor, by the
 * fluent builder whose build passes every field to that constructor, or by setters after the
 * no-argument constructor. RelationTemplate pairs a main template with sub-templates and an
 * optional member id. CheckType maps two named cases to fixed integers. No field is validated or
 * copied, and lists are held by reference throughout.
 */
package kd.tmc.fpm.business.mvc.service.dto;

import java.io.Serializable;
import java.util.List;

import kd.tmc.fpm.business.domain.model.dimension.FundPlanSystem;
import kd.tmc.fpm.business.domain.model.sumplan.SumPlanParamConfig;
import kd.tmc.fpm.business.domain.model.template.ReportTemplate;

public class TemplateParamDTO
  implements Serializable {
  private FundPlanSystem system;
  private ReportTemplate template;
  private List<ReportTemplate> subTemplateList;
  /**
   * A primitive int, so it is 0 when never set. 0 is also CheckType.SUMMARY's value, so an unset
   * type cannot be told apart from one set to that number.
   */
  private int type;
  private String opKey;
  private String errMsg;
  private List<SumPlanParamConfig> sumPlanParamConfigList;
  /**
   * The upper and down lists have the same element type and are independent; either may be null
   * unless a caller sets it.
   */
  private List<RelationTemplate> upperRelationTemplates;
  private List<RelationTemplate> downRelationTemplates;

  public FundPlanSystem getSystem() {
    return this.system;
  }

  public void setSystem(FundPlanSystem system) {
    this.system = system;
  }

  public ReportTemplate getTemplate() {
    return this.template;
  }

  public void setTemplate(ReportTemplate template) {
    this.template = template;
  }

  public List<ReportTemplate> getSubTemplateList() {
    return this.subTemplateList;
  }

  public void setSubTemplateList(List<ReportTemplate> subTemplateList) {
    this.subTemplateList = subTemplateList;
  }

  public String getOpKey() {
    return this.opKey;
  }

  public void setOpKey(String opKey) {
    this.opKey = opKey;
  }

  public String getErrMsg() {
    return this.errMsg;
  }

  public void setErrMsg(String errMsg) {
    this.errMsg = errMsg;
  }

  public List<SumPlanParamConfig> getSumPlanParamConfigList() {
    return this.sumPlanParamConfigList;
  }

  public void setSumPlanParamConfigList(List<SumPlanParamConfig> sumPlanParamConfigList) {
    this.sumPlanParamConfigList = sumPlanParamConfigList;
  }

  public List<RelationTemplate> getUpperRelationTemplates() {
    return this.upperRelationTemplates;
  }

  public void setUpperRelationTemplates(List<RelationTemplate> upperRelationTemplates) {
    this.upperRelationTemplates = upperRelationTemplates;
  }

  public List<RelationTemplate> getDownRelationTemplates() {
    return this.downRelationTemplates;
  }

  public void setDownRelationTemplates(List<RelationTemplate> downRelationTemplates) {
    this.downRelationTemplates = downRelationTemplates;
  }

  public int getType() {
    return this.type;
  }

  public void setType(int type) {
    this.type = type;
  }

  /**
   * Leaves every reference null and type at 0; values must then come through the setters.
   */
  public TemplateParamDTO() {}

  public TemplateParamDTO(FundPlanSystem system, ReportTemplate template, List<ReportTemplate> subTemplateList, int type, String opKey, String errMsg, List<SumPlanParamConfig> sumPlanParamConfigList, List<RelationTemplate> upperRelationTemplates, List<RelationTemplate> downRelationTemplates) {
    this.system = system;
    this.template = template;
    this.subTemplateList = subTemplateList;
    this.type = type;
    this.opKey = opKey;
    this.errMsg = errMsg;
    this.sumPlanParamConfigList = sumPlanParamConfigList;
    this.upperRelationTemplates = upperRelationTemplates;
    this.downRelationTemplates = downRelationTemplates;
  }

  /**
   * Each call returns a new, empty builder, so settings never carry over between builds started
   * from separate calls.
   */
  public static TemplateParamDTOBuilder builder() {
    return new TemplateParamDTOBuilder();
  }
  
  /**
   * Collects values in its own fields and hands them over only in build. One builder can build
   * more than once; each build yields a new DTO, but that DTO shares the same list instances with
   * every other DTO built from the same builder.
   */
  public static class TemplateParamDTOBuilder {
    private FundPlanSystem system;
    private ReportTemplate template;
    private List<ReportTemplate> subTemplateList;
    /**
     * Like the DTO field, this stays 0 unless type is called before build.
     */
    private int type;
    private String opKey;
    private String errMsg;
    private List<SumPlanParamConfig> sumPlanParamConfigList;
    private List<TemplateParamDTO.RelationTemplate> upperRelationTemplates;
    private List<TemplateParamDTO.RelationTemplate> downRelationTemplates;

    public TemplateParamDTOBuilder system(FundPlanSystem system) {
      this.system = system;
      return this;
    }


    public TemplateParamDTOBuilder template(ReportTemplate template) {
      this.template = template;
      return this;
    }


    public TemplateParamDTOBuilder subTemplateList(List<ReportTemplate> subTemplateList) {
      this.subTemplateList = subTemplateList;
      return this;
    }


    public TemplateParamDTOBuilder type(int type) {
      this.type = type;
      return this;
    }


    public TemplateParamDTOBuilder opKey(String opKey) {
      this.opKey = opKey;
      return this;
    }


    public TemplateParamDTOBuilder errMsg(String errMsg) {
      this.errMsg = errMsg;
      return this;
    }


    public TemplateParamDTOBuilder sumPlanParamConfigList(List<SumPlanParamConfig> sumPlanParamConfigList) {
      this.sumPlanParamConfigList = sumPlanParamConfigList;
      return this;
    }


    public TemplateParamDTOBuilder upperRelationTemplates(List<TemplateParamDTO.RelationTemplate> upperRelationTemplates) {
      this.upperRelationTemplates = upperRelationTemplates;
      return this;
    }


    public TemplateParamDTOBuilder downRelationTemplates(List<TemplateParamDTO.RelationTemplate> downRelationTemplates) {
      this.downRelationTemplates = downRelationTemplates;
      return this;
    }

    /**
     * The argument order must match the constructor's parameter order. Swapping the two
     * RelationTemplate lists would still compile, because they share a type, and would silently
     * invert upper and down.
     */
    public TemplateParamDTO build() {
      return new TemplateParamDTO(this.system, this.template, this.subTemplateList, this.type, this.opKey, this.errMsg, this.sumPlanParamConfigList, this.upperRelationTemplates, this.downRelationTemplates);
    }
  }

  /**
   * Constructors that omit the sub-templates or the member id leave those fields null, and the
   * no-argument constructor leaves all three null. Callers must therefore expect null even after
   * construction.
   */
  public static class RelationTemplate {
    private ReportTemplate mainTemplate;
    private List<ReportTemplate> subTemplate;
    private Long assignMemberId;

    public RelationTemplate() {}

    public RelationTemplate(ReportTemplate mainTemplate, List<ReportTemplate> subTemplate) {
      this.mainTemplate = mainTemplate;
      this.subTemplate = subTemplate;
    }

    /**
     * The only constructor that sets assignMemberId; with the other constructors it stays null
     * until setAssignMemberId is called.
     */
    public RelationTemplate(ReportTemplate mainTemplate, List<ReportTemplate> subTemplate, Long assignMemberId) {
      this.mainTemplate = mainTemplate;
      this.subTemplate = subTemplate;
      this.assignMemberId = assignMemberId;
    }

    public RelationTemplate(ReportTemplate mainTemplate) {
      this.mainTemplate = mainTemplate;
    }

    public ReportTemplate getMainTemplate() {
      return this.mainTemplate;
    }

    public void setMainTemplate(ReportTemplate mainTemplate) {
      this.mainTemplate = mainTemplate;
    }

    public List<ReportTemplate> getSubTemplate() {
      return this.subTemplate;
    }

    public void setSubTemplate(List<ReportTemplate> subTemplate) {
      this.subTemplate = subTemplate;
    }

    public Long getAssignMemberId() {
      return this.assignMemberId;
    }

    public void setAssignMemberId(Long assignMemberId) {
      this.assignMemberId = assignMemberId;
    }
  }

  /**
   * Each constant stores its integer once when it is created, and getValue returns it; for
   * example, PLANING.getValue() gives 1. Here the values equal the ordinals (0 and 1), but only
   * getValue keeps the declared number if the constants are reordered.
   */
  public enum CheckType {
    SUMMARY(0), PLANING(1);

    private int value;

    CheckType(int type) {
      this.value = type;
    }

    public int getValue() {
      return this.value;
    }
  }
}

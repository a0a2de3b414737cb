/*
 * A named matching scheme made of entries, each pairing a field on our side with one on the other
 * side, plus a relation, an attribute and a correspondence-organization flag. gainMatchProps
 * collects every field name that the entries reference.
 */
package kd.tmc.fpm.business.domain.model.sumplan;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.tmc.fpm.common.enums.MatchRelationEnum;

public class AccurateMatchScheme implements Serializable {
	private String name = null;
	private List<AccurateMatchSchemeEntry> schemeEntrys;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<AccurateMatchSchemeEntry> getSchemeEntrys() {
		return schemeEntrys;
	}

	public void setSchemeEntrys(List<AccurateMatchSchemeEntry> schemeEntrys) {
		this.schemeEntrys = schemeEntrys;
	}
	/**
	 * 获取所有的参与匹配的字段
	 */
	public Set<String> gainMatchProps() {
		// The HashSet merges duplicates. For example, entries (a,b) and (a,c) yield {a, b, c}, and
		// a null field name is kept as a null element.
		Set<String> matchProps = new HashSet<>(10);
		// The entry list is read without a null check, so calling this before setSchemeEntrys
		// throws NullPointerException. An empty list gives an empty set.
		for (AccurateMatchSchemeEntry schemeEntry : getSchemeEntrys()) {
			matchProps.add(schemeEntry.getOurSideField());
			matchProps.add(schemeEntry.getOtherSideField());
		}
		return matchProps;
	}



	/**
	 * A single pairing of our-side and other-side field names, with the relation between them, an
	 * attribute string and a boolean correspondence-organization flag that defaults to false.
	 */
	public static class AccurateMatchSchemeEntry implements Serializable {
		private String ourSideField;

		private String otherSideField;

		private MatchRelationEnum relation;

		private String attr;

		private boolean correspondenceOrg;

		public String getOurSideField() {
			return ourSideField;
		}

		public void setOurSideField(String ourSideField) {
			this.ourSideField = ourSideField;
		}

		public String getOtherSideField() {
			return otherSideField;
		}

		public void setOtherSideField(String otherSideField) {
			this.otherSideField = otherSideField;
		}

		public MatchRelationEnum getRelation() {
			return relation;
		}

		public void setRelation(MatchRelationEnum relation) {
			this.relation = relation;
		}

		public String getAttr() {
			return attr;
		}

		public void setAttr(String attr) {
			this.attr = attr;
		}

		public boolean isCorrespondenceOrg() {
			return correspondenceOrg;
		}

		public void setCorrespondenceOrg(boolean correspondenceOrg) {
			this.correspondenceOrg = correspondenceOrg;
		}

	}
}

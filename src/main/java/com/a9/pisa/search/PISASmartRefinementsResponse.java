/*
 * Holds the result of a smart refinement search: a category node id, a brand node id and a list of
 * refinements, where each refinement can hold child refinements of the same type, forming a tree.
 * The type has no logic beyond getters and setters and checks no values.
 */
package com.a9.pisa.search;

import com.a9.pisa.PISAResponse;

import java.util.List;

public class PISASmartRefinementsResponse extends PISAResponse
{

	private String categoryNodeId;
	private String brandNodeId;
	/**
	 * Starts null and stays null until setRefinements is called, so callers must check it before
	 * iterating.
	 */
	private List<SmartRefinement> refinements;
	
	/**
	 * One node of the refinement tree; isLeaf and children are set separately, so nothing ties the
	 * leaf flag to an empty or null child list.
	 */
	public static class SmartRefinement
	{
		private String entityId;
		private String redirectNodeId;
		private String name;
		private double score;
		private boolean isLeaf;
		private boolean isVisible;
		/**
		 * Has package access, unlike the private fields, so code in this package can reach it
		 * without the getter; null until set.
		 */
		List<SmartRefinement> children;
		
		public String getEntityId() {
			return entityId;
		}
		public void setEntityId(String entityId) {
			this.entityId = entityId;
		}
		public String getRedirectNodeId() {
			return redirectNodeId;
		}
		public void setRedirectNodeId(String redirectNodeId) {
			this.redirectNodeId = redirectNodeId;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public double getScore() {
			return score;
		}
		public void setScore(double score) {
			this.score = score;
		}
		public boolean isLeaf() {
			return isLeaf;
		}
		public void setLeaf(boolean isLeaf) {
			this.isLeaf = isLeaf;
		}
		public boolean isVisible() {
			return isVisible;
		}
		public void setVisible(boolean isVisible) {
			this.isVisible = isVisible;
		}
		/**
		 * Returns the stored list itself, so changes made through it show up in this node.
		 */
		public List<SmartRefinement> getChildren() {
			return children;
		}
		public void setChildren(List<SmartRefinement> children) {
			this.children = children;
		}
	}
	
	
	public String getCategoryNodeId() {
		return categoryNodeId;
	}
	public void setCategoryNodeId(String categoryNodeId) {
		this.categoryNodeId = categoryNodeId;
	}
	public String getBrandNodeId() {
		return brandNodeId;
	}
	public void setBrandNodeId(String brandNodeId) {
		this.brandNodeId = brandNodeId;
	}
	public List<SmartRefinement> getRefinements() {
		return refinements;
	}
	public void setRefinements(List<SmartRefinement> refinements) {
		this.refinements = refinements;
	}

}

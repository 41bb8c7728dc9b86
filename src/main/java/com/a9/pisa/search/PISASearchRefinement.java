/*
 * Holds one refinement with its offered values. All three fields have only getters, and the values
 * list stays null unless filled.
 */
package com.a9.pisa.search;

import java.util.List;

/**
 * A refinement of a search (e.g. "Department") with the values it offers.
 * 
 */
public class PISASearchRefinement {
	private String id;
	private String name;
	private List<PISASearchRefinementValue> values;

	/**
	 * @return The refinement id, used as the query key of its values
	 */
	public String getId() {
		return id;
	}

	/**
	 * @return The display name
	 */
	public String getName() {
		return name;
	}

	public List<PISASearchRefinementValue> getValues() {
		return values;
	}
}

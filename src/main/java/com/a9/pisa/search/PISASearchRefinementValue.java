package com.a9.pisa.search;

/**
 * A refinement term that is used to better define the search.
 * 
 */
public class PISASearchRefinementValue {
	private String id;
	private String name;
	private int count;
	private String refinementId;
	private String refinementShortId;

	/**
	 * @return The refinement id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param a_id
	 *            The refinement id to set
	 */
	public void setId(String a_id) {
		this.id = a_id;
	}

	/**
	 * @return The display name of this term (i.e.: 'science fiction & fantasy')
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param a_name
	 *            The display name to set
	 */
	public void setName(String a_name) {
		this.name = a_name;
	}

	/**
	 * @return The total number of results that are found by this refinement
	 *         term
	 */
	public int getCount() {
		return count;
	}

	/**
	 * @param a_count
	 *            The total number to set
	 */
	public void setCount(int a_count) {
		this.count = a_count;
	}

	public String getRefinementId() {
		return refinementId;
	}

	public void setRefinementId(String refinementId) {
		this.refinementId = refinementId;
	}

	public String getRefinementShortId() {
		return refinementShortId;
	}

	public void setRefinementShortId(String refinementShortId) {
		this.refinementShortId = refinementShortId;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Hashes only id, matching equals. A null id gives 31, anything else gives 31 +
		// id.hashCode().
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		// Equality is by id alone. Two values with the same id but a different name, count or
		// refinementId are equal, so sets and List.equals treat them as the same term.
		PISASearchRefinementValue other = (PISASearchRefinementValue) obj;
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}

}

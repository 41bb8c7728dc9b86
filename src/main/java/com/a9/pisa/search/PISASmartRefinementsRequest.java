package com.a9.pisa.search;

import android.net.Uri;

import com.a9.pisa.PISARequest;

/**
 * Search for the smart refinements for the specified query
 *
 */
public class PISASmartRefinementsRequest extends PISARequest
{
	
	/**
	 * Search for the smart refinements for the specified query
	 * @param refinement The search query to refine
	 */
	public PISASmartRefinementsRequest(String refinement)
	{
		// refinement must be non-null because it is trimmed before encoding.
		setUrlPath("/search/refinement");
		setUrlQuery(String.format("keywords=%s", Uri.encode(refinement.trim())));
		
	}

}

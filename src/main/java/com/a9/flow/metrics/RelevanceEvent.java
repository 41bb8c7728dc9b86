/*
 * Holds one asin, query id and timestamp and turns them into a JSON object keyed ts, asin and
 * queryID.
 */
package com.a9.flow.metrics;

import org.json.JSONException;
import org.json.JSONObject;

public class RelevanceEvent
{
	private static final String ASIN = "asin";
	private static final String QUERYID = "queryID";
	private static final String TS = "ts";

	private String    m_asin;
	private String    m_queryId;
	private double    m_timestamp;

	public RelevanceEvent(String a_asin, String a_queryId, double a_timestamp){
		m_asin = a_asin;
		m_queryId = a_queryId;
		m_timestamp = a_timestamp;
	}

	public JSONObject toJSONObject() throws JSONException{
		JSONObject json = new JSONObject();
		// A NaN or infinite timestamp makes org.json throw JSONException here, and the exception
		// propagates to the caller.
		json.put(TS, m_timestamp);
		json.put(ASIN, m_asin);
		json.put(QUERYID, m_queryId);

		return json;
	}
}

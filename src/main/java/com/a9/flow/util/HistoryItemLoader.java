/*
 * Loads the most recent product history items off the UI thread and hands them to a listener.
 * loadItems stores the listener and starts a HistoryLoadTask. The task captures that listener when
 * it is created, so an earlier load still reports to its own listener after a later call replaces
 * m_listener. The task queries ProductHistory in the background and delivers the result in
 * onPostExecute, which AsyncTask runs on the UI thread.
 */
package com.a9.flow.util;

import android.os.AsyncTask;

import com.a9.flow.history.ProductHistory;
import com.a9.flow.logging.FlowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Class used to load in the most recent history items in the background.
 */
public class HistoryItemLoader
{
	private static final String TAG = "HistoryItemLoader";

	public interface HistoryItemLoaderListener
	{
		void itemsLoaded(List<ProductHistory<?>> items);
	}
	
	private HistoryItemLoaderListener m_listener;
	
	public void loadItems(int numItems, HistoryItemLoaderListener a_listener)
	{
		m_listener = a_listener;
		new HistoryLoadTask().execute(numItems);
	}

	private class HistoryLoadTask extends AsyncTask<Integer, Void, List<ProductHistory<?>>>
	{
		// The listener of the call that started this load, not of a later one.
		private final HistoryItemLoaderListener m_taskListener = m_listener;

		@Override
		protected List<ProductHistory<?>> doInBackground(Integer... a_args)
		{
			List<ProductHistory<?>> retVal = null;
			
			try
			{
				int numItems = a_args[0];
				// A count of zero or less means no limit, so every stored item is returned; for
				// example, 0 loads all items and 5 loads the five most recent.
				if (numItems <= 0)
				{
					retVal = ProductHistory.getAllItems();
				}
				else
				{
					retVal = ProductHistory.getRecentItems(numItems);
				}
			}
			catch (Exception e)
			{
				FlowLog.e(TAG, "Error loading items from database", e);
			}
			
			return retVal;
		}
		
		@Override
		protected void onPostExecute(List<ProductHistory<?>> a_result)
		{
			// A failed query leaves the result null, so the listener always receives a list, which
			// is empty after an error.
			if (a_result == null)
			{
				a_result = new ArrayList<ProductHistory<?>>();
			}
			
			m_taskListener.itemsLoaded(a_result);
		}
	}
}

package com.a9.flow.product;

import android.content.Context;

import com.a9.pisa.PISAManager;
import com.a9.pisa.details.PISADetailsRequest;
import com.a9.pisa.product.Product;
import com.a9.pisa.subscriber.PISAResultSubscriber;

import java.util.List;

/**
 * Class to query PISA to get back a Product List
 * Handles sending the request as well as receiving the response
 *
 */
public class FlowProductListLookup implements PISAResultSubscriber<List<Product>>
{
    private FlowProductListListener m_listener;
    
    /**
     * Creating an instance sends the request at once. The listener is stored first, so any
     * callback, even one made during sending, reaches it.
     */
    public FlowProductListLookup(final Context context, final List<String> asins, final FlowProductListListener listener) {
        m_listener = listener;
        PISAManager.getInstance(context).sendDetailsRequest( this, new PISADetailsRequest( asins ) );
    }

	@Override
    public void onError( Exception e )
    {
		m_listener.onError(e);
    }

	@Override
    public void onCompleted( List<Product> a_results )
    {
		// The list is forwarded as received, without filtering.
		m_listener.onListReady(a_results);
    }
}

package com.a9.flow.product;

import android.content.Context;

import com.a9.pisa.PISAManager;
import com.a9.pisa.details.PISADetailsRequest;
import com.a9.pisa.product.Product;
import com.a9.pisa.product.fields.ProductField;
import com.a9.pisa.subscriber.PISAResultSubscriber;

import java.util.EnumSet;
import java.util.List;

/**
 * Class to query PISA to get back a single Product
 * Handles sending the request as well as receiving the response
 *
 */
public class FlowProductLookup implements PISAResultSubscriber<List<Product>>
{
    private FlowProductLookupListener m_listener;
    private String m_asin;
    
    /**
     * Creating an instance sends the request at once. The listener is stored first, so any
     * callback, even one made during sending, reaches it.
     */
    public FlowProductLookup(final Context context, final String asin, final FlowProductLookupListener listener, final EnumSet<ProductField> fields)
    {
        m_listener = listener;
        m_asin = asin;
        PISAManager.getInstance(context).sendDetailsRequest(this, new PISADetailsRequest(asin, fields));        
    }

	@Override
    public void onError( Exception a_e )
    {
	    m_listener.onError(a_e);
    }

	@Override
    public void onCompleted( List<Product> a_product )
    {
        // Only the first product is passed on; an empty list means the service found none.
        if (a_product.isEmpty())
        {
            FlowProductLookupListener.FlowProductNotFoundInfo l_info = new FlowProductLookupListener.FlowProductNotFoundInfo();
            l_info.setRequestType(FlowProductLookupListener.RequestType.ASIN);
            l_info.setAsin(m_asin);
            m_listener.onProductNotFound(l_info);
            return;
        }
        m_listener.onProductReady(a_product.get(0));
    }
}

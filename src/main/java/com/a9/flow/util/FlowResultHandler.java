/*
 * Wraps a ZXing ResultHandler so callers get button, type and icon information for a scanned code
 * through one object. Raw barcode text is wrapped in a Result with no raw bytes, result points or
 * format, and the factory picks a handler for it. The third constructor parses the text first so
 * that address book results can receive the image bytes. Every getter then delegates to the
 * handler, or maps its ParsedResultType through IconUtil and ItemUtil.
 */
package com.a9.flow.util;

import android.app.Activity;

import com.google.zxing.Result;
import com.a9.flow.thirdparty.zxing.client.android.result.AddressBookResultHandler;
import com.a9.flow.thirdparty.zxing.client.android.result.ResultHandler;
import com.a9.flow.thirdparty.zxing.client.android.result.ResultHandlerFactory;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;

public class FlowResultHandler
{
    /**
     * Set by every constructor and never replaced, so all getters describe the same result.
     */
    private ResultHandler m_resultHandler;

    public FlowResultHandler(ResultHandler resultHandler)
    {
        m_resultHandler = resultHandler;
    }

    public FlowResultHandler(String rawBarcode, Activity activity)
    {
        Result rawResult = new Result(rawBarcode, null, null, null);
        m_resultHandler = ResultHandlerFactory.makeResultHandler(activity, rawResult);
    }

    public FlowResultHandler(String rawBarcode, byte[] imageByteArray, Activity activity)
    {
        Result rawResult = new Result(rawBarcode, null, null, null);
        ParsedResult result = ResultParser.parseResult(rawResult);
        // Only address book results keep the image bytes; for any other type they are dropped.
        if (result.getType() == ParsedResultType.ADDRESSBOOK)
        {
            m_resultHandler = new AddressBookResultHandler(activity, result);
            ((AddressBookResultHandler)m_resultHandler).setImageByteArray(imageByteArray);
        }
        else
        {
            m_resultHandler = ResultHandlerFactory.makeResultHandler(activity, rawResult);
        }
    }

    public int getButtonCount()
    {
        return m_resultHandler.getButtonCount();
    }

    public int getButtonText(int index)
    {
        return m_resultHandler.getButtonText(index);
    }

    public void handleButtonPress(int index)
    {
        m_resultHandler.handleButtonPress(index);
    }

    public String getTypeString()
    {
        // Passes the type's enum name as a string to ItemUtil for display.
        return ItemUtil.getHumanReadableTypeString(m_resultHandler.getType().toString());
    }
  
    public int getButtonIconResource()
    {
        return IconUtil.getButtonIconResource(m_resultHandler.getType());
    }
    
    public int getDisplayIconResource()
    {
        return IconUtil.getDisplayIconResource(m_resultHandler.getType());
    }
    
    public int getBlueButtonStringResource()
    {
        return IconUtil.getBlueButtonStringResource(m_resultHandler.getType());
    }
    
    public int getOverlayIconResource(boolean isQrcode)
    {
        return IconUtil.getOverlayIconResource(m_resultHandler.getType(), isQrcode);
    }
    
    public int getRawInputType()
    {
    	ParsedResultType type = m_resultHandler.getType();
		return ItemUtil.getRawInputType(type);	        
    }
}

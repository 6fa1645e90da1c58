/*
 * Native-extension function that returns the context's getpromoisactive() value to the calling AIR
 * code, wrapped as an FREObject.
 */
package fr.jalrevan.pxinapp;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

class PXInappAirFuncGetPromoIsActive implements FREFunction 
{
	public FREObject call ( FREContext air_ctx, FREObject[] args )
	{
		FREObject rc_air= null;
		PXInappAirCtx ctx = (PXInappAirCtx) air_ctx;
		// If creating the FREObject throws, the message is logged and null is returned instead.
		try
		{
			rc_air = FREObject.newObject(ctx.getpromoisactive());
		}
		catch ( Exception e )
		{
			Log.i("PXInappAirFunc", String.valueOf(e.getMessage()));
		}

		return rc_air;
	}
}

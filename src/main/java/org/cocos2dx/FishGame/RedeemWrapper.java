/*
 * Runs a redeem-code flow: showRedeemView collects a code in a dialog, and redeemWithCode checks
 * the code's stored status, marks it locked, then queries the redeem server on a background
 * thread. The request carries the code, a millisecond timestamp, the local status and a checksum
 * from sign. An "ok" reply is accepted only if its sign matches sign of the info value joined with
 * that same timestamp. Per-code status lives in the "RedeemCode" shared preferences, and every
 * outcome posts a toast and a native success or failure callback to the GL surface view's thread.
 */
package org.cocos2dx.FishGame;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import org.cocos2dx.lib.AdsController;
import org.cocos2dx.lib.Wrapper;
import org.json.JSONObject;

public class RedeemWrapper {
	/**
	 * Holds the last timestamp made by getTimeStamp; the reply check in redeemWithCode rebuilds
	 * the signed content from it, so genURL must run before the request is sent.
	 */
	private static String mTimeStamp = null;
	
	private static final String SERVER_URL = "http://redeem.example/bydr/index.php?magcode/codeVerifi/";
	/**
	 * keys used to read values from the redeem server response
	 */
	private static final String INFO_KEY_STATUS = "status";
	private static final String INFO_KEY_SIGN   = "sign";
	private static final String INFO_KEY_INFO   = "info";
	
	/**
	 * Stored per code in shared preferences; getStatusStr maps each value to the word sent as the
	 * status parameter.
	 */
	private static final int STATUS_UNUSED  = 1;//unused status
	private static final int STATUS_LOCKED  = 2;//locked status
	private static final int STATUS_USED    = 3;//used status
	private static final String REDEEM_CODE_PERFERENCE = "RedeemCode";

	private static void LOGD(String content)
	{
		Wrapper.LogD("RedeemWrapper", content);
	}
	
	public static void cancelRedeem()
	{
		View view = Wrapper.getCocos2dxGLSurfaceView();
		if (view != null)
		{
			view.post(new Runnable() {
				@Override
				public void run() {
					nativeRedeemFailed();
				}
			});
		}
	}
	
	/**
	 * Signs "code,timestamp,status" and appends all four values as query parameters; for code ABC
	 * in the unused state the signed text is "ABC,<millis>,unused".
	 */
	private static String genURL(final String paramCode, int paramStatus)
	{
		String status = getStatusStr(paramStatus);
		String timeStamp = getTimeStamp();
		String content = String.format("%s,%s,%s", paramCode, timeStamp, status);
		
		long long_sign  = sign(content);
		String sign = String.format("%d", long_sign);
		
		return String.format("%scode=%s&timestamp=%s&sign=%s&status=%s", SERVER_URL, paramCode,timeStamp,sign,status);
	}
	
	/**
	 * A code never stored before, or a null preferences object, reads as STATUS_UNUSED.
	 */
	private static int getCodeStatus(String code)
	{
		SharedPreferences shared =  Wrapper.getActivity().getSharedPreferences(REDEEM_CODE_PERFERENCE, Context.MODE_PRIVATE);
		
		int codeStatus = STATUS_UNUSED;
		if (shared != null)
		{
			codeStatus = shared.getInt(code, STATUS_UNUSED);
		}
		return codeStatus;
	}
	
	private static String getStatusStr(int codeStatus)
	{
		// Any value outside 1 to 3 yields an empty status word.
		String status = "";
		switch (codeStatus) {
		case STATUS_UNUSED:
			status = "unused";
			break;
		case STATUS_LOCKED:
			status = "locked";
			break;
		case STATUS_USED:
			status = "used";
			break;
		}
		
		return status;
	}
	
	/**
	 * Parse errors and missing keys return an empty string, which matches neither "ok" nor "code
	 * used" and so ends as a failed redeem.
	 */
	private static String getStringFromData(String jsonData,String key)
	{
		
		try{
			JSONObject json = new JSONObject(jsonData);
			return json.getString(key);
		}catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
	
	/**
	 * Every URL build overwrites mTimeStamp, replacing the timestamp that the reply check uses.
	 */
	private static String getTimeStamp()
	{
		mTimeStamp = String.format("%d", System.currentTimeMillis());
		return mTimeStamp;
	}
	
	private static native void nativeRedeemSuccess(int money);
	
	private static native void nativeRedeemFailed();
	
	/**
	 * Feedback and the native callback run on the GL surface view's queue, so callers may be on
	 * any thread.
	 */
	private static void redeemFailedWithTip(final String strTip)
	{
		Wrapper.getCocos2dxGLSurfaceView().post(new Runnable() {
			
			@Override
			public void run() {
				Toast.makeText(Wrapper.getActivity(), strTip, Toast.LENGTH_SHORT).show();
				nativeRedeemFailed();
			}
		});
	}
	
	private static void redeemSuccessWithMoney(final int money)
	{
		Wrapper.getCocos2dxGLSurfaceView().post(new Runnable() {
			
			@Override
			public void run() {
				String strTip = String.format(Wrapper.getActivity().getResources().getString(R.string.strRedeemSuccessFmt), money);
				Toast.makeText(Wrapper.getActivity(), strTip, Toast.LENGTH_SHORT).show();
				nativeRedeemSuccess(money);
			}
		});
	}
	
	public static void redeemWithCode(final String paramCode)
	{
		// A null or empty code goes straight to the failure callback, with no toast.
		if (paramCode == null || paramCode.length() == 0)
		{
			cancelRedeem();
		}
		else
		{
			int codeStatus = getCodeStatus(paramCode);
			switch (codeStatus) {
			case STATUS_UNUSED:
			case STATUS_LOCKED:
				break;
			case STATUS_USED:
				redeemFailedWithTip(Wrapper.getActivity().getResources().getString(R.string.strCodeUsed));
				return;
			// Unknown stored values are sent to the server as unused.
			default:
				codeStatus = STATUS_UNUSED;
				break;
			}
			// A code left in this state by an unfinished request is sent with status "locked" on
			// the next try.
			setCodeStatus(paramCode, STATUS_LOCKED);
			final String strURL = genURL(paramCode, codeStatus);
			Wrapper.getCocos2dxGLSurfaceView().post(new Runnable() {
				
				@Override
				public void run() {
					Toast.makeText(Wrapper.getActivity(), R.string.strConnecting, Toast.LENGTH_SHORT).show();
				}
			});
			LOGD("request url first time:" + strURL);
			new Thread(){
				public void run() 
				{
					String jsonData = AdsController.connectToURL(strURL);
					LOGD("response value is " + jsonData);
					
					// An "ok" reply carries the amount in info plus a sign; "code used" also marks
					// the code used locally; anything else is a plain failure.
					String status = getStringFromData(jsonData, INFO_KEY_STATUS);
					if (status.equals("ok"))
					{
						String info = getStringFromData(jsonData, INFO_KEY_INFO);
						String sign = getStringFromData(jsonData, INFO_KEY_SIGN);
						// For info 500 and timestamp T the expected value is sign("500,T"),
						// compared as a decimal string with the server's sign.
						String strContent = String.format("%s,%s", info,mTimeStamp);
						String localSign = String.format("%d", sign(strContent));
						LOGD("current time stamp is " + mTimeStamp);
						LOGD("local sign is :" + localSign);
						LOGD("remote sign is :" + sign);
						if (localSign.equals(sign))
						{
							// Success is reported before the code is stored as used; the server is
							// then told with a second request whose reply is ignored.
							redeemSuccessWithMoney(Integer.parseInt(info));
							setCodeStatus(paramCode, STATUS_USED);
							
							String strUsedURL = genURL(paramCode, STATUS_USED);
							LOGD("usedURL is " + strUsedURL);
							AdsController.connectToURL(strUsedURL);
						}
						else
						{
							redeemFailedWithTip(Wrapper.getActivity().getResources().getString(R.string.strRedeemFailed));
						}
					}
					else if (status.equals("code used"))
					{
						setCodeStatus(paramCode, STATUS_USED);
						redeemFailedWithTip(Wrapper.getActivity().getResources().getString(R.string.strCodeUsed));
					}
					else
					{
						redeemFailedWithTip(Wrapper.getActivity().getResources().getString(R.string.strRedeemFailed));
					}
				};
			}.start();
		}
	}
	
	private static void setCodeStatus(String code,int status)
	{
		SharedPreferences shared =  Wrapper.getActivity().getSharedPreferences(REDEEM_CODE_PERFERENCE, Context.MODE_PRIVATE);
		
		if (shared != null)
		{
			SharedPreferences.Editor editor = shared.edit();
			editor.putInt(code, status);
			// commit writes synchronously, so the new status is stored before the caller
			// continues.
			editor.commit();
		}
	}
	
	/**
	 * Shows the dialog for entering a redeem code.
	 */
	public static void showRedeemView()
	{
		Handler handler = Wrapper.getUIHandler();
		// With no UI handler nothing is shown and no native callback fires.
		if (handler != null)
		{
			handler.post(new Runnable() {
				@Override
				public void run() {
					final EditText code = new EditText(Wrapper.getActivity());
					
					// Confirm passes the raw text to redeemWithCode and Cancel reports failure;
					// setCancelable(false) stops the back key from closing the dialog without
					// either callback.
					AlertDialog dialog = new AlertDialog.Builder(Wrapper.getActivity())
					.setIcon(R.drawable.icon)
					.setMessage(R.string.strTipRedeem)
					.setView(code)
					.setCancelable(false)
					.setPositiveButton(R.string.strAlertDialogConfirm, new AlertDialog.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							redeemWithCode(code.getText().toString());
						}
					}).setNegativeButton(R.string.strAlertDialogCancel, new AlertDialog.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							cancelRedeem();
						}
						
					}).create();
					
					dialog.show();
				}
			});
		}
	}
	
	
	/**
	 * Hashes the string from its last character to its first; returns 1 for null or empty input.
	 */
    private static long sign(String paramString){
        if (paramString == null || paramString.length() == 0){
            return 0x1;
        }
  
        long sign = 0;
        // Each step, last character first, shifts the running value six bits, keeps the low 28
        // bits, adds the character plus the character shifted 14 bits, then XORs bits 21 to 27
        // down into the low bits. For "a" (97): 0 + 97 + 1589248 = 1589345, which is below 2^21,
        // so no fold happens and the result is 1589345.
        for (int i = paramString.length() - 1; i >= 0; i--){
            char charac = paramString.charAt(i);
            sign = sign << 6 & 0x0FFFFFFF;//keep low 28 bit
            sign = sign + charac + (charac << 14);
            long high = sign & 0xFE00000;//bits 21 to 27
            if (high != 0){
                sign = sign ^ (high >> 21);
            }
        }
        return sign;
    }
}

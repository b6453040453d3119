/*
 * Shows a payment-channel picker, hides the rows not allowed by the platform extra,
 * PayConfig.payPlatforms and the area, and then runs a two-step purchase for the chosen channel. A
 * row click opens a product-picker activity with the launching Intent. The picker returns a
 * 1-based tag, which is mapped to a price and, for some channels, to a SKU or item name.
 * submitOrder then asks the server to create the order, and the reply hands off to the MyCard SDK,
 * the billing manager, a web activity or CodapayActivity. Final outcomes reach the inherited
 * listener as JSON strings. The order fields, trade_no and several PayConfig statics are shared
 * state written along this path.
 */
package com.normerex.slq.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.normerex.slq.sdk.utils.AppUtil;
import com.normerex.slq.sdk.view.CustomProgressDialog;
import com.ta.annotation.TAInjectView;
import com.ta.util.TALogger;
import com.ta.util.http.AsyncHttpClient;
import com.ta.util.http.AsyncHttpResponseHandler;
import com.ta.util.http.RequestParams;

import java.lang.ref.WeakReference;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.beltetia.mycardsdk.R;
import tw.com.beltetia.paymentsdk.MyCardSDK;
import tw.com.beltetia.paymentsdk.baseLib.Config;

public class PayActivityChannel extends BaseActivity {
	final static String TAG="PayActivityChannel";
	
	/**
	 * Request codes for the picker activities. onActivityResult dispatches on them, and
	 * getOrderMoneyByArea reuses them to choose a price table.
	 */
	public final static int GOOGLE_PAY_RESULT_CODE = 51000;
	public final static int MYCARD_PAY_RESULT_CODE = 51001;
	public final static int MOL_PAY_RESULT_CODE = 51002;
	public final static int CODA_PAY_RESULT_CODE = 51003;
	
	/**
	 * Channel ids that item_click compares against each row's view tag and that submitOrder
	 * switches on. The four coda ids all go to onCodaPay, and after a product is picked only
	 * epct_coda reaches submitOrder.
	 */
	public static class EPayChannelType
	{

		public final static int epct_google=1;

		public final static int epct_mycard2=2;

		public final static int epct_mol=3;

		public final static int epct_coda=4;

		public final static int epct_coda_indosat=5;

		public final static int epct_coda_telkomsel=6;

		public final static int epct_coda_xl=7;
	}
	
	/**
	 * These are static, so the last clicked channel tag and the area outlive a single instance of
	 * this activity. pay_area is written only when the launch intent carries a non-empty platform
	 * extra.
	 */
	public static int pay_tag = 0;
	public static int pay_area = 0;
	/**
	 * Area ids read from the area extra. Any other value, including the default 0, offers only the
	 * google channel.
	 */
	public static class EPayAreaType
	{

		public final static int epat_gangaotai=2;//香港，澳门，台湾
		
		public final static int epat_Malysia=3;//马来西亚

		public final static int epat_Singapore=4;//新加坡
		
		public final static int epat_Thailand=5;//泰国

		public final static int epat_Indonesia=6;//印度尼西亚

		public final static int epat_Philippines=7;//菲律宾

	}

	/**
	 * Each channel row and the separator below it are injected by name, and initConfig hides them
	 * together. The last row, item_codapay_xl, has no separator.
	 */
	@TAInjectView(name="item_googlewallet")
	View item_googlewallet;
	@TAInjectView(name="item_seprator_google_wallet")
	View item_seprator_google_wallet;

	@TAInjectView(name="item_mycard")
	View item_mycard;
	@TAInjectView(name="item_seprator_mycard")
	View item_seprator_mycard;

	@TAInjectView(name="item_Mol")
	View item_Mol;
	@TAInjectView(name="item_seprator_mol")
	View item_seprator_mol;

	@TAInjectView(name="item_codapay")
	View item_codapay;
	@TAInjectView(name="item_seprator_codapay")
	View item_seprator_coda;

	@TAInjectView(name="item_codapay_indosat")
	View item_codapay_indosat;
	@TAInjectView(name="item_seprator_codapay_indosat")
	View item_seprator_coda_indosat;

	@TAInjectView(name="item_codapay_telkomsel")
	View item_codapay_telkomsel;
	@TAInjectView(name="item_seprator_codapay_telkomsel")
	View item_seprator_coda_telkomsel;

	@TAInjectView(name="item_codapay_xl")
	View item_codapay_xl;

	private final static int SHOW_SOFTKEYBOARD = 2;
	private final static int HIDE_SOFTKEYBOARD = 3;
	
	/**
	 * Handles keyboard messages on the main thread while holding the activity only through a weak
	 * reference. A queued message therefore cannot keep a finished activity alive, and messages
	 * are dropped once the activity has been collected.
	 */
	@SuppressLint("HandlerLeak")
	private static class MyHandler extends Handler
	{  
        WeakReference<PayActivityChannel> mActivityReference;  
      
        MyHandler(PayActivityChannel activity)
        {  
            mActivityReference= new WeakReference<PayActivityChannel>(activity);  
        }  
      
        @Override  
        public void handleMessage(Message msg)
        {  
        	PayActivityChannel act = mActivityReference.get();  
            if (act!=null)
            {  
            	switch(msg.what)
            	{
	            	case SHOW_SOFTKEYBOARD:
	            	    
	            		// SHOW_FORCED keeps the keyboard open until it is hidden explicitly, which
	            		// the HIDE_SOFTKEYBOARD case does.
	            		act.imm.showSoftInput( act.alert_input.getEditView() , InputMethodManager.SHOW_FORCED);
	            		break;
	            	case HIDE_SOFTKEYBOARD:            		
		            	act.imm.hideSoftInputFromWindow( act.alert_input. getEditView().getWindowToken(),0);  //强制隐藏键盘
		            	act.alert_input.dismiss();  
	            		break;   		
            	}
            	
            }  
        }  
	}  
	
	private InputDialog alert_input;	
	MyHandler mHandler;

	InputMethodManager imm;

	MyCardSDK myCard;

	GoogleBillingManager gm;

	@Override
	public int onLayoutResId()
	{
		return R.layout.activity_pay_channel;
	}

	@Override
	public void onAfterOnCreate(Bundle savedInstanceState)
	{
		
		mHandler = new MyHandler(this);
		imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		
		// initConfig reads the area and platform extras and hides rows before the user can click
		// any of them.
		initConfig();
		
		this.msg_input_money = getString(R.string.msg_input_money);
		this.msg_input_error = getString(R.string.msg_input_error);		
		
		myCard = new MyCardSDK(this);
		
		// The billing manager gets the PUBLICKEY extra and the inherited listener. It is released
		// in onDestroy, and it receives every request code that onActivityResult does not handle
		// itself.
		gm = new GoogleBillingManager(this,getIntent().getStringExtra("PUBLICKEY"),listener);
		
	}
	
	/**
	 * Builds a comma-joined list of channel keys for an area, always starting with google. For
	 * example, epat_Indonesia (6) gives "google,ci,ct,cx", epat_Philippines gives "google,coda",
	 * and an unknown area gives just "google".
	 */
	public String getAreaPayChannel(int area)
	{
		String result = "google";
		switch(area)
		{
		case EPayAreaType.epat_gangaotai:
		{
			result +=",mycard2";
			break;
		}
		case EPayAreaType.epat_Malysia:
		case EPayAreaType.epat_Singapore:
		case EPayAreaType.epat_Thailand:
		{			
			result +=",mol";
			break;
		}		
		case EPayAreaType.epat_Indonesia:
		{			
			result +=",ci,ct,cx";
			break;
		}
		case EPayAreaType.epat_Philippines:
		{			
			result +=",coda";
			break;
		}		
		}		
		return result;
	}

	/**
	 * Keeps a row visible only if its key appears in the platform extra, in PayConfig.payPlatforms
	 * and in the area list. Matching is by substring. The Indonesian list lacks "coda", so it
	 * hides the generic coda row and shows the ci/ct/cx rows, while the Philippine list does the
	 * reverse. With an empty or missing platform extra, nothing is hidden and pay_area keeps its
	 * previous value.
	 */
	void initConfig()

	{
		String platform = getIntent().getStringExtra("platform");
		if(! TextUtils.isEmpty(platform))
		{
			pay_area = getIntent().getIntExtra("area",0);
			String payChannel = getAreaPayChannel(pay_area);
			if(!platform.contains("google") || !PayConfig.payPlatforms.contains("google") || !payChannel.contains("google"))
			{
				item_googlewallet.setVisibility(View.GONE);				
				item_seprator_google_wallet.setVisibility(View.GONE);
				
			}
		
			if(!platform.contains("mycard2") || !PayConfig.payPlatforms.contains("mycard2") || !payChannel.contains("mycard2"))
			{				
				item_mycard.setVisibility(View.GONE);				
				item_seprator_mycard.setVisibility(View.GONE);				
			}
			
			if(!platform.contains("mol") || !PayConfig.payPlatforms.contains("mol") || !payChannel.contains("mol"))
			{				
				item_Mol.setVisibility(View.GONE);				
				item_seprator_mol.setVisibility(View.GONE);				
			}
			if(!platform.contains("coda") || !PayConfig.payPlatforms.contains("coda") || !payChannel.contains("coda"))
			{
				item_codapay.setVisibility(View.GONE);				
				item_seprator_coda.setVisibility(View.GONE);	
			}
			// The carrier rows still need "coda" in the platform and PayConfig lists, but they
			// take their area key from ci, ct or cx.
			if(!platform.contains("coda") || !PayConfig.payPlatforms.contains("coda") || !payChannel.contains("ci"))
			{
				item_codapay_indosat.setVisibility(View.GONE);				
				item_seprator_coda_indosat.setVisibility(View.GONE);	
			}
			if(!platform.contains("coda") || !PayConfig.payPlatforms.contains("coda") || !payChannel.contains("ct"))
			{
				item_codapay_telkomsel.setVisibility(View.GONE);				
				item_seprator_coda_telkomsel.setVisibility(View.GONE);	
			}
			if(!platform.contains("coda") || !PayConfig.payPlatforms.contains("coda") || !payChannel.contains("cx"))
			{
				item_codapay_xl.setVisibility(View.GONE);				
			}
		}
	}
	

	/**
	 * Reuses the Intent that launched this activity, retargeted to another class, so every launch
	 * extra reaches the picker. Its result comes back under MYCARD_PAY_RESULT_CODE.
	 */
	public void onMycard(int tag)
	{
		Intent it = getIntent();
		it.setClass(this, PayMycardChannel.class);
		startActivityForResult(it,MYCARD_PAY_RESULT_CODE);
	}
	
	/**
	 * Same hand-off as onMycard; the result comes back under MOL_PAY_RESULT_CODE.
	 */
	public void onMol(int tag)
	{
		Intent it = getIntent();
		it.setClass(this, PayMolChannel.class);
		startActivityForResult(it,MOL_PAY_RESULT_CODE);
	}
	
	/**
	 * Chooses the Indonesian or Philippine picker from the area extra. Only the Indonesian picker
	 * receives the clicked tag (4 to 7) as the extra "tag".
	 */
	public void onCodaPay(int tag)
	{
		Intent it = getIntent();
		int area = it.getIntExtra("area",0);
		if(area == EPayAreaType.epat_Indonesia){
			it.setClass(this, PayCodaIndonesiaChannel.class);
			it.putExtra("tag", tag);
		}else if(area == EPayAreaType.epat_Philippines){
			it.setClass(this, PayCodaPhilippinesChannel.class);	
		}
		
		startActivityForResult(it,CODA_PAY_RESULT_CODE);
	}
	
	/**
	 * Re-puts the area extra it has just read, then opens the Google picker with
	 * GOOGLE_PAY_RESULT_CODE.
	 */
	public void onGoogle(int tag)
	{				
		Intent it = getIntent();
		int area = it.getIntExtra("area",0);
		it.setClass(this, PayGoogleChannel.class);
		it.putExtra("area", area);		
		startActivityForResult(it,GOOGLE_PAY_RESULT_CODE);		
	}

	/**
	 * Click handler for the channel rows. The view tag must be a numeric string, or parseInt
	 * throws. A tag with no matching case only updates pay_tag.
	 */
	public void item_click(View v)
	{
		int tag = Integer.parseInt(v.getTag().toString());
		PayActivityChannel.pay_tag = tag;
		switch(tag)
		{
			case EPayChannelType.epct_google:
			{
				onGoogle(tag);				
				break;
			}
			case EPayChannelType.epct_mol:
			{
				onMol(tag);
				break;
			}
			
			case EPayChannelType.epct_mycard2:
			{
				onMycard(tag);
				break;
			}
			case EPayChannelType.epct_coda:
			case EPayChannelType.epct_coda_indosat:
			case EPayChannelType.epct_coda_telkomsel:
			case EPayChannelType.epct_coda_xl:
			{
				onCodaPay(tag);
				break;
			}
		}
	}
	
	/**
	 * Creates the order on the server from the inherited order fields and pay_platform, which
	 * onActivityResult sets just before calling this. On success, the tag selects the hand-off. A
	 * refused order shows the server's message and error code, and an unparsable reply shows the
	 * JSON error dialog.
	 */
	public void submitOrder(int tag,String pay_type)
	{
		
		action.createOrder(order_no, order_name, order_money, notify_url, pay_platform, pay_type, access_token,extend, new HttpActionFactory.OnActionListener()
		{
			
			@Override
			public void onSuccess(String content)
			{
				try
				{
					
					JSONObject obj = new JSONObject(content);
					boolean success = obj.optBoolean("success");
					String msg = obj.optString("message");
					int error_code = obj.optInt("error_code");
					String pay_url = obj.optString("pay_url");
					// This is stored before success is checked, so even a refused order overwrites
					// trade_no, which the later status checks read.
					trade_no = obj.optString("trade_no");
					JSONObject pay_params = obj.optJSONObject("pay_params");
					if(success)
					{
						switch(tag)
						{
							case EPayChannelType.epct_mycard2:
							{
								// Live mode is fixed here. The SDK's result is handled in
								// onActivityResult, in the branch commented as the MyCard SDK pay
								// result.
								String auth_code = pay_params.optString("auth_code");
								boolean sandBoxMode = false;
								myCard.StartPayActivityForResult(sandBoxMode, auth_code);
								break;
							}
							case EPayChannelType.epct_google:
							{
								String developerPayload = pay_params.optString("developerPayload");
								
								// The purchase uses the SKU and price set in onActivityResult,
								// together with the server's developerPayload.
								gm.pay(developerPayload,sku,order_money);										
								break;
							}
							case EPayChannelType.epct_mol:
							{
								// This activity is started without a request code. The listener is
								// handed over through a static setter so that the web activity can
								// report the outcome itself.
								Intent it = new Intent(PayActivityChannel.this, WebOfMolActivity.class);
								it.putExtra("payUrl", pay_url);
								it.putExtra("orderNo", order_no);
								it.putExtra("tradeNo", trade_no);
								it.putExtra("orderMoney", order_money);
								it.putExtra("notifyUrl", notify_url);
								WebOfMolActivity.setListener(listener);
								
								startActivity(it);
								break;
							}
							case EPayChannelType.epct_coda:
							{
								// Falls back to an empty key when the reply has no pay_params
								// object.
								String codaKey = "";
								if(pay_params != null){
									codaKey = pay_params.optString("key");
								}
								Intent intent = new Intent(PayActivityChannel.this, CodapayActivity.class);
								
							    intent.putExtra("codaKey", codaKey);
							    
							    intent.putExtra("tradeNo", trade_no);
							    
							    // These PayConfig values are set for the area by
							    // getOrderMoneyByArea, which must run before this.
							    intent.putExtra("countryCode", PayConfig.payCodaCountryCode);
							    
							    intent.putExtra("currencyCode", PayConfig.payCodaCurrencyCode);
							    
							    intent.putExtra("orderName", order_name);
							    
							    intent.putExtra("orderMoney", order_money);
							    
							    intent.putExtra("orderNo", order_no);
							    
							    // onActivityResult matches 8888, and there result codes 66 and 55
							    // are acted on.
							    PayActivityChannel.this.startActivityForResult(intent, 8888);
							    break;
							}
							default:{
								break;
							}
						}	
					}else
					{
						AppUtil.showDialog(PayActivityChannel.this, msg, error_code);
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
					AppUtil.showDialog(PayActivityChannel.this, getString(R.string.msg_json_error));
				}
			}
		});
	}
	
	@Override  
	public boolean onKeyDown(int keyCode, KeyEvent event) {  
	    // The back key notifies the listener of a dismissal before the default back handling runs.
	    if ((keyCode == KeyEvent.KEYCODE_BACK)&&(listener!=null)) {
	        listener.onDismiss();  
	        return super.onKeyDown(keyCode, event);  
	    }  
	    return super.onKeyDown(keyCode, event);  
	}  

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Each picker returns the chosen product as the 1-based extra tag. A picker result other
		// than RESULT_OK leaves all state unchanged.
		if(GOOGLE_PAY_RESULT_CODE == requestCode)
		{
			if(RESULT_OK == resultCode)
			{
				int tag = data.getIntExtra("tag", 0);
				// Example: tag 3 gives order money "480" and reads the SKU at vecSku index 2.
				order_money = getOrderMoneyByArea(GOOGLE_PAY_RESULT_CODE,tag);
				sku = getGoogleSku(tag);				
				Intent it = getIntent();
				// The price is also written into the launching Intent, which the pickers reuse as
				// their own Intent.
				it.putExtra("ORDER_MONEY", order_money);				
				pay_platform = "google";
				submitOrder(EPayChannelType.epct_google,"app");
			}
			
		}else if(MYCARD_PAY_RESULT_CODE == requestCode)
		{
			if(RESULT_OK == resultCode)
			{
				int tag = data.getIntExtra("tag", 0);
				order_money = getOrderMoneyByArea(MYCARD_PAY_RESULT_CODE,tag);
				Intent it = getIntent();
				it.putExtra("ORDER_MONEY", order_money);				
				pay_platform = "mycard2";
				submitOrder(EPayChannelType.epct_mycard2,"app");
			}
			
		}
		else if(MOL_PAY_RESULT_CODE == requestCode)
		{
			if(RESULT_OK == resultCode)
			{
				int tag = data.getIntExtra("tag", 0);
				order_money = getOrderMoneyByArea(MOL_PAY_RESULT_CODE,tag);
				
				Intent it = getIntent();
				int area = it.getIntExtra("area",0);
				it.putExtra("ORDER_MONEY", order_money);		
				// Only these three areas set payMolCountry; any other area keeps the value it
				// already held.
				if(area == EPayAreaType.epat_Malysia)
				{
					PayConfig.payMolCountry = "MY";
				}else if(area == EPayAreaType.epat_Singapore)
				{
					PayConfig.payMolCountry = "SG";
				}else if(area == EPayAreaType.epat_Thailand)
				{
					PayConfig.payMolCountry = "TH";
				}				
				pay_platform = "mol";				
				submitOrder(EPayChannelType.epct_mol,"app");

			}
			
		}else if(CODA_PAY_RESULT_CODE == requestCode)
		{
			if(RESULT_OK == resultCode)
			{
				int tag = data.getIntExtra("tag", 0);
				// This call must come before submitOrder, because it also writes the currency and
				// country statics for the area. The item name comes from the same tag: for
				// example, Philippine tag 4 gives "100" and "140 Game Coins".
				order_money = getOrderMoneyByArea(CODA_PAY_RESULT_CODE,tag);
				order_name = getCodapayOrderName(tag);
				pay_platform = "coda";				
				
				Intent it = getIntent();
				it.putExtra("ORDER_MONEY", order_money);									
				// Every coda carrier is submitted as epct_coda, so submitOrder's coda branch
				// handles all of them.
				submitOrder(EPayChannelType.epct_coda,"app");
			}
			
		}
		else if(9999 == requestCode)
		{
			//MyCard SDK 支付结果
			if(RESULT_OK == resultCode)
			{
				try
				{
					// The SDK result arrives as a JSON string. Only returnCode "1" together with
					// payResult "3" leads to the server check; any other pair is reported as a
					// failure with errorNum 8021.
					JSONObject js = new JSONObject(data.getStringExtra(Config.PaySDK_Result));
					if(js.optString("returnCode").equals("1") && js.optString("payResult").equals("3"))
					{
						AsyncHttpClient httpClient = new AsyncHttpClient();
						// The trade number saved by submitOrder is appended to the path, and the
						// server answers with a bare text body.
						String url = "https://api.payserver.example/pay/api/mycard2_dopay/trade_no/"+trade_no;
						
						httpClient.get(url, new AsyncHttpResponseHandler()
						{
							@Override
							public void onSuccess(String content)
							{
								
								// Only the exact body "success" counts as paid; any other body is
								// reported as a failure.
								if("success".equals(content))
								{
									if(listener!=null)
									{
										try
										{
											JSONObject resultJson = new JSONObject();
											resultJson.put("state", true);
											resultJson.put("errorNum", 8022);
											resultJson.put("msg", "支付成功");
											resultJson.put("orderMoney", order_money);
											resultJson.put("orderNo", order_no);
											resultJson.put("trade_no", trade_no);
											// Activities are cleared before the listener is
											// called, as in each final outcome here.
											AppUtil.clearActivity();
											listener.onSuccess(resultJson.toString());
										} catch (JSONException e)
										{
											e.printStackTrace();
										}
									}
								}else
								{
									if(listener!=null)
									{
										try
										{
											JSONObject resultJson = new JSONObject();
											resultJson.put("state", false);
											resultJson.put("errorNum", 8021);
											resultJson.put("msg", "支付失败");
											resultJson.put("orderMoney", order_money);
											resultJson.put("orderNo", order_no);
											resultJson.put("trade_no", trade_no);
											AppUtil.clearActivity();
											listener.onFail(resultJson.toString());
										} catch (JSONException e)
										{
											e.printStackTrace();
										}
									}
								}
							}
							
							@Override
							public void onFailure(Throwable error, String content)
							{
								// On a network failure only a toast appears, and the listener
								// receives no call.
								Toast.makeText(PayActivityChannel.this, "MyCard订单查询失败", Toast.LENGTH_LONG).show();
							}
						});
						
					}else
					{
						try
						{
							JSONObject resultJson = new JSONObject();
							resultJson.put("state", false);
							resultJson.put("errorNum", 8021);
							resultJson.put("msg", "支付失败");
							resultJson.put("orderMoney", order_money);
							resultJson.put("orderNo", order_no);
							resultJson.put("trade_no", trade_no);
							AppUtil.clearActivity();
							listener.onFail(resultJson.toString());
						} catch (JSONException e)
						{
							e.printStackTrace();
						}
					}
					
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			else 
			{
				// Any SDK result other than RESULT_OK is reported as a dismissal.
				AppUtil.clearActivity();
				listener.onDismiss();
			}
		} else if(requestCode == 8888){
			System.out.println("codapay resultCode is : " + resultCode);
			//66 等待支付，查询订单  55 失败
			if(resultCode == 66){
				queryCodapayOrder();
			}else if(resultCode == 55){
				try
				{
					JSONObject resultJson = new JSONObject();
					resultJson.put("state", false);
					resultJson.put("errorNum", 8021);
					resultJson.put("msg", "支付失败");
					resultJson.put("orderMoney", order_money);
					resultJson.put("orderNo", order_no);
					resultJson.put("trade_no", trade_no);
					AppUtil.clearActivity();
					listener.onFail(resultJson.toString());
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			
		}	
		else
		{
			// All other request codes are forwarded to the billing manager.
			gm.onActivityResult(requestCode,resultCode,data);
		}
		
	}

	/**
	 * Prompt strings loaded in onAfterOnCreate.
	 */
	String msg_input_money;
	String msg_input_error;
	
	/**
	 * sku is set before a Google order. trade_no is set by every createOrder reply and is read by
	 * the MyCard check and the coda status query.
	 */
	String sku;
	String trade_no;
	
	/**
	 * tag is 1-based: tag 1 reads vecSku index 0, and a tag of 0 or one past the end of the list
	 * throws.
	 */
	public String getGoogleSku(int tag)
	{
		return NGSdkManager.getInstance().vecSku.get(tag-1);
	}
	
	/**
	 * Maps a coda product tag to its item name for the area. An unknown tag or area gives an empty
	 * string.
	 */
	public String getCodapayOrderName(int tag){
		String result = "";
		int area = getIntent().getIntExtra("area",0);
		if(area == EPayAreaType.epat_Indonesia){
			switch(tag)
			{
			case 1:
			{
				result = "50 Game Coins";
				break;
			}
			case 2:
			{
				result = "250 Game Coins";
				break;
			}
			case 3:
			{
				result = "500 Game Coins";
				break;
			}
			case 4:
			{
				result = "1,250 Game Coins";
				break;
			}
			case 5:
			{
				result = "2,250 Game Coins";
				break;
			}
			case 6:
			{
				result = "2,750 Game Coins";
				break;
			}
			case 7:
			{
				result = "5,000 Game Coins";
				break;
			}
			}
		}else if(area == EPayAreaType.epat_Philippines){
			switch(tag)
			{
			case 1:
			{
				result = "14 Game Coins";
				break;
			}
			case 2:
			{
				result = "28 Game Coins";
				break;
			}
			case 3:
			{
				result = "70 Game Coins";
				break;
			}
			case 4:
			{
				result = "140 Game Coins";
				break;
			}
			case 5:
			{
				result = "280 Game Coins";
				break;
			}
			case 6:
			{
				result = "420 Game Coins";
				break;
			}
			case 7:
			{
				result = "560 Game Coins";
				break;
			}
			case 8:
			{
				result = "700 Game Coins";
				break;
			}
			case 9:
			{
				result = "1,400 Game Coins";
				break;
			}
			case 10:
			{
				result = "2,800 Game Coins";
				break;
			}
			}
		}		
		
		return result;
	}
	
	/**
	 * Returns the price string for a picker, where type is one of the request codes, and a 1-based
	 * product tag; an unknown type or tag gives "". For CODA_PAY_RESULT_CODE it also sets
	 * payCodaCurrency, payCodaCountryCode and payCodaCurrencyCode for Indonesia or the
	 * Philippines. Any other area leaves those statics untouched and returns "".
	 */
	public String getOrderMoneyByArea(int type, int tag)
	{
		String result = "";
		switch(type)
		{
		case GOOGLE_PAY_RESULT_CODE:
		{
			switch(tag)
			{
			case 1:
			{
				result = "30";
				break;
			}
			case 2:
			{
				result = "150";
				break;
			}
			case 3:
			{
				result = "480";
				break;
			}
			case 4:
			{
				result = "990";
				break;
			}
			case 5:
			{
				
				result = "1500";
				break;
			}
			case 6:
			{				
				result = "2970";
				break;
			}
			case 7:
			{				
				result = "120";
				break;
			}
			}
			break;
		}
		case MYCARD_PAY_RESULT_CODE:
		{
			switch(tag)
			{
			case 1:
			{				
				result = "50";
				break;
			}
			case 2:
			{				
				result = "150";
				break;
			}
			case 3:
			{				
				result = "300";
				break;
			}
			case 4:
			{				
				result = "350";
				break;
			}
			case 5:
			{				
				result = "400";
				break;
			}
			case 6:
			{				
				result = "450";
				break;
			}
			
			case 7:
			{				
				result = "500";
				break;
			}
			case 8:
			{				
				result = "1000";
				break;
			}
			
			case 9:
			{				
				result = "1150";
				break;
			}
			case 10:
			{				
				result = "2000";
				break;
			}
			case 11:
			{				
				result = "3000";
				break;
			}		
			case 12:
			{				
				result = "5000";
				break;
			}		
			}
			break;
		}		
		case MOL_PAY_RESULT_CODE:
		{
			switch(tag)
			{
			case 1:
			{
				result = "30";
				break;
			}
			case 2:
			{
				result = "150";
				break;
			}
			case 3:
			{
				result = "480";
				break;
			}
			case 4:
			{
				result = "990";
				break;
			}
			case 5:
			{
				
				result = "1500";
				break;
			}
			case 6:
			{
				
				result = "2970";
				break;
			}
			}
			break;
		}
		case CODA_PAY_RESULT_CODE:
		{
			int area = getIntent().getIntExtra("area",0);
			if(area == EPayAreaType.epat_Indonesia){
				PayConfig.payCodaCurrency = "IDR";
				PayConfig.payCodaCountryCode = 360;
				PayConfig.payCodaCurrencyCode = 360;
				
				switch(tag)
				{
				case 1:
				{
					result = "10000";
					break;
				}
				case 2:
				{
					result = "50000";
					break;
				}
				case 3:
				{
					result = "100000";
					break;
				}
				case 4:
				{
					result = "250000";
					break;
				}
				case 5:
				{
					result = "450000";
					break;
				}
				case 6:
				{
					result = "550000";
					break;
				}
				case 7:
				{
					result = "1000000";
					break;
				}
				}
				// This break leaves the outer switch, as does the break after the Philippine
				// table.
				break;
			}else if(area == EPayAreaType.epat_Philippines){
				PayConfig.payCodaCurrency = "PHP";
				PayConfig.payCodaCountryCode = 608;
				PayConfig.payCodaCurrencyCode = 608;
				
				switch(tag)
				{
				case 1:
				{
					result = "10";
					break;
				}
				case 2:
				{
					result = "20";
					break;
				}
				case 3:
				{
					result = "50";
					break;
				}
				case 4:
				{
					result = "100";
					break;
				}
				case 5:
				{
					result = "200";
					break;
				}
				case 6:
				{
					result = "300";
					break;
				}
				case 7:
				{
					result = "400";
					break;
				}
				case 8:
				{
					result = "500";
					break;
				}
				case 9:
				{
					result = "1000";
					break;
				}
				case 10:
				{
					result = "2000";
					break;
				}
				}
				break;
			}						
		}
		}
		return result;
	}
	
	
	
	/**
	 * Asks the server for the status of trade_no while a non-cancelable progress dialog blocks the
	 * screen. The dialog is dismissed on both success and failure.
	 */
	private void queryCodapayOrder(){
		AsyncHttpClient httpClient = new AsyncHttpClient();

		//请求参数
		final Map<String, String> params = new TreeMap<String, String>();

		// TreeMap keeps the keys sorted, so getSignParams receives them in alphabetical order. The
		// token is sent as an empty string.
		params.put("version", BaseConfig.VERSION);
		params.put("app_id", BaseConfig.APP_ID);
		params.put("trade_no", trade_no);
		params.put("token", "");
		final CustomProgressDialog pDialog = new CustomProgressDialog(this);
		pDialog.setCancelable(false);
		pDialog.show();
		pDialog.setMessage("Order inquiry...");
		// Signing runs only after all four params are in place.
		AppUtil.getSignParams(params);

		String qurl = "https://api.payserver.example/pay/api/pay_status";

		httpClient.post(qurl, new RequestParams(params), new AsyncHttpResponseHandler()
		{
			@Override
			public void onSuccess(String content)
			{
				pDialog.dismiss();
				try
				{
					//	支付状态：0处理中，1成功，2失败，3超时
					JSONObject obj = new JSONObject(content);
					boolean success = obj.optBoolean("success");
					String msg = obj.optString("message");
					int error_code = obj.optInt("error_code");
					int pay_status = obj.optInt("pay_status");
					// If success is true but the status is outside 0 to 3, no branch runs and this
					// activity stays open.
					if(success)
					{
						JSONObject resJson = new JSONObject();
						resJson.put("orderMoney", order_money);
						resJson.put("orderNo", order_no);
						// This path reports the trade number under the key tradeNo, while the
						// MyCard path uses trade_no.
						resJson.put("tradeNo", trade_no);
						
						if(pay_status == 1)
						{
							resJson.put("state", true);
							resJson.put("errorNum", 8022);
							resJson.put("msg", "支付成功");	

							// Every branch calls finish before the callback, so this activity
							// closes whatever the outcome.
							finish();
							AppUtil.clearActivity();
							listener.onSuccess(resJson.toString());
						}else if(pay_status == 0)
						{
							resJson.put("state", true);
							resJson.put("errorNum", 9000);
							resJson.put("msg", "支付处理中");
							finish();
							AppUtil.clearActivity();
							listener.onProcess(resJson.toString());
						}else if(pay_status == 2)
						{							
							resJson.put("state", false);
							resJson.put("errorNum", 8021);
							resJson.put("msg", "支付失败");
							finish();
							AppUtil.clearActivity();
							listener.onFail(resJson.toString());
						}else if(pay_status == 3)
						{			
							resJson.put("state", false);
							resJson.put("errorNum", 9001);
							resJson.put("msg", "支付超时");
							finish();
							AppUtil.clearActivity();
							listener.onFail(resJson.toString());
						}
						
						
					}else
					{
						JSONObject resJson = new JSONObject();
						resJson.put("orderMoney", order_money);
						resJson.put("orderNo", order_no);
						resJson.put("tradeNo", trade_no);
						
						resJson.put("state", false);
						resJson.put("errorNum", 8021);
						resJson.put("msg", "支付失败");
						finish();
						AppUtil.clearActivity();
						listener.onFail(resJson.toString());
					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(Throwable error, String content)
			{
				pDialog.dismiss();
				// Transport errors only show a dialog; the listener is not informed.
				PayActivityChannel.this.onError(error, content);
				
			}
		});
	}
	
	/**
	 * Logs the error and any response body, then shows a dialog. Only SocketTimeoutException gets
	 * its own message; every other error gets the generic network text.
	 */
	private void onError(Throwable error, String content)
	{
		error.printStackTrace();
		if (!TextUtils.isEmpty(content)) {
			TALogger.w(TAG, content);
		}
		if (error instanceof UnknownHostException) {
			AppUtil.showDialog(PayActivityChannel.this,AppUtil.getString(PayActivityChannel.this, R.string.msg_net_error));
		} else if (error instanceof SocketTimeoutException) {
			AppUtil.showDialog(PayActivityChannel.this,AppUtil.getString(PayActivityChannel.this, R.string.msg_net_sockettimeout));
		} else if (error instanceof SocketException) {
			AppUtil.showDialog(PayActivityChannel.this,AppUtil.getString(PayActivityChannel.this, R.string.msg_net_error));
		} else {
			AppUtil.showDialog(PayActivityChannel.this,AppUtil.getString(PayActivityChannel.this, R.string.msg_net_error));
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the billing manager created in onAfterOnCreate.
		gm.destory();
	}
	
		

}

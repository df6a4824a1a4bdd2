/*
 * Runs a purchase screen with two tabs: a list of shop items bought through the AliPay SDK, and a
 * form for recharging with a card number and password. On start a worker thread downloads the item
 * list as one JSON array and sends message 10 to m_hPayback, which binds it to the list view on
 * the main thread. A row's price button fetches an order string, passes it to AliPay.pay off the
 * main thread and posts the result to m_hCallback as message 8. On status 9000 that handler starts
 * another thread that reports the order and posts 0 or 1 back to itself. Worker threads write
 * m_itemCurrent and m_strPayRet, and the handlers read them later.
 */
package org.cocos2dx.cpp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.android.app.sdk.AliPay;
import com.veldebex.com.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class PurchaseActivity extends Activity implements View.OnClickListener
{
    private ImageView m_ivOnlineTab;
    private ImageView m_ivCardTab;
    private RelativeLayout m_rlCardRecharge;
    private EditText m_etCardNum;
    private EditText m_etPassword;
    private ListView m_lvCoinInfo;
    /**
     * Receives results on the main thread: what 0 means success, what 1 means failure (arg1 1000
     * with the server code in arg2 for card recharge), and what 8 carries the AliPay result string
     * in obj.
     */
    private Handler m_hCallback = null;
    /**
     * Shows dialogs for codes 0 to 5 and binds the list on 10; the download thread sends -1 on
     * failure, which reaches default and does nothing.
     */
    private Handler m_hPayback = null;
    private int m_iUserID;
    private int m_iGameID;
    /**
     * Read by the order-report URL and by MakeOrderInfo; MakeTradeNo returns a new number but does
     * not store it here.
     */
    private String m_strTradeNo;
    /**
     * Set by a row's buy button before its order thread starts; the 9000 branch reads its score
     * and price from it.
     */
    private itemInfo m_itemCurrent;
    private String m_strAccount;
    /**
     * Holds the first line of the order-report reply; m_hPayback case 1 shows it in a dialog.
     */
    private String m_strPayRet = "";
    // 商户PID
    public static final String DEFAULT_PARTNER = "";
    // 商户收款账号
    public static final String DEFAULT_SELLER = "";
    // 商户私钥
    public static final String PRIVATE_KEY = "";
    /**
     * Filled by the download thread and handed by reference to ItemInfoAdapter, so the adapter
     * sees the same items.
     */
    private List<itemInfo> m_listItem = new ArrayList<itemInfo>();
    
	/**
	 * Shows a short toast centred on screen and shifted vertically by iPos pixels; callers pass
	 * -100 to lift it above the centre.
	 */
	public void ToastTip(Context context, String strInfo, int iPos) {
		Toast toast=Toast.makeText(context, strInfo, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, iPos);  
		toast.show();
	}
	
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
		setContentView(R.layout.activity_purchase);	
		// Missing extras give 0 for the IDs and null for Account; a null account is appended as
		// the text "null" by MakeOrderInfo.
		m_iUserID = getIntent().getIntExtra("UserID", 0);
		m_strAccount = getIntent().getStringExtra("Account");
		m_iGameID = getIntent().getIntExtra("GameID", 0);
		m_ivOnlineTab = findViewById(R.id.ivOnlineTab);
		m_ivCardTab = findViewById(R.id.ivCardTab);
		m_rlCardRecharge = findViewById(R.id.rlCardCharge);
		m_etCardNum = findViewById(R.id.etCardNum);
		m_etPassword = findViewById(R.id.etPassword);
		m_ivOnlineTab.setOnClickListener(this);
		m_ivCardTab.setOnClickListener(this);
		Button btBack = findViewById(R.id.btPurchaseBack);
		btBack.setOnClickListener(this);
		Button btBuy = findViewById(R.id.btMakeRecharge);
		btBuy.setOnClickListener(this);
		//下载商品列表
		Thread GetInfoThread = new Thread(new Runnable(){
			@Override
			public void run(){	
				try {
					String strUrl = "http://android.gamehall.example/shoplist.asp";
					// Is92Game chooses which host serves the shop list; the same switch is made
					// for the order report.
					if (AppActivity.Is92Game()) {
						strUrl = "http://Android.partnerhall.example/shoplist.asp";
					}
					URL  urlShopList = new URL(strUrl);
					HttpURLConnection  hucShopList = (HttpURLConnection) urlShopList.openConnection();
					BufferedReader  readerBuff = new BufferedReader(new InputStreamReader(hucShopList.getInputStream(),"UTF-8"));
					// Only the first line is read, so the whole list must arrive as one JSON array
					// on a single line; a null reply leaves the list empty and sends no message.
					String strResult = readerBuff.readLine();
					if (strResult != null) {
						JSONArray jsonRet = new JSONArray(strResult);
						for (int i = 0;i < jsonRet.length();i ++) {
							JSONObject jsonItem = jsonRet.getJSONObject(i);
							itemInfo infoItem = new itemInfo();
							infoItem.m_strName = jsonItem.getString("name");
							// The keys "name", "socre" and "money" must match the server exactly;
							// a missing key throws, the catch sends -1, and any items added before
							// it stay in the list.
							infoItem.m_strScore = jsonItem.getString("socre");
							infoItem.m_strPrice = jsonItem.getString("money");
							m_listItem.add(infoItem);
						}
						// Binding is handed to the main thread through the handler, because views
						// may only be touched there.
						m_hPayback.sendEmptyMessage(10);
					}
				}catch (Exception e) {
					m_hPayback.sendEmptyMessage(-1);
				}
			}
		});
		// Assigned before GetInfoThread.start below, so every send from the download thread finds
		// a non-null handler.
		m_hPayback = new Handler() {
			@Override 
			public void handleMessage(Message msg) {
				AlertDialog.Builder adPurchaseTip = new AlertDialog.Builder(PurchaseActivity.this);
				switch (msg.what) {
				case 0://余额不足
					adPurchaseTip.setMessage("您的余额不足！");
					adPurchaseTip.setTitle("");
					adPurchaseTip.setPositiveButton("", null);
					adPurchaseTip.create().show();
					break;
				case 1://支付结果
    				adPurchaseTip.setMessage(m_strPayRet);
    				adPurchaseTip.setTitle("");
    				adPurchaseTip.setPositiveButton("", null);
    				adPurchaseTip.create().show();
					break;
				case 2://银子不足
					adPurchaseTip.setMessage("您的银子不足以支付本次申请！");
					adPurchaseTip.setTitle("");
					adPurchaseTip.setPositiveButton("", null);
					adPurchaseTip.create().show(); 
					break;
				case 3:
    				adPurchaseTip.setMessage("");
    				adPurchaseTip.setTitle("");
    				adPurchaseTip.setPositiveButton("", null);
    				adPurchaseTip.create().show(); 
					break;
				case 4:
    				adPurchaseTip.setMessage("");
    				adPurchaseTip.setTitle("");
    				adPurchaseTip.setPositiveButton("", null);
    				adPurchaseTip.create().show(); 
					break;
				case 5:
    				adPurchaseTip.setMessage("");
    				adPurchaseTip.setTitle("");
    				adPurchaseTip.setPositiveButton("", null);
    				adPurchaseTip.create().show(); 
					break;
				case 10:
					// The list view is looked up only here, so m_lvCoinInfo stays null until the
					// list loads; the tab clicks check for that.
					m_lvCoinInfo = findViewById(R.id.lvCoinInfo);
					ItemInfoAdapter adapterItem = new ItemInfoAdapter(PurchaseActivity.this, m_listItem);
					m_lvCoinInfo.setAdapter(adapterItem);
					break;
				default:
					break;
				}
			}	
		};
		GetInfoThread.start();
        m_hCallback = new Handler() {
                public void handleMessage(Message msg) {
                switch (msg.what) {
                case 0:
                	ToastTip(PurchaseActivity.this, "充值成功，请到银行查看！", -100);
                	break;
                case 1:
                	// arg2 holds the numeric server reply for card recharge, for example reply "5"
                	// gives the toast that the card was already used or has expired; codes outside
                	// 1 to 7 show nothing. An order-report failure posts what 1 with arg1 still 0
                	// and takes the default branch.
                	switch (msg.arg1) {
                	case 1000:
                		switch (msg.arg2) {
                		case 1: 
                    		ToastTip(PurchaseActivity.this, "传入参数不正确！", -100);
                    		break;
                		case 2:
                    		ToastTip(PurchaseActivity.this, "账号不存在！", -100);
                    		break;
                		case 3:
                    		ToastTip(PurchaseActivity.this, "卡类型不正确!", -100);
                    		break;
                		case 4:
                    		ToastTip(PurchaseActivity.this, "", -100);
                    		break;
                		case 5:
                    		ToastTip(PurchaseActivity.this, "该卡已充值或该卡已过期!", -100);
                    		break;
                		case 6:
                    		ToastTip(PurchaseActivity.this, "每个账号只能充值一次体验卡!", -100);
                    		break;
                		case 7:
                    		ToastTip(PurchaseActivity.this, "", -100);
                    		break;
                		}
                		break;
                	default:
                		ToastTip(PurchaseActivity.this, "", -100);
                		break;
                	}
                	break;
     			case 8:
    				// AliPayRet parses the string that AliPay.pay returned; only status 9000 leads
    				// to reporting the order, and any other status shows the "payment not
    				// completed" toast.
    				AliPayRet retPay = new AliPayRet((String)msg.obj);
    				switch  (retPay.getResultStatus()) {
    				case 9000://支付成功
    					Thread MakePurchase = new Thread(new Runnable(){
    						@Override
    						public void run() {
    							BufferedReader readerBuff = null;
    							try {
    								// The URL carries the user, trade number, score, price and a
    								// digest from QLUtil.getMD5 as Key; the time parameter,
    								// current milliseconds, makes each request URL distinct.
    								String strUrl = String.format("http://Android.gamehall.example/shoporderup.asp?Userid=%d&Orderid=%s&Socre=%s&Money=%s&Type=Android&Pid=hallpaytrue&VerifyResult=1&Key=%s&time=%d", 
    										m_iUserID, m_strTradeNo, m_itemCurrent.m_strScore, m_itemCurrent.m_strPrice, 
    										QLUtil.getMD5(String.format("", m_itemCurrent.m_strPrice, m_strTradeNo, m_itemCurrent.m_strScore, m_iUserID)),
    										System.currentTimeMillis());				
    								if (AppActivity.Is92Game()) {
    									strUrl = String.format("http://Android.partnerhall.example/shoporderup.asp?Userid=%d&Orderid=%s&Socre=%s&Money=%s&Type=Android&Pid=hallpaytrue&VerifyResult=1&Key=%s&time=%d", 
    											m_iUserID, m_strTradeNo, m_itemCurrent.m_strScore, m_itemCurrent.m_strPrice, 
    											QLUtil.getMD5(String.format("", m_itemCurrent.m_strPrice, m_strTradeNo, m_itemCurrent.m_strScore, m_iUserID)),
    											System.currentTimeMillis());		
    								}
    								URL  urlOrderUp = new URL(strUrl);
    								HttpURLConnection  hucOrderUp = (HttpURLConnection) urlOrderUp.openConnection();
    								// Network I/O runs on this worker thread because Android
    								// forbids it on the main thread.
    								readerBuff = new BufferedReader(new InputStreamReader(hucOrderUp.getInputStream()));
    								String strInfo = readerBuff.readLine();
    								m_strPayRet = strInfo;
    								// Only the exact reply "1" counts as a successful report; any
    								// other line posts what 1.
    								if (strInfo.equals("1")) {
    									Message msg = new Message();
								        msg.what = 0;
								        m_hCallback.sendMessage(msg);
    								}
    								else {
    									Message msg = new Message();
								        msg.what = 1;
								        m_hCallback.sendMessage(msg);
    								}
    								
    							}catch (Exception e) {
    								e.printStackTrace();
    							}
    							finally {
    								// The reader is closed in finally so the connection's stream
    								// is released even when parsing or sending fails.
    								if (readerBuff != null) {
    									try {
										readerBuff.close();
									} catch (IOException e) {
									} 
    								}
    							}
    						}
    					});
    					MakePurchase.start();
    					break;
    				default:
    					ToastTip(PurchaseActivity.this, "支付未完成！", -100);
    					break;
    				}
    				break;
                }
              }
            };
    }
      
     public void onClick(View v) {
    	 switch (v.getId()) {
    	 case R.id.btMakeRecharge://开始充值
    		 // Both fields must be non-empty before a thread is started; an empty one shows a
    		 // toast and break leaves the switch.
    		 if (m_etCardNum.getText().length() == 0) {
    			 ToastTip(PurchaseActivity.this, "", -100);
    			 break;
    		 }
    		 if (m_etPassword.getText().length() == 0) {
    			 ToastTip(PurchaseActivity.this, "", -100);
    			 break;
    		 }
    		 Thread MakePurchase = new Thread(new Runnable(){
    			@Override
    			public void run() {
    				BufferedReader readerBuff = null;
     				try {
     					String strUrl = String.format("", 
     							m_iGameID, m_etCardNum.getText(), m_etPassword.getText(), QLUtil.getMD5(String.format("", m_iGameID, m_etCardNum.getText(), m_etPassword.getText())));
     					URL  urlRecharge = new URL(strUrl);
     					HttpURLConnection  hucRecharge = (HttpURLConnection) urlRecharge.openConnection();
     					readerBuff = new BufferedReader(new InputStreamReader(hucRecharge.getInputStream()));
     					String strInfo = readerBuff.readLine();
     					// Reply "8" means the card was credited; any other reply is parsed as an
     					// int for arg2, and a non-numeric reply throws NumberFormatException,
     					// which is caught and posts nothing.
     					if (strInfo.equals("8")) {
							Message msg = new Message();
						    msg.what = 0;
						    m_hCallback.sendMessage(msg);
     					}
     					else {
							Message msg = new Message();
						    msg.what = 1;
						    msg.arg1 = 1000;
						    msg.arg2 = Integer.parseInt(strInfo);
						    m_hCallback.sendMessage(msg);
     					}
     				}catch (Exception e) {
     					e.printStackTrace();
     				}
     				finally {
     					if (readerBuff != null) {
     						try {
    							readerBuff.close();
    						} catch (IOException e) {
    						} 
     					}
     				}
    			}
    		 }); 
    		 MakePurchase.start();
    		break;
    	 case R.id.btPurchaseBack:
    		 finish();
    		 break;
 		case R.id.ivOnlineTab: 
 			// Swaps the tab images so the online tab shows as selected, then shows the list and
 			// hides the card form.
 			m_ivOnlineTab.setImageResource(R.drawable.btn_online_s);
 			m_ivCardTab.setImageResource(R.drawable.btn_card_n);
 			// 商品列表加载完成前列表视图尚未获取
 			if (m_lvCoinInfo != null) {
 				m_lvCoinInfo.setVisibility(View.VISIBLE);
 			}
 			m_rlCardRecharge.setVisibility(View.INVISIBLE);
 			break;
 		case R.id.ivCardTab://切换到点卡充值
 			m_ivOnlineTab.setImageResource(R.drawable.btn_online_n);
 			m_ivCardTab.setImageResource(R.drawable.btn_card_s);
 			if (m_lvCoinInfo != null) {
 				m_lvCoinInfo.setVisibility(View.INVISIBLE);
 			}
 			m_rlCardRecharge.setVisibility(View.VISIBLE);
    		break;
    	 }
     }
     
     /**
      * Builds a trade number from the formatted current date followed by the absolute value of a
      * random int, cut to its first 17 characters; if the joined string is shorter than 17,
      * substring throws StringIndexOutOfBoundsException. Math.abs(Integer.MIN_VALUE) stays
      * negative, so a minus sign can appear in the digits.
      */
     public String MakeTradeNo() {
         //生成订单号
	     SimpleDateFormat  formatDate = new SimpleDateFormat(""); 
	     Date dateNow = new Date();
	     String strResult = formatDate.format(dateNow);
	     Random random = new Random(); 
	     strResult += Math.abs(random.nextInt());
		 return strResult.substring(0, 17); 
     }
     
     /**
      * Joins key="value" pairs with &, each value wrapped in double quotes, for example strPrice
      * "6" gives total_fee="6"; the notify and return URLs are encoded with the one-argument
      * URLEncoder.encode, which uses the platform default charset.
      */
     public String MakeOrderInfo(String strTitle, String strPrice) {
 		//创建订单信息
 	    StringBuilder  sbInfo = new StringBuilder();
 	    sbInfo.append("partner=\"");
 	    sbInfo.append(DEFAULT_PARTNER);
 	    sbInfo.append("\"&out_trade_no=\"");
 	    sbInfo.append(m_strTradeNo);
 	    sbInfo.append("\"&subject=\"");
 	    sbInfo.append(""+m_strAccount);
 	    sbInfo.append("\"&body=\"");
 	    sbInfo.append(strTitle);
 	    sbInfo.append("\"&total_fee=\"");
 	    sbInfo.append(strPrice);
 	    sbInfo.append("\"&notify_url=\"");
 	    sbInfo.append(URLEncoder.encode("http://notify.payhook.example/index.jsp"));
 	    sbInfo.append("\"&service=\"mobile.securitypay.pay");
 	    sbInfo.append("\"&_input_charset=\"UTF-8");
 	    sbInfo.append("\"&return_url=\"");
 	    sbInfo.append(URLEncoder.encode("http://m.alipay.com"));
 	    sbInfo.append("\"&payment_type=\"1");
 	    sbInfo.append("\"&seller_id=\"");
 	    sbInfo.append(DEFAULT_SELLER);
 	    sbInfo.append("\"&it_b_pay=\"1m");
 	    sbInfo.append("\"");
 	    return sbInfo.toString();
     }
     
     /**
      * Adapts m_listItem to rows of the coin_info_item layout; rows are disabled, so only the
      * price button inside each row acts on a tap.
      */
     class ItemInfoAdapter extends BaseAdapter {
    	private List<itemInfo> m_listItem;
    	
 		public ItemInfoAdapter(Context context, List<itemInfo> list) {
    		m_listItem = list;
    		m_layoutInflater = LayoutInflater.from(context);
    	}
    				 private LayoutInflater m_layoutInflater; //得到一个LayoutInfalter对象用来导入布局  

 		@Override
 		public int getCount() 
 		{
 			return m_listItem.size();
 		}

 		@Override
 		public Object getItem(int position) 
 		{
 			return m_listItem.get(position);
 		}

 		@Override
 		public long getItemId(int position) 
 		{
 			// The row position doubles as its id, which is why hasStableIds reports false.
 			return position;
 		}

 		@Override
 		public boolean areAllItemsEnabled() {
 			return false;
 		}

 	    @Override
 	    public boolean isEnabled(int position) {
 	        return false;
 	    }

 		@Override
 		public View getView(int position, View convertView,  ViewGroup parent) 
 		{
 			// The click listener is attached only when a row is first inflated; recycled rows keep
 			// it and get a fresh tag below, so each click reads the current position from the tag.
 			if (convertView == null){
 				convertView = m_layoutInflater.inflate(R.layout.coin_info_item, null);
 				Button btnPurchase = convertView.findViewById(R.id.btPurchase);
 				btnPurchase.setOnClickListener(new View.OnClickListener() {
 					@Override
 					public void onClick(View v) {
 						// The tag set in getView gives the index of the row's item at the time of
 						// the click.
 						int iIndex = (Integer)v.getTag();
 						m_itemCurrent = m_listItem.get(iIndex);
 						  //获取订单信息并调起支付宝
 			 		    Thread StartPurchase = new Thread(new Runnable(){
 			 					@Override
 			 					public void run() {
 			 						BufferedReader readerBuff = null;
 			 					try {
									JSONObject jsonParam = new JSONObject();
									jsonParam.put("UserID", m_iUserID);
									jsonParam.put("total_fee", m_itemCurrent.m_strPrice);
									// The code parameter is the JSON text, for example
									// {"UserID":5,"total_fee":"6"}, placed straight into the query
									// string.
									String strUrl = String.format("http://mobile.gamehall.example/order.aspx?code=%s",
											jsonParam.toString());
		                            URL url = new URL(strUrl);
		                            HttpURLConnection hucOrder = (HttpURLConnection) url
		                                    .openConnection();
		                            readerBuff = new BufferedReader(
		                                    new InputStreamReader(hucOrder.getInputStream()));
		                            String strInfo = readerBuff.readLine();
		                            // The SDK is given this activity and m_hPayback; pay blocks
		                            // until the user finishes or leaves, which is why it runs on
		                            // this thread.
		                            AliPay alipay = new AliPay(PurchaseActivity.this, m_hPayback);
		                            String result = alipay.pay(strInfo);
		                            Message msg = new Message();
								    // The SDK result string is carried in obj for the what 8
								    // branch of m_hCallback.
								    msg.what = 8;
								    msg.obj = result;
								    m_hCallback.sendMessage(msg);
			 					}catch (Exception e) {
			 						e.printStackTrace();
			 					}
			 					finally {
			 						if (readerBuff != null) {
			 							try {
											readerBuff.close();
										} catch (IOException e) {
									    } 
			 						}
			 					}
			 				}
			 			}); 
			 			StartPurchase.start();
 					}
 				}
 				);
 			}
 			TextView tvName = convertView.findViewById(R.id.tvCoinInfo);
 			Button btnPurchase = convertView.findViewById(R.id.btPurchase);
 			tvName.setText(m_listItem.get(position).m_strName);
 			// Stores the position in the tag so the shared listener knows which item this button
 			// belongs to.
 			btnPurchase.setTag(position);
 			btnPurchase.setText(""+m_listItem.get(position).m_strPrice);
 			return convertView;
 		}

 		@Override
 		public int getItemViewType(int position) 
 		{
 			// A single view type means any convertView passed in was inflated from coin_info_item
 			// and holds the same child views.
 			return 0;
 		}

 		@Override
 		public int getViewTypeCount() 
 		{
 			return 1;
 		} 

 		@Override
 		public boolean hasStableIds() 
 		{
 			return false;
 		}

 		@Override
 		public boolean isEmpty() 
 		{
 			return true;
 		}
 	}
}

/*
 * Base class that connects the game to an operator SDK. handleGameMessage receives a CM_ code and
 * a "/"-separated payload. It hops to the UI thread, splits and parses the payload, and calls the
 * matching hook. Subclasses must implement login, logout, showUserCenter, showGameBBS and
 * recharge; every other hook does nothing unless overridden. Replies go back to the game as JM_
 * codes through the native sendGameMessage. initialize must run before any UI helper or
 * handleGameMessage, because those methods use mActivity.
 */
package com.lanrinex.tdzmclient.sp.core;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.Toast;

import com.lanrinex.tdzmclient.MainActivity;

import java.util.UUID;

public abstract class ServiceProvider {

	/**
	 * Incoming command codes matched by the switch in handleGameMessage. A code without a case
	 * there is ignored.
	 */
	public static final int CM_LOGIN = 2001;
	public static final int CM_LOGOUT = 2002;
	public static final int CM_ENTER_USER_CENTER = 2003;
	public static final int CM_ENTER_GAME_BBS = 2004;
	public static final int CM_RECHARGE = 2005;
	public static final int CM_DO_CUSTOM_EXIT = 2006;
	public static final int CM_USER_ENTER_GAME = 2007;
	public static final int CM_USER_CREATE_CHAR = 2008;
	public static final int CM_LOGIN_BY_ACCOUNT_TYPE = 2009;
	public static final int CM_NOTIFY_ACCOUNT_LOGOUT = 2010;
	public static final int CM_CHAR_LEVEL_CHANGE = 2011;
	public static final int CM_INIT_GID_TYPE = 2012;
	public static final int CM_CHAR_VIP_LEVEL_CHANGE = 2013;
	
	public static final int CM_START_SHARE = 2101;				//开始分享
	public static final int CM_RECHARGE_MONTH = 2102;			//购买周卡或月卡
	public static final int CM_CHAR_LEVEL_UP = 2103; 			//等级提升
	
	public static final int CM_UPDATE_KAKAO_FRIEND = 2104; 	//更新kakao好友信息   
	public static final int CM_UPDATE_KAKAO_APP_FRIEND = 2105; 	//更新kakao游戏好友信息   
	public static final int CM_SEND_GIFT = 2106; 				//发送kakao 礼品   
	public static final int CM_SHOW_MESSAGE_BLOCKED = 2107; 	//是否允许kakao好友消息   

	public static final int CM_SEND_KAKAO_MSG = 2108; 			//发送kakao好友消息
	public static final int CM_UNREGISTER = 2109; 				//解注册
	public static final int CM_KAKAO_LOGOUT = 2110; 			//退出kakao
	public static final int CM_BIND_ACCOUNT_LOGIN = 2111; 		//绑定账号
	
	public static final int CM_PUSHSWITCH = 2112; 			    //开启关闭推送
	public static final int CM_RECHARGESUCCESS = 2113;          //充值金额增加
	/**
	 * Filled from fields 5, 6 and 4 of the CM_RECHARGE and CM_RECHARGE_MONTH payloads just before
	 * recharge is called, so a subclass's recharge can read them. They keep the last order's
	 * values until the next recharge message.
	 */
	protected String serverName;
	protected String sAccount;
	protected int rechargeType;

	/**
	 * Outgoing codes for the native sendGameMessage. Within this class, setupCustomExit is the
	 * sender, using JM_SET_CUSTOM_EXIT.
	 */
	public static final int JM_LOGIN = 1001; //登录
	public static final int JM_LOGOUT = 1002;
	public static final int JM_RECHARGE_RESULT = 1003;
	public static final int JM_SET_CUSTOM_EXIT = 1004;
	public static final int JM_LOGIN_FAIL = 1005; //登录失败
	public static final int JM_REGISTE_SUCC = 1006; //注册成功
	public static final int JM_REGISTE_FAIL = 1007; //注册失败
	public static final int JM_CHANGE_PSWD_SUCC = 1008; //修改密码成功
	public static final int JM_CHANGE_PSWD_FAIL = 1009; //修改密码失败
	public static final int JM_CHANGE_PSWD_SHOW = 1010; //启动修改密码界面
	public static final int JM_ONE_KEY_REGISTE_SUCCESS = 1011; //一键注册成功
	public static final int JM_ONE_KEY_REGISTE_FAIL = 1012; //一键注册失败
	public static final int JM_LOGIN_ACCOUNT_TYPE_RESULT = 1104; //返回登录信息的类型 
	public static final int JM_LOGOUT_ACCOUNT_TYPE_RESULT = 1105; //返回登出信息的类型 
	public static final int JM_GP_PAY_MODE = 1106;//设置充值方式
	public static final int JM_RECHARGE_ID = 1107;//充值发送订单
	public static final int JM_FIND_PSW_SUC = 1108;//找回密码成功
	public static final int JM_FIND_PSW_FAILURE = 1109;//找回密码失败
	public static final int JM_ADD_RECHARGE_RECORD = 1110; //添加记录
	public static final int JM_MUSIC_SWITCH = 1111; //打开关闭音乐
	public static final int JM_CLEAR_KAKAO_FRIEND = 1112; //清除kakao好友数据
	public static final int JM_KAKAO_SEND_FRIEND_INFO = 1113; //发送好友信息
	public static final int JM_KAKAO_SEND_FRIEND_DONE = 1114; //发送好友信息完成通知
	public static final int JM_CLEAR_KAKAO_APP_FRIEND = 1115; //清除kakao游戏好友数据
	public static final int JM_KAKAO_SEND_APP_FRIEND_INFO = 1116; //发送游戏好友信息
	public static final int JM_KAKAO_SEND_APP_FRIEND_DONE = 1117; //发送游戏好友信息完成通知 
	public static final int JM_SEND_SHOW_PROCOTOL = 1118; //打开协议对话框
	public static final int JM_KAKAO_ERROR_CODE = 1119;//kakao错误码
	public static final int JM_SHOW_KAKAO_LOGIN= 1120; //显示kakao登录
	public static final int JM_HIDE_KAKAO_LOGIN = 1121; //隐藏kakao登录

	public static final int JM_RESULT_SHARE_SUCC = 1101; //分享成功
	public static final int JM_RESULT_SHARE_ERROR = 1102; //分享失败
	public static final int JM_RESULT_SHARE_CANCEL = 1103; //分享取消

	public static final int JM_BOXCONTROL_DOWN = 1212;
	public static final int JM_BOXCONTROL_UP = 1213;
	public static final int JM_BOXCONTROL_MOTION = 1214;
	public static final int JM_SHOW_REGISTER = 1215;
	
	public static final int JM_BIND_SUCCESS_NOTICE = 1216;
	

	/**
	 * Null until initialize runs.
	 */
	protected String mSPID;
	protected Activity mActivity;

	public String getSPID() {
		return mSPID;
	}

	public Activity getActivity() {
		return mActivity;
	}

	/**
	 * GameSP passes MainActivity.singleton here. The toast, dialog, setupCustomExit and
	 * handleGameMessage all depend on the activity stored here.
	 */
	public void initialize(String spid, Activity activity) {
		mSPID = spid;
		mActivity = activity;
	}

	public void uninitialize() {
	}

	/**
	 * Static, so the counter is shared by all instances. It cycles from 0 to 9.
	 */
	private static int series = 0;
	public String genUUID() {
		// A UUID string is 36 characters with four dashes. Removing the dashes and appending the
		// one-digit counter gives 33 characters. For example, the third call since start ends in
		// "2", and the call after the one ending in "9" ends in "0" again.
		String strRet = UUID.randomUUID().toString().replaceAll("-", "");
		strRet += String.valueOf(series);
		series++;
		if (series >= 10) series = 0;
		return strRet;
	}

	/**
	 * handleGameMessage calls these four abstract methods, on the UI thread, for CM_LOGIN,
	 * CM_LOGOUT, CM_ENTER_USER_CENTER and CM_ENTER_GAME_BBS.
	 */
	abstract public void login();

	abstract public void logout();

	abstract public void showUserCenter();

	abstract public void showGameBBS();

	/**
	 * Called for CM_RECHARGE with payload fields 0 to 3: two integers, then two strings.
	 * serverName, sAccount and rechargeType are already set when it runs.
	 */
	abstract public void recharge(final int goldCount, final int RMBCount, final String tradeID, final String dataStr);

	/**
	 * Overload used by CM_RECHARGE_MONTH. This rechargeType parameter carries payload field 7 and
	 * shadows the field, which holds field 4. Inside an override, write this.rechargeType to reach
	 * the field.
	 */
	public void recharge(final int serverId, final int number, final String name, final String id, final int rechargeType){
	}
	
	/**
	 * This hook and the ones below do nothing by default, so a provider overrides only the events
	 * its SDK needs.
	 */
	public void rechargeSuccess(final int rechargeGold){
		
	}

	public void bindAccountLogin(final int acType){
	
	}
	
	public void pushSwitch(final int nPushSwitch){
		
	}
	
	public void userCreateChar(final int serverId, final String roleName, final String roleID, final int roleLevel) {
	}
	
	public void userEnterGame(final int serverId, final String roleName, final String roleID, final int roleLevel) {
	}

	public void userEnterGameWithAccount(final int serverId, final String roleName, final String roleID, final int roleLevel, final String account) {
	}
	/**
	 * Fed from a six-field CM_CHAR_LEVEL_CHANGE payload: five integers, then a string.
	 */
	public void charLevelChange(final int serverId,final int oldlevel,final int newLevel,final int isOpenRecharge,final int isOpenRecharge2,final String time2){
		
	}
	public void charLevelUp(final String acount,final String diviceCode,final int oldlevel,final int newLevel){
		
	}
	public void charVipLevelChange(final int serverId,final int changeCount,final int vipLevel,final int isFirst){
		
	}
	
	/**
	 * Both message helpers build UI on mActivity, so they need initialize to have run.
	 */
	public void showMessage_Tip(final String msg) {
		Toast.makeText(mActivity, msg, Toast.LENGTH_LONG).show();
	}

	public void showMessage_Box(final String title, final String msg) {
		new AlertDialog.Builder(mActivity)
		.setTitle(title)
		.setMessage(msg)
		.setPositiveButton("OK", null)
		.show();
	}
	
	/**
	 * Runs for CM_DO_CUSTOM_EXIT. It pairs with setupCustomExit, which tells the game "true" for
	 * JM_SET_CUSTOM_EXIT.
	 */
	public void customExit() {
	}

	// 通知游戏启用自定义退出
	protected void setupCustomExit(){
		// Captured because inside the anonymous Runnable, "this" refers to the Runnable, not the
		// provider.
		final ServiceProvider provider = this;
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				sendGameMessage(provider, JM_SET_CUSTOM_EXIT, "true");
			}
		});
	}
	
	/**
	 * Static, and built on MainActivity.singleton rather than mActivity, so it can show the dialog
	 * without a provider instance. goldCount is inserted into the text exactly as given.
	 */
	public static void onRechargeSuccess(String goldCount) {
		String strTitle = "";
		String strMsg = "";
		String strOK = "";
		// m_GidType picks the language of the dialog. CM_INIT_GID_TYPE sets it. zh_TW and zh_HK
		// fall through to the same Traditional Chinese text, and any other value gets English.
		switch (MainActivity.singleton.m_GidType) {
		case zh_CN:
			strTitle = "元宝充值完毕";
			strMsg = "您购买的" + goldCount + "元宝正常放到您的账号了";
			strOK = "确定";
			break;
		case zh_TW:
		case zh_HK:
			strTitle = "元寶充值完畢";
			strMsg = "您購買的" + goldCount + "元寶正常放到您的帳號了";
			strOK = "確定";
			break;
		case ko_KR:
			strTitle = "원보 충전 완료";
			strMsg = "구매하신 " + goldCount + "원보가 정상적으로 결제 처리 되었습니다";
			strOK = "확인";
			break;
		default:
			strTitle = "recharge success";
			strMsg = "you got" + goldCount + "gold";
			strOK = "confirm";
			break;
		}
		new AlertDialog.Builder(MainActivity.singleton)
		.setTitle(strTitle)
		.setMessage(strMsg)
		.setPositiveButton(strOK, null)
		.show();
	}

	/**
	 * Uses the same language choice as onRechargeSuccess, with reason spliced into the sentence as
	 * given.
	 */
	public static void onRechargeFail(String reason) {
		String strTitle = "";
		String strMsg = "";
		String strOK = "";
		switch (MainActivity.singleton.m_GidType) {
		case zh_CN:
			strTitle = "元宝充值失败";
			strMsg = "由于" + reason + "原因，取消充值了 如要重新购买时，请点击充值按钮";
			strOK = "确定";
			break;
		case zh_TW:
		case zh_HK:
			strTitle = "元寶充值失敗";
			strMsg = "由於" + reason + "原因, 取消儲值了, 如要重新購買時,請點擊儲值按鈕";
			strOK = "確定";
			break;
		case ko_KR:
			strTitle = "원보 충전 실패";
			strMsg = "결제가 " + reason + "이유로 취소 되었습니다 재 구매를 원하실 경우 구매 버튼을 다시 눌러 주시기 바랍니다";
			strOK = "확인";
			break;
		default:
			strTitle = "recharge fail";
			strMsg = "Because of " + reason + ",the recharge has cancel, please click the recharge button again if you want to buy more";
			strOK = "confirm";
			break;
		}
		new AlertDialog.Builder(MainActivity.singleton)
		.setTitle(strTitle)
		.setMessage(strMsg)
		.setPositiveButton(strOK, null)
		.show();
	}
	
	/**
	 * Capability flags and account hooks. By default they return false or -1 and do nothing. Of
	 * these, handleGameMessage reaches only loginByAccountType and notifyAccountLogout, each
	 * receiving the whole payload.
	 */
	public boolean usingGameLoginInput() { return false; }
	public boolean usingGameRegiste() { return false; }
	public boolean usingGameChangePswd() { return false; }
	public boolean usingGameSavePswd() { return false; }
	public void loginBy(final String userName, final String userPswd) { }
	public int getSuffix() { return -1; }
	public void loginByAccountType(final String serverId) { }
	public boolean checkMultiAccount() { return false; }
	public void notifyAccountLogout(final String serverId) { }
	public void registe(final String userName, final String userPswd) { }
	public void registe(final String usertel, final String userPswd, final String userPswd2, final String yanzhengma) { }
	public void findPswd(final String usertel, final String yanzhengma) { }
	public void changePswd(final String userMail, final String oldPswd, final String newPswd) { }
	public boolean usingSelfAccountSys() { return false; }
	
	/**
	 * Reached from CM_UPDATE_KAKAO_FRIEND through CM_KAKAO_LOGOUT. No case in handleGameMessage
	 * calls inviteKaKaoFriend, whose default returns 0.
	 */
	public void updateKakaoFriendInfo(){ } 	
	public void updateKakaoAppFriendInfo(){}
	public int inviteKaKaoFriend(final String strUserId){return 0;}
	public void sendGift(final String friendsID){}
	public void showMessageBlockedDlg(){}
	public void sendKakaoMsg(final String friendsID, final int msgType){}
	public void unRegister(){}
	public void logoutKakao(){}
	

	/**
	 * runOnUiThread runs the Runnable at once when already on the UI thread; otherwise it queues
	 * it, and this method returns before the hook runs. Parse errors (a missing field, or a
	 * non-numeric value in an integer slot) are thrown inside the Runnable on the UI thread, not
	 * to the caller.
	 */
	public void handleGameMessage(final int msgType, final String msgParams) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				switch (msgType) {
					case CM_LOGIN:
						login();
						break;
					case CM_LOGOUT:
						logout();
						break;
					case CM_ENTER_USER_CENTER:
						showUserCenter();
						break;
					case CM_ENTER_GAME_BBS:
						showGameBBS();
						break;
					case CM_RECHARGE: {
						// Example: "60/6/T123/extra/1/S1/acct" calls recharge(60, 6, "T123",
						// "extra") and stores rechargeType 1, serverName "S1" and sAccount "acct".
						// String.split drops trailing empty fields, so an empty last field counts
						// as missing, and fewer than seven fields throws.
						String[] params = msgParams.split("/");
						rechargeType = Integer.parseInt(params[4]);
						serverName = params[5];
						sAccount = params[6];
						recharge(Integer.parseInt(params[0]), Integer.parseInt(params[1]), params[2], params[3]);
						break;
					}
					case CM_DO_CUSTOM_EXIT:
						customExit();
						break;
					case CM_USER_ENTER_GAME: {
						// The fifth field is optional. For "3/Hero/r42/10/acc", userEnterGame runs
						// first, then userEnterGameWithAccount with account "acc". With only four
						// fields, just the first call happens.
						String[] params = msgParams.split("/");
                        userEnterGame(Integer.parseInt(params[0]), params[1], params[2], Integer.parseInt(params[3]));
						if (params.length >= 5)
							userEnterGameWithAccount(Integer.parseInt(params[0]), params[1], params[2], Integer.parseInt(params[3]), params[4]);
						break;
					}
					case CM_USER_CREATE_CHAR: {
						String[] params = msgParams.split("/");
                        userCreateChar(Integer.parseInt(params[0]), params[1], params[2], Integer.parseInt(params[3]));
						break;
					}
					case CM_CHAR_LEVEL_CHANGE:{
						String[] params = msgParams.split("/");
						charLevelChange(Integer.parseInt(params[0]), Integer.parseInt(params[1]), Integer.parseInt(params[2]), Integer.parseInt(params[3]),Integer.parseInt(params[4]),params[5]);
						break;
					}
					case CM_CHAR_VIP_LEVEL_CHANGE:{
						String[] params = msgParams.split("/");
						charVipLevelChange(Integer.parseInt(params[0]), Integer.parseInt(params[1]), Integer.parseInt(params[2]), Integer.parseInt(params[3]));
						break;
					}
					case CM_LOGIN_BY_ACCOUNT_TYPE:
					{
						loginByAccountType(msgParams);
						break;
					}
					case CM_NOTIFY_ACCOUNT_LOGOUT:
					{
						notifyAccountLogout(msgParams);
						break;
					}
					case CM_INIT_GID_TYPE:
						// The payload is an ordinal of MainActivity.GidType, so "0" selects the
						// first constant. An index outside the enum throws.
						MainActivity.singleton.m_GidType = MainActivity.GidType.values()[Integer.parseInt(msgParams)];
						break;
					case CM_RECHARGE_MONTH: {
						// Same layout as CM_RECHARGE plus an eighth field, an integer passed as
						// the last argument of the five-argument recharge.
						String[] params = msgParams.split("/");
						rechargeType = Integer.parseInt(params[4]);
						serverName = params[5];
						sAccount = params[6];
						recharge(Integer.parseInt(params[0]), Integer.parseInt(params[1]), params[2], params[3], Integer.parseInt(params[7]));
						break;
					}
					case CM_CHAR_LEVEL_UP:{
						String[] params = msgParams.split("/");
						// Payload: two strings, then the old and new levels as integers.
						charLevelUp(params[0], params[1], Integer.parseInt(params[2]), Integer.parseInt(params[3]));
						break;
					}
					case CM_UPDATE_KAKAO_FRIEND:{
						updateKakaoFriendInfo();
						break;
					}
					case CM_UPDATE_KAKAO_APP_FRIEND:{
						updateKakaoAppFriendInfo();
						break;
					}
					case CM_SEND_GIFT:{
						sendGift(msgParams);
						break;
					}
					case CM_SHOW_MESSAGE_BLOCKED:{
						showMessageBlockedDlg();
						break;
					}
					case CM_SEND_KAKAO_MSG:{
						String[] params = msgParams.split("/");
						// Payload: friend id, then an integer message type.
						sendKakaoMsg(params[0], Integer.parseInt(params[1]));
						break;
					}
					case CM_UNREGISTER:{
						unRegister();
						break;
					}
					case CM_KAKAO_LOGOUT:{
						logoutKakao();
						break;
					}
					case CM_BIND_ACCOUNT_LOGIN:{
						// Payload is a single integer account type.
						bindAccountLogin(Integer.parseInt(msgParams));
						break;
					}
					case CM_PUSHSWITCH:{
						pushSwitch(Integer.parseInt(msgParams));
						break;
					}
					case CM_RECHARGESUCCESS:{
						rechargeSuccess(Integer.parseInt(msgParams));
						break;
					}
				}
			}
		});
	}
	
	/**
	 * Declared native, so its body lives in a loaded native library. In this class it is called
	 * from the UI thread by setupCustomExit.
	 */
	public static native void sendGameMessage(ServiceProvider sp, int msgType, String msgParams);

}

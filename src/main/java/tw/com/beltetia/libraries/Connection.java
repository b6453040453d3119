package tw.com.beltetia.libraries;

/**
 * 模組MyCardSDK輸入遊戲相關資訊。
 **/
@Deprecated
public class Connection {
	public String CP_TxID = "";
	public String Game_ID = "YOUR_GAME_ID";
	public String Realm_ID = "";
	public String Realm_Name = "";
	public String Character_ID = "";
	public String Character_Name = "";
	public String CompanySecurityKey = "YOUR_COMPANY_SECURITY_KEY";
	public String BillingMode = "1";
	public Boolean showDebugger = false;
	public Boolean isTestServer = false;

	public Connection() {

	}

	/**
	 * 取得遊戲相關資訊。
	 * 
	 * @param Game_ID
	 *            遊戲代號。
	 * @param Realm_ID
	 *            伺服器代號。
	 * @param Realm_Name
	 *            伺服器名稱。
	 * @param Character_ID
	 *            角色代號。
	 * @param CompanySecurityKey
	 *            客戶端 加密內容。
	 * @param showDebugger
	 *            是否產生Log訊息。
	 * @param BillingMode
	 *            付款模式。
	 */
	public Connection(String Game_ID, String Realm_ID, String Realm_Name, String Character_ID, String Character_Name,
			String CompanySecurityKey, Boolean showDebugger,Boolean isTestServer, String BillingMode) {
		this.Game_ID = Game_ID;
		this.Realm_ID = Realm_ID;
		this.Realm_Name = Realm_Name;
		this.Character_ID = Character_ID;
		this.Character_Name = Character_Name;
		this.CompanySecurityKey = CompanySecurityKey;
		this.showDebugger = showDebugger;
		this.isTestServer = isTestServer;
		this.BillingMode = BillingMode;
	}

	/**
	 * 取得遊戲相關資訊，預設付款模式為 1。
	 * @param Game_ID
	 *            遊戲代號。
	 * @param Realm_ID
	 *            伺服器代號。
	 * @param Realm_Name
	 *            伺服器名稱。
	 * @param Character_ID
	 *            角色代號。
	 * @param CompanySecurityKey
	 *            客戶端 加密內容。
	 * @param showDebugger
	 *            是否產生Log訊息。
	 */
	public Connection(String Game_ID, String Realm_ID, String Realm_Name, String Character_ID, String Character_Name,
			String CompanySecurityKey, Boolean showDebugger,Boolean isTestServer) {
		this(Game_ID, Realm_ID, Realm_Name, Character_ID, Character_Name, CompanySecurityKey, showDebugger,isTestServer, "1");
	}

	/**
	 * 取得客戶端訂單序號。
	 * 
	 * @param CP_TxID
	 *            客戶端訂單序號。
	 */
	public void Set_CP_TxID(String CP_TxID) {
		this.CP_TxID = CP_TxID;
	}

	/**
	 * 設定付款模式參數。
	 * 
	 * @param BillingMode
	 *            付款模式。
	 */
	public void Set_BillingMode(String BillingMode) {
		this.BillingMode = BillingMode;
	}

	/**
	 * 遊戲中更改人物資訊。
	 * 
	 * @param Character_ID
	 *            角色ID。
	 * @param Character_Name
	 *            角色名稱。
	 */
	public void changeCharacter(String Character_ID, String Character_Name) {
		this.Character_ID = Character_ID;
		this.Character_Name = Character_Name;
	}

	/**
	 * 遊戲中更改伺服器資訊。
	 * 
	 * @param Realm_ID
	 *            伺服器ID。
	 * @param Realm_Name
	 *            伺服器名稱。
	 */
	public void changeRealm(String Realm_ID, String Realm_Name) {
		this.Realm_ID = Realm_ID;
		this.Realm_Name = Realm_Name;
	}
}

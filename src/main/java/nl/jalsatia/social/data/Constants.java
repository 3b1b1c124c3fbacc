/*
 * Shared constant values: a log tag, the string keys under which settings are stored and read,
 * fixed company ids, two adjustable image sizes, a test flag and four lens codes. Keys are plain
 * strings, so changing one's text leaves data already stored under the old string unread.
 */
package nl.jalsatia.social.data;

public class Constants {
	/**
	 * Tag passed to Log calls, for example by the barcode scanner fragment when it logs a scanned
	 * code.
	 */
	public static final String TAG = "Social";
	public static final String GCM_SENDER_ID 					= "YOUR_GCM_SENDER_ID";
	
	/**
	 * Key texts such as "actiobarBackgroundResourceId" must be kept exactly as written, since
	 * stored entries are found only by this text.
	 */
	public static final String SETTING_HEADER_TEXT_COLOR 		= "headerTextColor";
	public static final String SETTING_HEADER_COLOR 			= "headerColor";
	public static final String SETTING_TABBAR_TINT_COLOR		= "tabbarTintColor";
	public static final String SETTING_ACTIONBAR_BACKGROUND_RESOURCE_ID = "actiobarBackgroundResourceId";
	public static final String SETTING_BACKGROUND_IMAGE_ID		= "backgroundImageId";
	/**
	 * DataViewAdapter reads this key from the default SharedPreferences as an asset path and loads
	 * the typeface of each bound TextView from it. When the key is absent, the layout's own
	 * typeface stays.
	 */
	public static final String SETTING_TEXT_FONT 				= "textFont";
	/**
	 * Asset path used in place of the regular font for text views whose current typeface is bold.
	 * When it is unset, those views get the regular font path too.
	 */
	public static final String SETTING_TEXT_FONT_BOLD 			= "textFontBold";
	public static final String SETTING_BORDER_STYLE				= "borderStyle";
	public static final String SETTING_BORDER_STYLE_OVERRIDE	= "borderStyleOverride";
	public static final String SETTING_BORDER_COLOR				= "borderColor";
	public static final String SETTING_USERNAME 				= "username";
	public static final String SETTING_PASSWORD = "password";
	public static final String SETTING_PROFILE = "profile";
	public static final String SETTING_FIRSTNAME = "firstname";
	public static final String SETTING_LASTNAME = "lastname";
	public static final String SETTING_MAINCLASS = "mainclass";
	public static final String SETTING_OPTIFILE_CUSTOMER_ID = "optifileCustomerNumber";
	public static final String SETTING_LOYALTY_MODULE = "loyalty";
	
	public static final String SETTING_VIEWTOPAY_MODULE = "viewToPay";
	
	public static final String SETTING_CATALOG_MODULE = "catalogModule";
	public static final String SETTING_CATALOG_TITLE = "catalogTitle";
	
	public static final String SETTING_NEWS_MODULE = "newsModule";
	
	public static final String SETTING_INFORMATION_MODULE = "informationModule";
	
	public static final String SETTING_CONTACT_MODULE = "contactModule";
	
	public static final String SETTING_QUESTION_MODULE = "questionModule";
	
	public static final String SETTING_QUESTION_CUSTOMER_NAME = "questionCustomerName";
	public static final String SETTING_QUESTION_CUSTOMER_EMAIL = "questionCustomerEmail";
	public static final String SETTING_QUESTION_CUSTOMER_TELEPHONE = "questionCustomerTelephone";
	
	public static final String SETTING_QUESTION_TITLE = "questionTitle";
	
	public static final String SETTING_LOCALINFO_MODULE = "localInfo";
	
	public static final String SETTING_MAPS_MODULE = "maps";
	public static final String SETTING_MAPS_TITLE = "mapsTitle";
	
	public static final String SETTING_WEBTAB_NAME = "webtabName";
	public static final String SETTING_WEBTAB_URL = "webtabUrl";
	public static final String SETTING_WEBTAB_CSS = "webtabCss";
	
	public static final String SETTING_APPOINTMENT_MODULE = "appointmentModule";
	
	public static final String SETTING_REFERER = "referer";
	
	public static final String SETTING_APPSHOP_MODULE = "appshop";
	
	public static final String SETTING_TOTALWASH_URL = "totalwashUrl";
	
	public static final String SETTING_TIMER_MODULE = "timerModule";
	
	public static final String SETTING_GCM_REGISTRATION_ID = "gcmRegistrationId";
	public static final String SETTING_GCM_REGISTERED_SOCIAL_SERVER = "gcmRegisteredAtSocialServer";
	
	public static final String SETTING_OPENING_VISIBLE = "openingVisible";
	
	public static final String SETTING_LOGIN_VISIBLE = "loginVisible";
	public static final String SETTING_LOGIN_REGISTERED = "loginRegistered";
	public static final String SETTING_LOGIN_REGISTERED_FIRSTTIME = "loginRegisteredFirstTime";
	
	public static final String SETTING_HELP_SHOWED = "helpShowed";
	
	public static final String SETTING_CATALOG_GPS = "catalogGps";
	public static final String SETTING_BRANCH_ID = "branchId";
	public static final String SETTING_CATALOG_FROM_COMPANY = "catalogFromCompany";
	
	public static final String SETTING_CONTACT_VISIBLE = "contactVisible";
	
	public static final String SETTING_COMPANY_NAME = "companyName";
	
	public static final String SETTING_SERVERNAME_FOR_SHARING = "serverNameForSharing";
	
	public static final String SETTING_SOUNDCLOUD_CLIENT_ID = "SoundCloudClientId";
	public static final String SETTING_SOUNDCLOUD_EXCLUDE_GENRE = "SoundCloudExcludeGenre";
	
	public static final String SETTING_RADIO_STREAM = "RadioStream";
	
	public static final String SETTING_COMPANY_ID = "companyId";
	/**
	 * A separate key from the "deviceIds" list that SettingsHelper.getDeviceIds reads.
	 */
	public static final String SETTING_DEVICE_ID = "deviceId";
	public static final String SETTING_EXTERNAL_ID = "externalId";
	
	public static final String SETTING_INFO_HELP_ID = "infoHelpId";
	
	public static final String SETTING_LOGO_ID = "logoId";
	
	public static final String SETTING_AD_UNIT_ID = "AdUnitId";
	public static final String SETTING_AD_UNIT_ID_FULLSCREEN = "AdUnitIdFullscreen";
	
	public static final String SETTING_ONE_BRANCH_ONLY = "oneBranchOnly";
	
	
	/**
	 * Fixed company id values. As compile-time constants they are inlined into the classes that
	 * read them, so changing one takes effect only after those classes are recompiled.
	 */
	public static final int COMPANYID_RADIO_TOP50 				= 9139;
	public static final int COMPANYID_WASHIN7 					= 7154;
	public static final int COMPANYID_GOLFPLAZA 				= 18778;
	public static final int COMPANYID_PAPRIKA 					= 18591;
	public static final int COMPANYID_EUROFLEUR 				= 3804;
	public static final int COMPANYID_CLEANLOOK 				= 3775;
	public static final int COMPANYID_DOBEY 					= 3891;
	public static final int COMPANYID_FRESHFM 					= 217;
	public static final int COMPANYID_CARBEAUTYCENTER			= 15925;
	public static final int COMPANYID_EASYANDGO					= 3906;
	public static final int COMPANYID_MIJNMKBAPP				= 58;
	public static final int COMPANYID_ASK_VAKGARAGE				= 12345;
	public static final int COMPANYID_SCHIPPERS					= 38;
	public static final int COMPANYID_SCHOONHOVEN				= 11285;
	public static final int COMPANYID_SAERS						= 68;
	
	/**
	 * Unlike most values here, these are not final, so they can be reassigned at runtime and every
	 * reader sees the change.
	 */
	public static int INFO_ARTICLE_HEADER_IMAGE_SIZE			= 100;
	public static int INFO_ARTICLE_PART_IMAGE_SIZE				= 150;
	
	/**
	 * Mutable static flag, false unless code sets it. Being static, it applies to the whole
	 * process.
	 */
	public static boolean isUITestForScreenshots				= false;
	
	/**
	 * Four distinct codes from 0 to 3. The numbers only identify the cases (NOLENS is 2 and
	 * TWOWEEKLENS is 3), so compare against these constants rather than relying on numeric order.
	 */
	public static final int ONEMONTHLENS = 0;
	public static final int ONEYEARLENS = 1;
	public static final int NOLENS = 2;
	public static final int TWOWEEKLENS = 3;
}

/*
 * Chooses per-product resources from the theme declared on the application. The constructor stores
 * the instance in a static field, and getProductName maps that theme to a ProductType. Each
 * private getter switches on the ProductType to return a resource id or string, and the beldeno
 * case shares the default branch. getThemedValue is the single public entry point; it returns an
 * Object that the caller must cast to the type of the requested setting. Every static lookup
 * depends on the Application instance having been constructed first.
 */
package cz.beldeno.DoorbellViewer;

import android.app.Application;

import cz.beldeno.DoorbellViewer.Common.Constants;

public class DoorbellApplication extends Application {
	
	public static int manualVersion = 8;
	
	/**
	 * Set in the constructor; getProductName dereferences it, so calling that while it is still
	 * null throws NullPointerException.
	 */
	private static DoorbellApplication application;
	public DoorbellApplication() {
		super();
		application = this;
	}
	public static DoorbellApplication getApplication() {
		return application;
	}
	@Override
	public void onCreate() {
		super.onCreate();	
	}
	private static Object getRawName() {
		// The initial 0 is always overwritten, because the default branch also covers beldeno; the
		// result is a boxed raw resource id.
		Object raw = 0;
		switch (getProductName()) {
		case linkcom:
			raw = R.raw.manual_linkcom;
			break;
		case beldeno:
		default:
			raw = R.raw.manual;
			break;
		}
		return raw;
	}
	private static String getManualName() {
		String name = null;
		switch (getProductName()) {
		case linkcom:
			name = Constants.manulFileNameLincom;
			break;
		case beldeno:
		default:
			name = Constants.manulFileName;
			break;
		}
		return name;
	}
	
	public enum ProductType
	{
		beldeno,
		linkcom,
	}
	/**
	 * Compares the theme resource id from the application's info against R.style.Linkcom; any
	 * other theme, including no theme (id 0), yields beldeno.
	 */
	public static ProductType getProductName() {
		ProductType productType;
		switch(
		application.getApplicationInfo().theme) {
		case R.style.Linkcom:
			productType = ProductType.linkcom;
			break;
		default:
			productType = ProductType.beldeno;
			break;
		}
		return productType;
	}
	/**
	 * Results are Integer resource ids for every setting except manualName and providerAuthority,
	 * which are Strings; a null type throws NullPointerException at the switch.
	 */
	public static Object getThemedValue(SettingsType type) {
		Object toRet = null;
		switch (type) {
		case appIcon:
			toRet = getAppIcon();
			break;
		case appName:
			toRet = DoorbellApplication.getAppName();
			break;
		case aboutUrl:
			toRet = DoorbellApplication.getAboutUrl();
			break;
		case copyright:
			toRet = DoorbellApplication.getCopyright();
			break;
		case manualName:
			toRet = DoorbellApplication.getManualName();
			break;
		case providerAuthority:
			toRet = DoorbellApplication.getProviderAuthority();
			break;
		case rawName:
			toRet = getRawName();
			break;
		case callButton:
			toRet = getCallButton();
			break;	
		case callEndButton:
			toRet = getCallEndButton();
			break;	
		case lockButton:
			toRet = getLockButton();
			break;
		case unlockButton:
			toRet = getUnlockButton();	
			break;	
		}
		return toRet;
	}
	private static int getCopyright() {
		switch (DoorbellApplication.getProductName()) {
		case linkcom:
			return R.string.copyrightLinkcom;
		case beldeno:
		default:
			return R.string.copyright;
		}
	}

	private static int getAboutUrl() {
		switch (DoorbellApplication.getProductName()) {
		case linkcom:
			return R.string.linkcomUrl;
		case beldeno:
		default:
			return R.string.aplhaTechUrl;
		}
	}

	private static int getAppName() {
		switch (DoorbellApplication.getProductName()) {
		case linkcom:
			return R.string.appNameLinkcom;
		case beldeno:
		default:
			return R.string.appName;
		}
	}

	private static String getProviderAuthority() {
		switch (DoorbellApplication.getProductName()) {
		case linkcom:
			return "com.linkcom.doormanager.databaseprovider";
		case beldeno:
		default:
			return "cz.beldeno.doorbellviewer.databaseprovider";
		}
	}
	private static int getLockButton() {
		switch (DoorbellApplication.getProductName()) {
		case linkcom:
			return R.drawable.linkcom_lock_button;
		case beldeno:
		default:
			return R.drawable.udv_lock_button;
		}
	}	
	private static int getUnlockButton() {
		switch (DoorbellApplication.getProductName()) {
		case linkcom:
			return R.drawable.linkcom_unlock_button;
		case beldeno:
		default:
			return R.drawable.udv_unlock_button;
		}
	}
	private static int getCallButton() {
		switch (DoorbellApplication.getProductName()) {
		case linkcom:
			return R.drawable.linkcom_call_button;
		case beldeno:
		default:
			return R.drawable.udv_call_button;
		}
	}
	private static int getCallEndButton() {
		switch (DoorbellApplication.getProductName()) {
		case linkcom:
			return R.drawable.linkcom_call_end_button;
		case beldeno:
		default:
			return R.drawable.udv_call_end_button;
		}
	}
	private static int getAppIcon() {
		switch (DoorbellApplication.getProductName()) {
		case linkcom:
			return R.drawable.app_linkcom_icon;
		case beldeno:
		default:
			return R.drawable.app_udv_icon;
		}
	}
	
	/**
	 * Each constant has a case in getThemedValue, so a new constant needs a case there or the
	 * lookup returns null.
	 */
	public enum SettingsType {
		copyright,
		aboutUrl,
		
		manualName,
		providerAuthority,
		appName,
		rawName,
		
		lockButton,
		unlockButton,
		callEndButton,
		callButton,
		appIcon
	}
}

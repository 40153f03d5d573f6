/*
 * Holds the application Context statically and offers helpers built on it: resource strings, fixed
 * game and user ids, and a first-run flag.
 */
package eu.zenlavio.androidlib;

import android.content.Context;
import android.content.SharedPreferences;

public class AndroidLib 
{
    static private Context sAppContext = null; 
    
    static public Context getAppContext() 
    {
        return sAppContext;
    }
    
    static public void setAppContext(Context context) 
    { 
        sAppContext = context; 
    }
	
    static public String getGameId()
    {
    	return "103";
    }
    
    static public String getUserId()
    {
    	return "0";
    }
    
    static public String getString(int id)
    {
    	// Returns null until setAppContext has been called.
    	return sAppContext == null ? null : AndroidLib.getAppContext().getResources().getString(id);
    }
    
	static public String getString(int id, Object... obj)
	{
		return sAppContext == null ? null : AndroidLib.getAppContext().getResources().getString(id, obj);
	}
	
	static public boolean isThisFirstRunOfThisApp()
	{
	    // Needs setAppContext first. The first call stores false with a synchronous commit, so
	    // later calls return false, even after a restart.
	    SharedPreferences pref = AndroidLib.getAppContext().getSharedPreferences("FirstRun", Context.MODE_PRIVATE);
	    boolean bIsFirstRun = pref.getBoolean("isThisFirstRun", true);
	    if (bIsFirstRun == true)
	    {
	    	pref.edit().putBoolean("isThisFirstRun", false).commit();
	    }
	    return bIsFirstRun;
	}
}

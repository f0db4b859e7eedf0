package se.lanteno.dynapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

import org.apache.http.Header;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.message.BasicHeader;

public class AppConfig {

    /**
     * Used both as the name of the preferences file and as the key inside it.
     */
    private static final String INSTALLATION_ID = "installationId";
        
    private static final String GROUP = "group";
    private static final String APP = "app";
    private static final String HOSTNAME = "hostname";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    /**
     * Prefix every configuration URI must start with; parseAppConfigurationUri rejects anything
     * else.
     */
    public static final String APP_CONFIGURATION_SCHEME = "se-wip-app://";
    /**
     * URI parameter holding a URL-encoded, Base64 and XOR encoded password; when present it
     * overrides the plain password parameter.
     */
    private static final String ENCRYPTED_PASSWORD = "encryptedpassword";
    private static final String BACKEND_USER = "backenduser";
    private static final String BACKEND_PASSWORD = "backendpassword";
    private static final String APPLICATION_CONFIG = "applicationConfig";

   
    private String baseurl;    
    private String processor;
    private String user;
    private String password;
    private String app;
    private String group;
    private String backendUser;
    private String backendPassword;
    private String uibuilder;
    private String actionhandler;
    /**
     * Bootstrap compares this as an opaque string with the last value it recorded; any change
     * makes it copy the assets again.
     */
    private String forcebootstrap;

    private String installationId;
    
    public String getActionhandler() {
		return actionhandler;
	}

	/**
	 * The constructor always sets the id, so this header always carries a value.
	 */
	public Header getInstallationId() {
    	return new BasicHeader("X-Installation-Identifier",installationId);    	
    }
    
    public String getInstallationIdentifier(){
    	return installationId;
    }

    /**
     * Reads the id from its own private preferences file. On the first run of an install it
     * generates a random UUID and commits it synchronously, so every AppConfig built later in that
     * install reports the same value.
     */
    public AppConfig(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(INSTALLATION_ID, Context.MODE_PRIVATE);
        installationId = preferences.getString(INSTALLATION_ID, null);
        if(installationId == null){
            installationId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(INSTALLATION_ID, installationId);
            editor.commit();
        }
    }
    
    public AppConfig setActionHandler(String actionhandler) {
		this.actionhandler = actionhandler;
		return this;
	}

	public String getUibuilder() {
		return uibuilder;
	}    
    

    public AppConfig setUiBuilder(String uibuilder) {
		this.uibuilder = uibuilder;
		return this;
	}    

    public String getBaseUrl() {
        return baseurl;
    }
    
    public String getForceBootstrap(){
    	return forcebootstrap;
    }
    
    public void setForceBootstrap(String forceBootstrap){
    	this.forcebootstrap = forceBootstrap;
    }

    public AppConfig setBaseUrl(String url) {
        this.baseurl = url;
        return this;
    }
    
    public String getGroup() {
        return group;
    }
    
    public AppConfig setGroup( String group ){
        this.group = group;
        return this;
    }

    
    public String getApp() {
        return app;
    }
    
    public AppConfig setApp( String app ){
        this.app = app;
        return this;
    }
    
    public String getUser() {
        return user;
    }
    
    public AppConfig setUser( String user ){
        this.user = user;
        return this;
    }
    
    public String getPassword() {
        return password;
    }
    
    public AppConfig setPassword(String password) {
        this.password = password;
        return this;
    }
    
    public String getBackendUser() {
        return backendUser;
    }
    
    public AppConfig setBackendUser( String backendUser ){
        this.backendUser = backendUser;
        return this;
    }
    
    public String getBackendPassword() {
        return backendPassword;
    }
    
    public AppConfig setBackendPassword(String backendPassword) {
        this.backendPassword = backendPassword;
        return this;
    }    
    
    /**
     * An empty or blank class name yields DefaultRequestProcessor. Otherwise the class is loaded
     * by name and built through its no-argument constructor, and a new instance is made on every
     * call. Any reflection failure, including a class that does not implement RequestProcessor, is
     * rethrown as an IOException carrying the cause.
     */
    public RequestProcessor getProcessor() throws IOException {
        if( processor == null || processor.trim().equals("") ){
            return new DefaultRequestProcessor();
        }else{
            try {
                return (RequestProcessor)Class.forName(processor).newInstance();
            } catch (Exception e) {
                throw (IOException)new IOException().initCause(e);
            }
        }
    }

    public void setProcessor( String processor ){
        this.processor = processor;
    }
        
    public String getAppUrl() {
        return String.format("%s/rest/groups/%s/apps/%s", baseurl, group, app );
    }

    public String getEntityUrl(String entityName) {
        return getAppUrl() + "/data-objects/" + entityName;
    }
    
    public String getContentUrl(String name) {
        // A null name drops the trailing segment, so the URL points at the contents collection
        // itself.
        String contentName = name != null ? "/" + name : "";

        return String.format("%s/rest/groups/%s/apps/%s/contents%s", baseurl, group, app, contentName);
    }
    
    public String getDataUrl() {
        return String.format("%s/rest/groups/%s/apps/%s/data", baseurl, group, app );
    }
    
    public String getDataUrl(String resource) {
        return String.format("%s/rest/groups/%s/apps/%s/data/%s", baseurl, group, app, resource);
    }
    
    public String getStatisticsUrl() {
        return String.format("%s/rest/groups/%s/apps/%s/statistics", baseurl, group, app );
    }
    
    @Override
    public String toString() {
        return super.toString() + " " + getAppUrl();
    }
    
    /**
     * Stored settings from writeAppConfig win. The asset file is read only when private storage
     * lacks a complete set, and an IOException from opening it propagates.
     */
    public static AppConfig readAppConfig( Context context ) throws IOException {
        AppConfig appConfig = readFromPrivateStorage( context );
        if (appConfig == null) {
            appConfig = readFromAssetsDynappProperties( context );
        }
        return appConfig;
    }

    /**
     * Parses the URI and checks that user, group, app, host and at least one of password or
     * encryptedpassword are non-empty. Invalid input throws the unchecked
     * DynappInvalidConfigurationException, with the URI as message, before anything is written.
     * Backend credentials are optional and stored as given.
     */
    public static void writeAppConfig( Context context, String app ) {
        Map<String, String> appConfig;

        try {
            appConfig = parseAppConfigurationUri( app );
        }catch( UnsupportedEncodingException e ){
            throw new DynappInvalidConfigurationException( "Failed to parse app uri", e );
        }

        String username = appConfig.get( USERNAME );
        String password = appConfig.get( PASSWORD );
        String encrypted = appConfig.get( ENCRYPTED_PASSWORD );
        String group    = appConfig.get( GROUP    );
        String appname  = appConfig.get( APP      );
        String hostname = appConfig.get( HOSTNAME );
        String backendUser = appConfig.get(BACKEND_USER);
        String backendPassword = appConfig.get(BACKEND_PASSWORD);

        if( 
                username == null || username.length() == 0 ||
                ((encrypted == null || encrypted.length() <= 0) && (password == null || password.length() <= 0) )|| 
                group    == null || group.length() == 0 || 
                appname  == null || appname.length() == 0|| 
                hostname == null || hostname.length() == 0
        ) {
            throw new DynappInvalidConfigurationException( app );
        }
        
        SharedPreferences preferences = context.getSharedPreferences( APPLICATION_CONFIG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString( USERNAME, username );
        try{
        	// A present encrypted value replaces the plain password even when both are supplied. A
        	// decoding failure throws before commit, so nothing from this call is saved.
        	if (encrypted != null) {
        		password = decrypt(encrypted);
        	} 
        	editor.putString(PASSWORD, password);
        } catch( Exception e ){
            throw new DynappInvalidConfigurationException( app, e );
        }

        editor.putString( GROUP   , group    );
        editor.putString( APP     , appname  );
        editor.putString( HOSTNAME, hostname );

        editor.putString(BACKEND_USER, backendUser);
        editor.putString(BACKEND_PASSWORD, backendPassword);
        
        // commit writes synchronously, so a readAppConfig right after this call sees the new
        // values.
        editor.commit();
    }

    public static void restoreBuiltInAppConfiguration( Context context ) {
        SharedPreferences preferences = context.getSharedPreferences( APPLICATION_CONFIG, Context.MODE_PRIVATE );
        // Clearing the whole file removes the keys readFromPrivateStorage requires, so
        // readAppConfig falls back to dynapp.properties.
        preferences.edit().clear().commit();
    }

    private static Map<String,String> parseAppConfigurationUri( String app ) throws UnsupportedEncodingException {
        if( app == null || !app.startsWith( APP_CONFIGURATION_SCHEME ) ){
            throw new DynappInvalidConfigurationException( app );
        }
        
        String appconfig = app.substring( app.indexOf("?") + 1 );
        String[] pairs = appconfig.split("&");

        Map<String, String> map = new HashMap<String, String>();
        
        for( int i = 0; i < pairs.length; i++ ) {
            // Each pair must split into exactly two parts. "user=bob" passes, while "user=" (one
            // part) or "k=a=b" (three parts) rejects the whole URI. Decoding happens after the
            // split, so an encoded '=' inside a value is allowed.
            String[] p = pairs[i].split("=");
            if( p.length == 2 ) {
                map.put( URLDecoder.decode(p[0], "UTF-8"), URLDecoder.decode(p[1], "UTF-8") );
            } else {
                throw new DynappInvalidConfigurationException( app );
            }
        }
        
        return map;
    }
        
    private static AppConfig readFromPrivateStorage( Context context ) {
        AppConfig appConfig;
        SharedPreferences applicationContext = context.getSharedPreferences( APPLICATION_CONFIG, Context.MODE_PRIVATE );

        if (applicationContext == null) {
            appConfig = null;
        } else {
            // All five required keys must exist. Backend credentials may be absent and are then
            // read as null.
            if (    applicationContext.contains(USERNAME) && 
                        applicationContext.contains(PASSWORD) && 
                        applicationContext.contains(GROUP) &&
                        applicationContext.contains(APP) &&
                        applicationContext.contains(HOSTNAME) ) {

            	appConfig = new AppConfig(context)
                	.setUser( applicationContext.getString(USERNAME, null) )
                	.setPassword( applicationContext.getString(PASSWORD, null) )
                	.setGroup( applicationContext.getString(GROUP, null) )
                	.setApp( applicationContext.getString(APP, null) )
                	.setBaseUrl( "https://" + applicationContext.getString(HOSTNAME, null) + "/dynapp-server" )
                	.setBackendUser(applicationContext.getString(BACKEND_USER, null))
                	.setBackendPassword(applicationContext.getString(BACKEND_PASSWORD, null));
            } else {
                appConfig = null;
            }
        }
        
        return appConfig;
    }
    
    /**
     * Missing properties fall back to empty strings for the core settings and to null for the
     * optional ones. A missing asset file makes open throw IOException.
     */
    public static AppConfig readFromAssetsDynappProperties( Context context ) throws IOException {
        InputStream istream = null;
        Properties properties = new Properties();

        try {
            istream = context.getAssets().open("dynapp.properties");
            properties.load( istream );
        } finally {
            IO.closeQuietly( istream );
        }
        
        AppConfig appConfig = new AppConfig(context)
                .setBaseUrl( properties.getProperty( "dynapp.baseurl", "" ) )
                .setGroup( properties.getProperty( "dynapp.group", "" ) )
                .setUser( properties.getProperty( "dynapp.user", "" ) )
                .setApp( properties.getProperty( "dynapp.app" , "" ) )
                .setPassword( properties.getProperty( "dynapp.password" , "" ) );
        appConfig.setProcessor( properties.getProperty( "dynapp.processor" , "" ) );
        appConfig.setActionHandler(properties.getProperty("dynapp.actionhandler", null))
                .setUiBuilder(properties.getProperty("dynapp.uibuilder", null));
        appConfig.setForceBootstrap(properties.getProperty("dynapp.forcebootstrap", null));
        appConfig.setBackendUser(properties.getProperty("dynapp.backenduser", null))
                .setBackendPassword(properties.getProperty("dynapp.backendpassword", null));
        
        return appConfig;
    }
    
    
    //////////////////////
    // Auth
    //////////////////////
    
    public Header getProxyAuth() {
        // Uses the same user credentials as getBasicAuth, but the final true argument makes it a
        // proxy authorization header instead of a plain authorization header.
        return BasicScheme.authenticate(new UsernamePasswordCredentials(user, password), "UTF-8", true );
    }
    
    /**
     * Uses the separately configured backend user and password, which come only from the
     * configuration URI or the dynapp.backenduser and dynapp.backendpassword properties.
     */
    public Header getBackendAuth() {
        return BasicScheme.authenticate(new UsernamePasswordCredentials(backendUser, backendPassword), "UTF-8", false );
    }

    public Header getBasicAuth() {
        return BasicScheme.authenticate( new UsernamePasswordCredentials( user, password ), "UTF-8", false );
    }
    
    /**
     * The value is URL-decoded first, then Base64-decoded without padding, then XORed with the key
     * bytes. The result becomes a String in the platform default charset.
     */
    private static String decrypt( String encrypted ) throws GeneralSecurityException, UnsupportedEncodingException {
        byte[] encryptedBytes = Base64.decode(URLDecoder.decode(encrypted, "UTF-8"), Base64.NO_PADDING);
        return new String( xor(encryptedBytes, getKey()) );
    }
    
    private static byte[] getKey() {
        StringBuilder sb = new StringBuilder("XOR_KEY_PLACEHOLDER");
        return sb.toString().getBytes();
    }
    
    /**
     * Unchecked, so callers of writeAppConfig need not declare it; it reports a rejected
     * configuration URI or a failed password decoding.
     */
    private static class DynappInvalidConfigurationException extends IllegalArgumentException {
        public DynappInvalidConfigurationException( String message ){
            super ( message );
        }
        public DynappInvalidConfigurationException( String message, Exception e ){
            super ( message, e );
        }
    }
    
    /**
     * XORs each input byte with the key byte at the same position, wrapping around the key. With a
     * 4-byte key, input byte 5 uses key byte 5 % 4 = 1. The output always has the input's length.
     */
    private static byte[] xor(byte[] input, byte[] secret) throws GeneralSecurityException {
        byte[] output = new byte[input.length];
        for ( int i = 0; i < input.length; i++) {
            output[i] = (byte) (input[i] ^ secret[secret.length > i ? i : i % secret.length]);
        }
        return output;
    }
}

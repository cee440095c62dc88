/*
 * Application class and shared client for a token-authenticated JSON HTTP API whose base URL,
 * application key and debug flag come from manifest meta-data read by init(). The auth token and
 * an external UID live in default SharedPreferences. Requests are built by generateApiRequest and
 * sent through the static Http object, either with callbacks (api, apiWithToken) or blocking
 * (apiSync, apiSyncWithToken). A token comes from POSTing uid, device ID and application key to
 * /auth, and a body status code of 403 or 420 clears it and repeats the call once. Server app info
 * is cached in a file for 24 hours, and each response Date header resets a ticking server clock.
 * init must run before any API call, and onDestroy releases the Http object.
 */
package co.zenletor.platform;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseArray;

import co.zenletor.leonis.Http;
import co.zenletor.leonis.Http.Param;
import co.zenletor.leonis.Http.Request;
import co.zenletor.leonis.Http.Response;
import co.zenletor.leonis.Http.StringResponseHandler;
import co.zenletor.leonis.MetaData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Semaphore;

import org.jdeferred.AlwaysCallback;
import org.jdeferred.Promise.State;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openudid.OpenUDID_manager;

public class Leonis extends Application {

	// Variables
	private static String SERVER_PROTOCOL       = "";
	/**
	 * Together with the protocol above, these are replaced from manifest meta-data on every
	 * init(). Because init throws when the version is missing, the "1.0" default applies only
	 * before init has run.
	 */
	private static String SERVER_HOST           = "";
	private static String SERVER_VERSION        = "1.0";
	private static String APPLICATION_KEY       = "";
	/**
	 * Returned by getVersion and separate from SERVER_VERSION, which is what goes into the request
	 * URL.
	 */
	private static String VERSION               = "2.1.0";
	/**
	 * Replaced with an empty SparseArray on every init().
	 */
	public static SparseArray<String> STATUS_CODE_MESSAGES;

	/**
	 * Shared Http singleton, set in init() and nulled by onDestroy(). api, apiSync and
	 * setRequestTimeoutInterval dereference it, so they need init() to have run since the last
	 * onDestroy().
	 */
	protected static Http httpObject;

	private static boolean debug = false;

	/**
	 * Set by init() with the pattern yyyyMMddHHmmss. setServerDate uses its own local formatter
	 * instead.
	 */
	protected static SimpleDateFormat simpleDateFormat;

	/**
	 * Server time in epoch milliseconds. 0 means unset for getServerDate; init seeds it with the
	 * device clock, a parsed Date header replaces it, and the timer then adds 1000 each second.
	 */
	private static long serverDate = 0;
	private static Timer timerServerDate;

	/**
	 * Set by the public constructor, or lazily by getInstance through the context-less private
	 * constructor. Cleared by onTerminate.
	 */
	private static Leonis instance = null;

	/**
	 * Preferences, the cache file and OpenUDID are all reached through this context. On the
	 * getInstance() path it stays null until onCreate or an init(Context, ...) call sets it.
	 */
	private Context applicationContext = null;

	/**
	 * Set to true only by init(context, uid, true).
	 */
	private boolean initialized = false;

	// Token synchronizer
	private final Semaphore tokenSynchronizer = new Semaphore(1);

	//すでにSDKの初期化をしているクライアントを管理する
	private final ArrayList<Object> registeredSdkInstances = new ArrayList<Object>();

	/**
	 * In-memory copy of the LeonisExternalUid preference, refreshed by loadExternalUid. When it is
	 * null, uid() falls back to the device OpenUDID.
	 */
	private String externalUid = null;

	// サーバーアプリ情報キャッシュの有効期間(sec)
	private final long serverAppsCacheExpiredSeconds = 86400; // 24H

	/**
	 * Keeps the given application's context and becomes the singleton that getInstance returns. It
	 * does not call init().
	 */
	public Leonis(Application application) {
		super();
		applicationContext = application.getApplicationContext();
		instance = this;
	}

	private Leonis() {
		super();
	}

	//静的アクセスインターフェース
	public static Leonis getInstance() {
		// The instance created here has no context, so init(Context, ...) must be called before
		// anything reads preferences.
		if (instance == null) {
			instance = new Leonis();
		}
		return instance;
	}

	@Override
	public void onCreate() {
		// A context handed to the public constructor takes precedence over this Application's own
		// context.
		if (applicationContext == null) {
			applicationContext = getApplicationContext();
		}

		// init throws a RuntimeException when required meta-data is missing, so the failure
		// surfaces during application start.
		init();
	}

	/**
	 * Leonis初期化
	 * UIDが未設定の場合のデフォルト値にDeviceでユニークなID(OpenUDID)が設定される
	 */
	public void init(Context context) {
		init(context, false);
	}

	/**
	 * Leonis初期化
	 * UIDが未設定の場合のデフォルト値にDeviceでユニークなID(OpenUDID)が設定される
	 */
	public void init(Context context, boolean connect) {
		init(context, null, connect);
	}

	/**
	 * Leonis初期化
	 * @param context Context
	 * @param uid SharedPreferencesで保持するExternalUid
	 * @param connect true時にはサーバーアプリ情報の取得とアクセストークンのリクエストを行い、初期化完了とする。
	 * SDKで必須なものはこのconnect=trueとして呼び出すこと。
	 */
	public void init(Context context, String uid, boolean connect) {
		// The context must be set first, because setUid writes preferences through it.
		applicationContext = context;
		// A null uid stores null under LeonisExternalUid, which removes the key, so uid() falls
		// back to the device ID.
		setUid(uid);
		init();
		if (connect) {
			// This lookup is synchronous: it may wait on the token semaphore and then on a
			// blocking request.
			JSONObject serverAppInfo = getServerAppInfo();
			if (serverAppInfo == null) {
				System.err.println("failed to initialize Leonis");
			}
			System.out.println("serverAppInfo:"
					+ serverAppInfo);
			// Set even when serverAppInfo is null; only the error message records that case.
			setInitialized(true);
		}
	}

	public void onTerminate() {
		// Stops the clock timer and releases httpObject, then drops the context and the singleton,
		// so the next getInstance() builds a fresh, context-less object.
		onDestroy();
		applicationContext = null;
		instance = null;
	}

	/**
	 * Leonisの共通パラメータ設定
	 */
	private void init() {
		//UIDロード
		loadExternalUid();
		//日付初期化
		serverDate = System.currentTimeMillis();
		// Rebuilt on every init, using the device's default locale.
		simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		//マニフェストファイルから必要なパラメータを取得
		ArrayList<String> errorParameterList = new ArrayList<String>();
		// Each missing setting is collected before failing, so a single exception names all of
		// them.
		SERVER_PROTOCOL = MetaData.getMetaString(applicationContext, "LEONIS_SERVER_PROTOCOL");
		if (SERVER_PROTOCOL == null || SERVER_PROTOCOL.length() == 0) errorParameterList.add("LEONIS_SERVER_PROTOCOL");
		SERVER_HOST = MetaData.getMetaString(applicationContext, "LEONIS_SERVER_HOST");
		if (SERVER_HOST == null || SERVER_HOST.length() == 0) errorParameterList.add("LEONIS_SERVER_HOST");
		APPLICATION_KEY = MetaData.getMetaString(applicationContext, "LEONIS_APPLICATION_KEY");
		if (APPLICATION_KEY == null || APPLICATION_KEY.length() == 0) errorParameterList.add("LEONIS_APPLICATION_KEY");
		// The version must be stored as a float. 1.5 becomes SERVER_VERSION "1.5", while 0 or an
		// entry of another type is reported as missing.
		float serverVersion = MetaData.getMetaFloat(applicationContext, "LEONIS_SERVER_VERSION");
		if (serverVersion == 0) {
			errorParameterList.add("LEONIS_SERVER_VERSION");
		} else {
			SERVER_VERSION = String.valueOf(serverVersion);
		}
		// With the host and the key missing, the message reads "Required parameters are not
		// defined! Please set LEONIS_SERVER_HOST, LEONIS_APPLICATION_KEY to AndroidManifest.xml".
		if (errorParameterList.size() > 0) {
			String substantiveVerb = "";
			String plural = "";
			if (errorParameterList.size() == 1) {
				substantiveVerb = "is";
			} else {
				substantiveVerb = "are";
				plural = "s";
			}
			String message = "Required parameter"+plural+" "+substantiveVerb+" not defined! Please set "+TextUtils.join(", ", errorParameterList)+" to AndroidManifest.xml";
			System.out.println(message);
			// Thrown after the message is printed, so the debug flag, httpObject and the token
			// step below are not reached.
			throw new RuntimeException(message);
		}
		debug = MetaData.getMetaBoolean(applicationContext, "LEONIS_DEBUG");
		STATUS_CODE_MESSAGES = new SparseArray<String>();
		httpObject = Http.getInstance();
		httpObject.setDebug(debug);
		// Default timeout of 10, in the seconds unit that setRequestTimeoutInterval takes.
		httpObject.setTimeout(10);
		//すでにトークンがあるかどうかで対応を分岐
		if (getToken() == null) {
			// With no stored token, one is fetched synchronously here, so init blocks on POST
			// /auth; the result is only stored.
			getAuthenticationToken();
		}
	}

	public boolean isInitialized() {
		return initialized;
	}

	private void setInitialized(boolean initialized) {
		this.initialized = initialized;
	}

	/**
	 * Static, so it runs without an instance. Each step is skipped when its object is already
	 * null, so a second call does nothing.
	 */
	public static void onDestroy()
	{
		if (timerServerDate != null) {
			timerServerDate.cancel();
			timerServerDate = null;
		}
		if (httpObject != null) {
			httpObject.onDestory();
			httpObject = null;
		}
	}

	/**
	 * Leonisクライアントのインスタンスを格納する.
	 * SDKではLeonisクライアントを介してサーバーと通信するため
	 * @param instance
	 */
	public void registerSDK(Object instance) {
		// Locking on the list serializes registrations, and an instance that is already present is
		// not added again.
		synchronized (this.registeredSdkInstances) {
			if (!isRegistered(instance)) {
				registeredSdkInstances.add(instance);
			}
		}
	}

	/**
	 * 指定したクライアントインスタンスがすでにLeonisの初期化をしているかを判定する
	 * @param instance
	 */
	public boolean isRegistered(Object instance){
		boolean result = false;
		for (Object registeredInstance : registeredSdkInstances) {
			// Identity comparison: a distinct object that is equal to a registered one still
			// counts as unregistered.
			if (registeredInstance == instance) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * トークンのリセット
	 */
	private void resetToken() {

		// Storing null removes the token. commit() writes synchronously, so a getToken() right
		// after returns null, which the 403/420 retry paths depend on to force a fresh /auth.
		SharedPreferences.Editor preferencesEdit = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();
		preferencesEdit.putString("LeonisToken", null);
		preferencesEdit.putBoolean("externalServiceRegistrations", false);
		preferencesEdit.commit();

	}

	/**
	 * トークンとデバイスとユーザーごとに管理しているキャッシュをリセットする.
	 */
	public void resetAll() {
		// Keeps the stored UID.
		this.resetAll(false);
	}

	/**
	 * @param resetExternalUid true の際には内部にユニークにセットしたUIDも破棄される
	 */
	public void resetAll(boolean resetExternalUid) {
		//トークンのリセット
		this.resetToken();
		//サービスインフォのキャッシュ削除
		this.removeServerAppInfoCache();
		//UIDのリセット
		if(resetExternalUid) {
			// The new random UUID replaces the stored UID. Since the token was cleared above, the
			// next request authenticates with this value.
			String randomUid = UUID.randomUUID().toString();
			this.setUid(randomUid);
		}
	}

	/** SharedPreferencesにセットするUIDのキー */
	private final String LEONIS_EXTERNAL_UID_KEY = "LeonisExternalUid";

	/**
	 * SharedPreferencesからUIDをインスタンス変数にセットする
	 * Leonisに登録するUidはcallerが設定する。LeonisをinitするタイミングでUidを更新できるので
	 * 基本このメソッドはLeonis内でのみ使用される。
	 * @return セットに成功した場合はtrue.SharedPreferencesに未登録の場合は失敗する可能性がある。
	 */
	private boolean loadExternalUid() {
		// Overwrites the field even with null, so a removed preference also clears externalUid.
		externalUid = PreferenceManager.getDefaultSharedPreferences(applicationContext).getString(LEONIS_EXTERNAL_UID_KEY, null);
		if (externalUid != null) {
			return true;
		}
		return false;
	}

	/**
	 * UIDをSharedPreferencesにセットする
	 * @param uid セットするUid
	 * @return セットに成功した場合はtrue.
	 */
	public boolean setUid(String uid) {
		boolean result = false;
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();
		editor.putString(LEONIS_EXTERNAL_UID_KEY, uid);
		// If commit fails, the field is not reloaded and keeps its old value. setUid(null)
		// commits, but loadExternalUid then finds nothing and returns false.
		result = editor.commit();
		if (!result) {
			return result;
		}
		return loadExternalUid();
	}

	protected Context getContext() {
		return this.applicationContext;
	}

	/**
	 * タイムアウトのインターバルを設定
	 */
	public void setRequestTimeoutInterval(int sec)
	{
		// Needs httpObject, so this only works after init() and before onDestroy().
		httpObject.setTimeout(sec);
	}

	/**
	 * SDKのバージョン情報を取得
	 */
	public String getVersion()
	{
		return VERSION;
	}

	/**
	 * サーバーURLを返す
	 */
	protected static String getServerURL()
	{
		return SERVER_PROTOCOL + "://" + SERVER_HOST + "/api/" + SERVER_VERSION;
	}

	/**
	 * サーバーのレスポンスから日付をセット
	 */
	private void setServerDate(String date)
	{
		// Parses HTTP Date headers such as "Tue, 15 Nov 1994 08:12:31 GMT". The trailing zone text
		// is not part of the pattern, so the time is read as GMT.
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss", Locale.ENGLISH);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			// On a ParseException this line throws first, so the previous serverDate and timer
			// stay in place.
			serverDate = simpleDateFormat.parse(date).getTime();
			if (timerServerDate != null) {
				timerServerDate.cancel();
			}
			// Each parsed Date restarts the timer, so the clock reads the last server time plus
			// one second per tick since then.
			timerServerDate = new Timer();
			timerServerDate.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					serverDate += 1000;
				}
			}, 1000, 1000);
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * サーバー日付を返す
	 */
	public static Date getServerDate()
	{
		// init seeds this with the device time, so null is returned only before the first init.
		if (serverDate == 0) {
			return null;
		}
		return new Date(serverDate);
	}

	//ApplicationのCacheDirに配置する
	private String getServerAppInfoPath(){
		return applicationContext.getCacheDir() + "/server_apps_cache.txt";
	}

	//サービスインフォのキャッシュ削除
	private boolean removeServerAppInfoCache() {
		File file = new File(getServerAppInfoPath());
		// Returns false when there is no file; resetAll ignores the result.
		return file.delete();
	}

	/**
	 * 最終更新時刻が one DAY(86400sec) 以内のものはキャッシュされたJsonObjectを返す.
	 **/
	private JSONObject cachedServerAppInfo(){
		JSONObject result = null;
		String path = getServerAppInfoPath();
		File file = new File(path);
		// Offline, the cache is not used. A missing file has lastModified 0, so its age equals the
		// whole Unix time and fails the check; a file written 90000 s ago also exceeds 86400 and
		// gives null.
		if (! Http.isConencted(applicationContext) || (currentUnixTime() - file.lastModified() / 1000) > this.serverAppsCacheExpiredSeconds) {
			return result;
		}
		try {
			FileInputStream stream = new FileInputStream(file);
			int size = stream.available();
			byte[] buffer = new byte[size];
			stream.read(buffer);
			stream.close();
			String json = new String(buffer);
			// An empty file gives null, and unparsable JSON is caught below and also gives null.
			if (!TextUtils.isEmpty(json)) {
				result = new JSONObject(json);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * サービス情報をServerから検索する
	 */
	private JSONObject getServerAppInfo()
	{
		//キャッシュされているファイルが新しい場合はキャッシュから
		JSONObject result = cachedServerAppInfo();
		if (result != null) {
			return result;
		}

		// Only reached on a cache miss. The token may be null when /auth failed.
		result = apiSyncWithToken("/server_apps", "GET", null);
		try {
			//サービス情報をキャッシュする
			if (result != null && result.getJSONArray("server_apps") != null) {
				PrintWriter writer = null;
				try {
					File file = new File(getServerAppInfoPath());
					// FileWriter replaces the previous cache and refreshes lastModified, which
					// restarts the 24-hour window.
					writer = new PrintWriter(new BufferedWriter(new FileWriter(file)));
					writer.write(result.toString());
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (writer != null) {
						writer.close();
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * サービス情報を同期で取得する
	 */
	public JSONObject getServerAppInfo(String appName)
	{
		JSONObject result = null;
		JSONObject json = getServerAppInfo();
		if (json == null) return null;
		try {
			// Linear search that returns the first entry whose service_name equals appName. An
			// entry without service_name throws and ends the search, so the result stays null
			// unless a match came earlier.
			JSONArray serverApps = json.getJSONArray("server_apps");
			for (int i=0; i < serverApps.length(); i++) {
				JSONObject serverApp = serverApps.getJSONObject(i);
				if (appName.equals(serverApp.getString("service_name"))) {
					result = serverApp;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * UnixTimeを取得
	 */
	protected long currentUnixTime()
	{
		// Whole seconds, matching the lastModified/1000 comparison in cachedServerAppInfo.
		return System.currentTimeMillis()/1000L;
	}

	/**
	 * 認証トークンを取得してコールバックに渡す
	 */
	protected void token(final AlwaysCallback<JSONObject, Integer> callback)
	{
		String token = getToken();
		// Without a stored token, the callback receives the /auth response asynchronously. With
		// one, it is resolved at once on the caller's thread with {"token": ...} and a null code.
		if (token == null) {
			getAuthToken(new AlwaysCallback<JSONObject, Integer>() {
				@Override
				public void onAlways(State state,
						JSONObject data, Integer code) {
					callback.onAlways(state, data, code);
				}
			});
		} else {
			try {
				JSONObject authInfo = new JSONObject();
				authInfo.put("token", token);
				callback.onAlways(State.RESOLVED, authInfo, null);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Api用のリクエストを生成
	 */
	private Request generateApiRequest(String api, String method, String token, Object params)
	{
		Request request = new Request();
		if (method.equals("POST")) {
			// Any other string leaves the Request default.
			request.method = Http.METHOD_POST;
		} else if (method.equals("GET")) {
			request.method = Http.METHOD_GET;
		} else if (method.equals("PUT")) {
			request.method = Http.METHOD_PUT;
		} else if (method.equals("DELETE")) {
			request.method = Http.METHOD_DELETE;
		}
		if (token != null) {
			// Omitted when token is null, as for /auth.
			request.headers.add(new Param("Authentication-Token", token));
		}
		if (params != null) {
			if (params instanceof Bundle) {
				Bundle bundle = (Bundle) params;
				// Each Bundle entry becomes a request parameter as text, with null values sent as
				// "". A JSONObject goes out as the raw body, and any other params type is ignored.
				for(String key: bundle.keySet()) {
					String value = (bundle.get(key) == null) ? "" : bundle.get(key).toString();
					request.params.add(new Param(key, value));
				}
			} else if (params instanceof JSONObject) {
				request.body = params.toString();
			}
		}
		// Added in every case, after any token header.
		request.headers.add(new Param("Accept", "application/json"));
		request.url = getServerURL() + api;
		return request;
	}

	/**
	 * 認証トークン付きAPIを実行
	 */
	protected void apiWithToken(final String api, final String method, final Object params, final AlwaysCallback<JSONObject, Integer> alwaysCallback)
	{
		// Retries once on a 403/420 body status by default.
		apiWithToken(api, method, params, true, alwaysCallback);
	}

	/**
	 * 認証トークン付きAPIを実行
	 */
	protected void apiWithToken(final String api, final String method, final Object params, final boolean retryable, final AlwaysCallback<JSONObject, Integer> alwaysCallback)
	{
		token(new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(State state,
					JSONObject data, Integer code) {
				if (state == State.RESOLVED) {
					// Passes getToken() rather than data, reading the token that token() has just
					// stored or found.
					api(api, method, getToken(), params, retryable, alwaysCallback);
				} else {
					// A failed token fetch goes straight to the caller with its state and code;
					// the API call is never sent.
					alwaysCallback.onAlways(state, data, code);
				}
			}
		});
	}

	/**
	 * APIを実行
	 */
	protected void api(final String api, final String method, String token, final Object params, final AlwaysCallback<JSONObject, Integer> alwaysCallback)
	{
		api(api, method, token, params, true, alwaysCallback);
	}

	/**
	 * APIを実行
	 */
	protected void api(final String api, final String method, String token, final Object params, final boolean retryable, final AlwaysCallback<JSONObject, Integer> alwaysCallback)
	{
		Request request = generateApiRequest(api, method, token, params);
		Leonis.httpObject.request(request, new StringResponseHandler() {
			@Override
			public void onFinish(Response response) {
				//サーバー日付を更新
				if (response.headers != null && response.headers.containsKey("Date")) {
					setServerDate(response.headers.get("Date").toString());
				}
				// Only HTTP 200 is parsed. The status code checked next is the one inside the JSON
				// body, not the HTTP code.
				if (response.code == 200) {
					String body = (String)response.value;
					JSONObject result;
					try {
						result = new JSONObject(body);
						int statusCode = result.getJSONObject("status").getInt("code");
						// On a 403 or 420 body status, the token is dropped and the whole call is
						// sent again with a new token, once, as apiSync does.
						if ((statusCode == 403 || statusCode == 420) && retryable) {
							resetToken();
							// apiWithToken fetches a new token because resetToken just removed the
							// old one. Passing false stops a second 403/420 from looping.
							apiWithToken(api, method, params, false, alwaysCallback);
						} else {
							// Any other body status, error codes included, resolves; callers read
							// status.code themselves.
							alwaysCallback.onAlways(State.RESOLVED, result, null);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						// A body that is not JSON or has no status is rejected with the HTTP code.
						alwaysCallback.onAlways(State.REJECTED, null, response.code);
					}
				} else {
					// Non-200 responses reject with the HTTP code and null data.
					alwaysCallback.onAlways(State.REJECTED, null, response.code);
				}
			}
		});
	}

	/**
	 * APIを同期で実行
	 */
	protected JSONObject apiSyncWithToken(String api, String method, Bundle params)
	{
		// May return null when /auth fails; the request is then sent without the token header.
		String token = getAuthenticationToken();
		return apiSync(api, method, token, params);
	}

	/**
	 * APIを同期で実行
	 */
	protected JSONObject apiSync(String api, String method, String token, Object params)
	{
		return apiSync(api, method, token, params, true);
	}

	/**
	 * APIを同期で実行
	 */
	protected JSONObject apiSync(String api, String method, String token, Object params, boolean retryable)
	{
		JSONObject result = null;

		Request request = generateApiRequest(api, method, token, params);
		// Blocks the calling thread until the response arrives.
		Response response = Leonis.httpObject.requestSync(request, StringResponseHandler.getInstance());
		if (response.code == 200) {
			String body = (String) response.value;
			try {
				result = new JSONObject(body);
				int statusCode = result.getJSONObject("status").getInt("code");
				// As on the async path, this retries once. The second call
				// passes retryable=false, so a repeat 403 or 420 is returned as is.
				if ((statusCode == 403 || statusCode == 420) && retryable) {
					resetToken();
					String newAuthToken = getAuthenticationToken();
					if (newAuthToken == null) {
						// When no new token can be had, the original 403/420 body is returned.
						return result;
					}
					return apiSync(api, method, newAuthToken, params, false);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		// Null for non-200 or non-JSON bodies. A JSON body without a status is parsed before the
		// lookup throws, so it is returned as is.
		return result;
	}

	/**
	 * SharedPreferencesから認証トークンを取得
	 */
	protected String getToken()
	{
		// Null both before the first /auth and after resetToken.
		return PreferenceManager.getDefaultSharedPreferences(applicationContext).getString("LeonisToken", null);
	}

	/**
	 * SharedPreferencesに認証トークンを設定
	 */
	protected void setToken(String token)
	{
		SharedPreferences.Editor preferencesEdit = PreferenceManager.getDefaultSharedPreferences(applicationContext).edit();
		preferencesEdit.putString("LeonisToken", token);
		// Synchronous write, so the token is readable as soon as this returns.
		preferencesEdit.commit();
	}

	/**
	 * アプリケーションキーを取得
	 */
	public String getApplicationKey()
	{
		return APPLICATION_KEY;
	}

	/**
	 * 同期で認証トークンを取得
	 */
	public String getAuthenticationToken() {
		String token = null;
		try {
			// One permit serializes token fetches: a second caller waits here, then finds the
			// token the first stored and returns early without another /auth.
			tokenSynchronizer.acquire();
			token = getToken();
			if (token != null) {
				// Released before the early return, so the permit is not held once a token exists.
				tokenSynchronizer.release();
				return token;
			}
			Bundle params = new Bundle();
			String uid = uid();
			String deviceId = getDeviceUdid();
			params.putString("uid", uid);
			params.putString("device_id", deviceId);
			params.putString("application_key", APPLICATION_KEY);

			// The token field is null here, so /auth goes out without an Authentication-Token
			// header.
			// Not retryable: a retry would ask for a token again and wait on the semaphore held here.
			JSONObject response = apiSync("/auth", "POST", null, params, false);
			if (response == null) {
				// A failed /auth leaves no stored token.
				setToken(null);
			} else {
				try {
					// A response without "token", such as an error body, throws, and the stored
					// value stays null.
					setToken(response.getString("token"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			// Re-read so the returned value matches what is stored.
			token = getToken();
			tokenSynchronizer.release();
		} catch (InterruptedException e) {
			// When interrupted while waiting, no permit was taken and null is returned.
			e.printStackTrace();
		}
		return token;
	}

	private String getDeviceUdid() {
		String deviceId = null;
		OpenUDID_manager.sync(applicationContext);
		if (OpenUDID_manager.isInitialized()) {
			// Left-pads the ID with zeros to 16 characters: a 13-character ID gets three leading
			// zeros, and longer IDs are unchanged. Null when OpenUDID has not finished
			// initializing.
			deviceId = String.format("%16s", OpenUDID_manager.getOpenUDID()).replace(' ', '0');
		}
		return deviceId;
	}

	public String uid() {
		String result;
		// A stored external UID takes precedence over the device ID.
		if (externalUid != null) {
			result = externalUid;
		} else {
			result = getDeviceUdid();
		}
		return result;
	}

	/**
	 * 非同期で認証トークンを取得
	 */
	public void authenticationToken(final LeonisListener listener)
	{
		final AlwaysCallback<JSONObject, Integer> callback = new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(State state,
					JSONObject data, Integer code) {
				if (state == State.RESOLVED) {
					try {
						Map<String, Object> callbackParams = new HashMap<String, Object>();
						// Read from preferences rather than from data, so it reflects what token()
						// stored.
						callbackParams.put("token", getToken());
						// When a token was already stored, data is just {"token": ...} with no
						// status, so the listener receives the token only.
						if (data.has("status")) {
							LeonisStatus leonisStatus = new LeonisStatus(data.getJSONObject("status"));
							callbackParams.put("status", leonisStatus);
						}
						if (listener != null) {
							listener.onDone(callbackParams);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (listener != null) {
						listener.onFail(code);
					}
				}
			}
		};
		//トークンを取得
		token(callback);
	}

	/**
	 * 認証トークンを取得
	 */
	private void getAuthToken(final AlwaysCallback<JSONObject, Integer> callback) 
	{
		Bundle params = new Bundle();
		String uid = uid();
		params.putString("uid", uid);
		// Unlike getAuthenticationToken, this sends uid() as device_id as well.
		params.putString("device_id", uid);
		params.putString("application_key", APPLICATION_KEY);
		// Not retryable: a retry would come back here for a token.
		api("/auth", "POST", null, params, false, new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(State state, JSONObject data, Integer code) {
				if (state == State.RESOLVED) {
					try {
						LeonisStatus leonisStatus = new LeonisStatus(data.getJSONObject("status"));
						String token = null;
						// A token is kept only when status.code is 0; any other code stores null.
						if (leonisStatus.getCode() == 0) {
							token = data.getString("token");
						}
						setToken(token);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// Called in every case once the response is handled, whatever the state or parse
				// outcome.
				callback.onAlways(state, data, code);
			}
		});
	}

	// 汎用設定の設定
	public void setEndUserExtension(String section, String key, String value, final LeonisListener listener)
	{
		// The three values go out as separate request parameters in one POST.
		Bundle bundle = new Bundle();
		bundle.putString("section", section);
		bundle.putString("key", key);
		bundle.putString("value", value);
		apiWithToken("/end_user_extensions", "POST", bundle, new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(State state,
					JSONObject data, Integer code) {
				if (state == State.RESOLVED) {
					try {
						Map<String, Object> callbackParams = new HashMap<String, Object>();
						LeonisStatus leonisStatus = new LeonisStatus(data.getJSONObject("status"));
						callbackParams.put("status", leonisStatus);
						if (listener != null) {
							listener.onDone(callbackParams);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (listener != null) {
						listener.onFail(code);
					}
				}
			}
		});
	}
	public void addEndUserExtensions(JSONObject resources, final LeonisListener listener)
	{
		Bundle params = new Bundle();
		// The whole resources object is sent as a single string parameter named "resources", not
		// as the request body.
		params.putString("resources", resources.toString());
		apiWithToken("/end_user_extensions", "POST", params, new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(State state, JSONObject data, Integer code) {
				if (state == State.RESOLVED) {
					try {
						Map<String, Object> callbackParams = new HashMap<String, Object>();
						LeonisStatus leonisStatus = new LeonisStatus(data.getJSONObject("status"));
						callbackParams.put("status", leonisStatus);
						if (listener != null) {
							listener.onDone(callbackParams);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (listener != null) {
						listener.onFail(code);
					}
				}
			}
		});
	}

	//汎用設定の削除
	public void removeEndUserExtension(String section, String key, final LeonisListener listener)
	{
		// Only section and key are sent to identify the entry to delete.
		Bundle bundle = new Bundle();
		bundle.putString("section", section);
		bundle.putString("key", key);
		apiWithToken("/end_user_extensions", "DELETE", bundle, new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(State state,
					JSONObject data, Integer code) {
				if (state == State.RESOLVED) {
					try {
						Map<String, Object> callbackParams = new HashMap<String, Object>();
						LeonisStatus leonisStatus = new LeonisStatus(data.getJSONObject("status"));
						callbackParams.put("status", leonisStatus);
						if (listener != null) {
							listener.onDone(callbackParams);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (listener != null) {
						listener.onFail(code);
					}
				}
			}
		});
	}
	public void removeEndUserExtensions(JSONObject resources, final LeonisListener listener)
	{
		Bundle params = new Bundle();
		// Same "resources" string parameter as addEndUserExtensions, sent with DELETE.
		params.putString("resources", resources.toString());
		apiWithToken("/end_user_extensions", "DELETE", params, new AlwaysCallback<JSONObject, Integer>() {
			@Override
			public void onAlways(State state, JSONObject data, Integer code) {
				if (state == State.RESOLVED) {
					try {
						Map<String, Object> callbackParams = new HashMap<String, Object>();
						LeonisStatus leonisStatus = new LeonisStatus(data.getJSONObject("status"));
						callbackParams.put("status", leonisStatus);
						if (listener != null) {
							listener.onDone(callbackParams);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					if (listener != null) {
						listener.onFail(code);
					}
				}
			}
		});
	}

	/**
	 * コールバック用インターフェース
	 */
	public interface LeonisListener {
		/**
		 * The map holds "status" as a LeonisStatus, and in authenticationToken also "token".
		 */
		public void onDone(Map<String, Object> params);
		/**
		 * Gets the code from a rejected call, which is the HTTP code for non-200 responses and
		 * bodies that fail to parse.
		 */
		public void onFail(Integer resCode);
	}

}

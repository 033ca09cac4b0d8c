/*
 * Runs one HTTP exchange per task in the background, choosing method, body and success rules from
 * the task's type string. Task.run wraps a new task in an AsyncTaskManager, which sets the tracker
 * and executes it. doInBackground may load the order file caches and may answer read types from an
 * in-memory cache. Otherwise it sends the request with a cookie store shared by all tasks and
 * records the status and body. onPostExecute caches read answers, frees the URL, leaves the
 * running list and reports success or failure to the manager. webCache, cookieStore and running
 * are static state shared by every task.
 */
package ru.prinenia.Threads;

import android.os.AsyncTask;
import android.support.annotation.NonNull;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.RedirectHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import ru.prinenia.Files.FileTools;
import ru.prinenia.Files.Login;
import ru.prinenia.Files.OrderFavorites;
import ru.prinenia.ListAdapters.OrderItem;
import ru.prinenia.Target;

/**
 * Асинхронная задача.
 */
public final class Task extends AsyncTask<Void, String, Void> implements Target, RedirectHandler {
	public static final String CATALOG = "catalog";
	public static final String DETAIL_ORDER = "detail_order";
	public static final String LOGIN = "login";
	public static final String ORDERS = "orders";
	public static final String ORDERS_FAV = "orders_fav";
	public static final String GCM_REG = "gcm_reg";
	public static final String GCM_UNREG = "gcm_unreg";
	public static final String CATALOG_MORE = "catalog_more";
	public static final String ORDERS_MORE = "orders_more";
	public static final String PRODUCT = "product";
	public static final String DETAIL_PRODUCT_CHAR = "detail_product_char";
	public static final String DETAIL_PRODUCT_IMGS = "detail_product_imgs";
	public static final String CHANGE_ORDER = "change_order";
	public static final String CREATE_ORDER = "create_order";
	public static final String UPDATE_ORDER = "update_order";
	public static final String CREATE_PRODUCT = "create_product";
	public static final String UPDATE_PRODUCT = "update_product";
	public static final String UPDATE_VARIANT = "update_variant";
	public static final String PROD_IMG_DEL = "prod_img_del";
	public static final String PROD_IMG_EDIT = "prod_img_edit";
	public static final String PROD_IMG_ADD = "prod_img_add";
	public static final String ACCOUNT_INFO = "account_info";
	public static final String BILLING_INFO = "billing_info";
	public static final String FIELDS = "fields";
	public static final String GET_CURRENCY = "get_currency";
	public static final String ACCOUNT_COUNTRIES = "account_countries";
	public static final String PAYMENT_GATEWAYS = "payment_gateways";
	public static final String DELIVERY_VARIANTS = "delivery_variants";
	public static final String ORDER_VIEWS = "order_views";
	public static final String THEMES = "themes";
	public static final String REGISTER = "register";
	public static final String DASHBOARD = "dashboard";
	public static final String CLIENTS = "clients";

	/**
	 * Response bodies keyed by URL and shared by all tasks. An empty string counts as no entry, so
	 * storing "" never serves a cached answer.
	 */
	private static final Properties webCache = new Properties();
	/**
	 * Set by AsyncTaskManager before execution; onPostExecute reports through it, so it must not
	 * be null by then.
	 */
	private AsyncTaskManager mProgressTracker;
	private final String url;
	@NonNull
	private final String taskType;

	/**
	 * httpError is set on an unaccepted status or an IOException, and onComplete receives its
	 * inverse as the success flag. fromCache is true when the answer came from webCache.
	 */
	private boolean httpError, fromCache, fromFile;
	/**
	 * Stays 0 when the answer came from the cache or when execute threw before any response
	 * arrived.
	 */
	private int httpStatus;
	/**
	 * Starts empty; both the redirect handler and the response body append to it.
	 */
	private String answer = "";
	/**
	 * Form pairs posted for GCM_REG, GCM_UNREG, REGISTER and CHANGE_ORDER.
	 */
	private final List<NameValuePair> postData;
	/**
	 * JSON body for the create and update types. For PROD_IMG_DEL its presence only adds JSON
	 * headers.
	 */
	private final String postString;
	private final String subdomen;
	/**
	 * Shared by every task's HTTP client. It is seeded once with Login's cookies and then reused,
	 * so later requests carry cookies set by earlier responses.
	 */
	public static CookieStore cookieStore;
	/**
	 * runTask adds to this list; onPostExecute, onCancelled and cleanImageTasks remove from it.
	 */
	public static final ArrayList<Task> running = new ArrayList<>();

	/**
	 * Private, so tasks are made only through run, which hands each one straight to a new
	 * AsyncTaskManager.
	 */
	private Task(String url, @NonNull String taskType, List<NameValuePair> postData, String postString, String subdomen) {
		this.url = url;
		this.taskType = taskType;
		this.postData = postData;
		this.postString = postString;
		this.subdomen = subdomen;
	}

	public String getTaskAnswer() {
		return answer;
	}

	@NonNull
	public String getTaskType() {
		return taskType;
	}

	public int getTaskResult_httpStatus() {
		return httpStatus;
	}

	public String getTaskResult_url() {
		return url;
	}

	public boolean getTaskResult_fromCache() {
		return fromCache;
	}

	public boolean getTaskResult_fromFile() {
		return fromFile;
	}

	public String getTaskResult_subdomen() {
		return subdomen;
	}

	public static void run(AsyncTaskManager.OnTaskCompleteListener listener, String url, @NonNull String taskType, List<NameValuePair> postData, String postString, String subdomen){
		// The manager's constructor does the starting. The task keeps the new manager as its
		// tracker, so the result of this expression is not stored here.
		new AsyncTaskManager(listener, new Task(url, taskType, postData, postString, subdomen));
	}

	public void setProgressTracker(AsyncTaskManager progressTracker) {
		mProgressTracker = progressTracker;
	}

	@Override
	protected void onCancelled() {
		// A cancelled task gets no onPostExecute, so its URL and its running-list entry are
		// released here instead.
		AsyncTaskManager.urlFree(url);
		running.remove(this);
		super.onCancelled();
	}

	@Override
	protected Void doInBackground(Void... arg) {
		// Only the LOGIN branch below reads these credentials.
		final Login.LoginData loginData = Login.getLoginData();

		// A type not listed here, such as ORDERS_FAV, does no work and finishes with an empty
		// answer and no error.
		switch (taskType) {
			case DASHBOARD:
			case CATALOG:
			case DETAIL_ORDER:
			case CLIENTS:
			case CATALOG_MORE:
			case PRODUCT:
			case DETAIL_PRODUCT_CHAR:
			case DETAIL_PRODUCT_IMGS:
			case UPDATE_PRODUCT:
			case CREATE_PRODUCT:
			case PROD_IMG_ADD:
			case PROD_IMG_EDIT:
			case PROD_IMG_DEL:
			case UPDATE_VARIANT:
			case LOGIN:
			case REGISTER:
			case THEMES:
			case GCM_REG:
			case GCM_UNREG:
			case ORDERS:
			case ORDERS_MORE:
			case CHANGE_ORDER:
			case FIELDS:
			case ACCOUNT_INFO:
			case BILLING_INFO:
			case GET_CURRENCY:
			case DELIVERY_VARIANTS:
			case ACCOUNT_COUNTRIES:
			case PAYMENT_GATEWAYS:
			case ORDER_VIEWS:
			case CREATE_ORDER:
			case UPDATE_ORDER:
				if (taskType.equals(ORDERS)) {
					// For ORDERS, favorites are fetched, and the new and all order lists are read
					// from their files into memory when not already cached.
					OrderFavorites.fetch();
					if (OrderFavorites.getFileCacheList(TYPE_ORDERS_NEW) == null) OrderFavorites.setFileCacheList(TYPE_ORDERS_NEW, OrderItem.parseFromXml(FileTools.getContentFromFile(TYPE_ORDERS_NEW)));
					if (OrderFavorites.getFileCacheList(TYPE_ORDERS_ALL) == null) OrderFavorites.setFileCacheList(TYPE_ORDERS_ALL, OrderItem.parseFromXml(FileTools.getContentFromFile(TYPE_ORDERS_ALL)));
				}

				// Only these read types may be served from the in-memory cache; every other type
				// always goes to the network.
				if (taskType.equals(ORDERS)
						|| taskType.equals(ORDERS_MORE)
						|| taskType.equals(CATALOG)
						|| taskType.equals(CATALOG_MORE)
						|| taskType.equals(PRODUCT)
						|| taskType.equals(DETAIL_PRODUCT_CHAR)
						|| taskType.equals(DETAIL_PRODUCT_IMGS)
						|| taskType.equals(FIELDS)
						|| taskType.equals(DELIVERY_VARIANTS)
						|| taskType.equals(ACCOUNT_COUNTRIES)
						|| taskType.equals(PAYMENT_GATEWAYS)
						|| taskType.equals(ORDER_VIEWS)) {
					answer = webCache.getProperty(url, "");
					if (!answer.isEmpty()) fromCache = true;
				}

				if (answer.isEmpty()) {
					try {
						final DefaultHttpClient httpClient = new DefaultHttpClient();
						// Both the connection wait and the read wait are limited to HTTP_TIMEOUT.
						HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), HTTP_TIMEOUT);
						HttpConnectionParams.setSoTimeout(httpClient.getParams(), HTTP_TIMEOUT);
						httpClient.setRedirectHandler(new DefaultRedirectHandler() {
							@Override
							public URI getLocationURI(HttpResponse response, HttpContext context) throws ProtocolException {
								// Each redirect's Location headers are appended to answer before
								// the redirect is followed, so a redirected response's text begins
								// with them.
								answer += Arrays.toString(response.getHeaders("Location")) + "\n";
								return super.getLocationURI(response, context);
							}
						});

						// The lock ensures only the first client to arrive seeds the shared store,
						// even with several tasks running on the pool at once.
						synchronized (Task.class) {
							if (cookieStore == null) {
								cookieStore = httpClient.getCookieStore();
								for (Cookie cookie : Login.getCookieList()) cookieStore.addCookie(cookie);
							} else
								httpClient.setCookieStore(cookieStore);
						}

						// All four requests are built. The switch below sets a body or headers on
						// the relevant one, and the next switch executes only that one.
						final HttpPost httpPost = new HttpPost(url);
						httpPost.setHeader("User-Agent", "droid-app");

						final HttpGet httpGet = new HttpGet(url);
						httpGet.setHeader("User-Agent", "droid-app");

						final HttpPut httpPut = new HttpPut(url);
						httpPut.setHeader("User-Agent", "droid-app");

						final HttpDelete httpDelete = new HttpDelete(url);
						httpDelete.setHeader("User-Agent", "droid-app");

						switch (taskType) {
							case LOGIN:
								final List<NameValuePair> loginPostData = new ArrayList<>();
								loginPostData.add(new BasicNameValuePair("email", loginData.login));
								loginPostData.add(new BasicNameValuePair("password", loginData.password));
								// Credentials are posted as URL-encoded form fields "email" and
								// "password".
								httpPost.setEntity(new UrlEncodedFormEntity(loginPostData, "UTF-8"));
								break;
							case GCM_REG:
							case GCM_UNREG:
							case REGISTER:
							case CHANGE_ORDER:
								if (postData != null) httpPost.setEntity(new UrlEncodedFormEntity(postData, "UTF-8"));
								break;
							case CREATE_PRODUCT:
							case CREATE_ORDER:
							case PROD_IMG_ADD:
								if (postString != null) {
									httpPost.setHeader("Content-Type", "application/json");
									httpPost.setHeader("Accept", "application/json");
									httpPost.setEntity(new StringEntity(postString, "UTF-8"));
								}
								break;
							case UPDATE_PRODUCT:
							case UPDATE_ORDER:
							case PROD_IMG_EDIT:
							case UPDATE_VARIANT:
								if (postString != null) {
									httpPut.setHeader("Content-Type", "application/json");
									httpPut.setHeader("Accept", "application/json");
									httpPut.setEntity(new StringEntity(postString, "UTF-8"));
								}
								break;
							case PROD_IMG_DEL:
								// Only headers are set for a delete; no body is attached.
								if (postString != null) {
									httpDelete.setHeader("Content-Type", "application/json");
									httpDelete.setHeader("Accept", "application/json");
								}
								break;
						}

						// Выполнение запроса
						final HttpResponse httpResponse;
						switch (taskType) {
							case LOGIN:
							case GCM_REG:
							case GCM_UNREG:
							case CHANGE_ORDER:
							case CREATE_ORDER:
							case CREATE_PRODUCT:
							case PROD_IMG_ADD:
							case REGISTER:
								httpResponse = httpClient.execute(httpPost);
								break;
							case UPDATE_ORDER:
							case UPDATE_PRODUCT:
							case PROD_IMG_EDIT:
							case UPDATE_VARIANT:
								httpResponse = httpClient.execute(httpPut);
								break;
							case PROD_IMG_DEL:
								httpResponse = httpClient.execute(httpDelete);
								break;
							default:
								// Every type not listed above, including all the read types, is
								// sent as GET.
								httpResponse = httpClient.execute(httpGet);
								break;
						}

						httpStatus = httpResponse.getStatusLine().getStatusCode();

						// Accepted outcomes are: 200 or 201; LOGIN with status 0 once a redirect
						// has written to answer; 422 for CREATE_ORDER; and any status for
						// UPDATE_ORDER, CREATE_PRODUCT, UPDATE_PRODUCT and UPDATE_VARIANT.
						// Example: an UPDATE_PRODUCT answered with 404 keeps its body and
						// httpError stays false, so the caller sees the 404 only through
						// getTaskResult_httpStatus.
						if (httpStatus == 200
								|| httpStatus == 201
								|| (httpStatus == 0 && taskType.equals(LOGIN) && !answer.isEmpty()) // это переход по редиректу на авторизацию
								|| (httpStatus == SC_UNPROCESSABLE_ENTITY_422 && taskType.equals(Task.CREATE_ORDER))
								|| taskType.equals(UPDATE_ORDER)
								|| taskType.equals(CREATE_PRODUCT)
								|| taskType.equals(UPDATE_PRODUCT)
								|| taskType.equals(UPDATE_VARIANT)) {
							final HttpEntity httpEntity = httpResponse.getEntity();
							// The body is decoded as windows-1251 and appended after any redirect
							// text already in answer.
							if (httpEntity != null)
								answer += EntityUtils.toString(httpEntity, "windows-1251");
						} else httpError = true;
					} catch (IOException e) {
						e.printStackTrace();
						// The failure is reported through httpError rather than thrown, and answer
						// keeps any redirect text gathered so far.
						httpError = true;
					}
				}
				break;
		}
		return null;
	}

	/**
	 * Кэширует ответ для части типов задач и сообщает менеджеру о результате
	 */
	@Override
	protected void onPostExecute(Void result) {
		// These eight types are cached whatever the outcome. An empty answer is stored as "" and
		// therefore still counts as a miss on the next request.
		if (taskType.equals(ORDERS)
				|| taskType.equals(ORDERS_MORE)
				|| taskType.equals(CATALOG)
				|| taskType.equals(CATALOG_MORE)
				|| taskType.equals(PRODUCT)
				|| taskType.equals(DETAIL_PRODUCT_CHAR)
				|| taskType.equals(DETAIL_PRODUCT_IMGS)
				|| taskType.equals(ORDER_VIEWS)) webCache.put(url, answer);

		// The URL is freed and the list entry removed before the manager is told, so a listener
		// that restarts the same URL at once is not blocked.
		AsyncTaskManager.urlFree(url);
		running.remove(this);
		// Answers served from the cache always report success, because httpError is never set on
		// that path.
		mProgressTracker.onComplete(this, !httpError);
		cancel(true);
	}

	public static boolean webCacheContains(String url) {
		// True only when a non-empty answer is stored for the URL.
		return !webCache.getProperty(url, "").isEmpty();
	}

	public static void flushWebCache() {
		// After this, every read-type request goes to the network until new answers are cached.
		webCache.clear();
	}

	public boolean isGCM_UNREG() {
		return GCM_UNREG.equals(getTaskType());
	}

	public boolean isGCM_REG() {
		return GCM_REG.equals(getTaskType());
	}

	@Override
	public boolean isRedirectRequested(HttpResponse httpResponse, HttpContext httpContext) {
		// As a RedirectHandler the task declines every redirect; the client in doInBackground is
		// given its own separate handler.
		return false;
	}

	@Override
	public URI getLocationURI(HttpResponse httpResponse, HttpContext httpContext) throws ProtocolException {
		return null;
	}
}

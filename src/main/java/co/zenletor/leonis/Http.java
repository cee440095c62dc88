/*
 * Sends HTTP requests through Apache HttpClient on AsyncTask worker threads and returns a filled
 * Response. A caller fills a Request and passes it with a ResponseHandlerBase to request, which is
 * asynchronous, or to requestSync, which blocks. Each call copies the Request into a new
 * HttpRequest task. That task builds the body and verb, adds headers and timeouts, and executes
 * the call. The handler turns a 200 body into Response.value. For asynchronous calls,
 * onPostExecute posts the Response in a Message, and handleMessage passes it to onFinish. The
 * instance's requests list is the shared state: only tasks still in it deliver a result, and
 * onStop cancels them.
 */
package co.zenletor.leonis;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.SSLCertificateSocketFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.Header;
import org.apache.http.HeaderIterator;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicHeaderIterator;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class Http {

	
	//model
	public static class Request {
		/**
		 * Request fields are copied into an HttpRequest by request or requestSync. method takes a
		 * METHOD_ constant, and any other value is sent as GET.
		 */
		public String url = null;
		/**
		 * A non-empty params list overrides body. For GET it becomes the query string; for the
		 * other verbs it becomes a form-encoded entity.
		 */
		public List<Param> params = new ArrayList<Param>();
		public String body = null;
		public List<Param> headers = new ArrayList<Param>();
		public int method;		
	}
	//model
	public static class Response implements Serializable {
		/**
		 * Response is Serializable so that onPostExecute can put it into a Bundle with
		 * putSerializable.
		 */
		private static final long serialVersionUID = 1L;
		
		/**
		 * If the URL cannot be parsed, code stays 0 and value stays "UNKNOWN". On a caught
		 * exception, code is 0 and value names the exception class, e.g. "SocketTimeoutException".
		 */
		public Integer code = 0;
		public Object value = "UNKNOWN";
		/**
		 * Stays null unless the server answered. If a header name repeats, only its last value is
		 * kept.
		 */
		public Map<String, Object> headers = null;
	}
	//model
	public static class Param {
		public static final int TYPE_STRING = 1;
		public static final int TYPE_IMAGE = 2;
		
		private String key;
		private String value;		
		public Param(String key, String value) {
			this.key = key;
			this.value = value;
		}
	}
	//model
	public abstract static class ResponseHandlerBase extends Handler {
		
		/**
		 * Runs on the Handler's thread and reads the Response that onPostExecute stored under the
		 * same "http_response" key. Anything onFinish throws is printed, not propagated.
		 */
		@Override
		public void handleMessage(Message msg) {
			try {
				onFinish((Response)msg.getData().get("http_response"));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Called on the worker thread, and only for status 200. Its return value becomes
		 * Response.value.
		 */
		public abstract Object createObjectFromResponse(org.apache.http.HttpResponse response);

		
		/**
		 * Reached only for tasks started by request, never for requestSync.
		 */
		public abstract void onFinish(Response response);
	}
	
	
	//creates a new instance on every call.
	public static Http getInstance() {
		// Every call yields an independent controller with its own requests list, so onStop
		// cancels only the tasks started through that same instance.
		Http controller = new Http();
		controller.requests = new ArrayList<AsyncTask<Void, Void, DefaultHttpClient>>();
		return controller;
	}
	private Http() {
	}
	
	
	/**
	 * Returns milliseconds although setTimeout takes seconds, e.g. setTimeout(5) makes this return
	 * 5000.
	 */
	public int getTimeout() {
		return socketTimeout;
	}
	
	public void setTimeout(int sec) {
		this.connectionTimeout = sec * 1000;
		this.socketTimeout = sec * 1000;	
	}
	
	// == public fields
	public static final int METHOD_GET = 0;
	public static final int METHOD_POST = 1;
	public static final int METHOD_PUT = 2;
	public static final int METHOD_DELETE = 3;
	/**
	 * Registry filled by request. onPostExecute and onCancelled both remove a task from it, and a
	 * task missing from it never notifies its handler.
	 */
	public List<AsyncTask<Void, Void, DefaultHttpClient>> requests;
	// == private fields
	private boolean debug = false;
	/**
	 * Both timeouts default to 10000 ms until setTimeout is called.
	 */
	private int connectionTimeout  = 10 * 1000;
	private int socketTimeout  = 10 * 1000;
	
	
	
	
	// == public methods
	public void setDebug(boolean debugFlg) {
		this.debug = debugFlg;
	}
	public boolean getDebug() {
		return debug;
	}
	
	// runs one request in the background
	private class HttpRequest extends AsyncTask<Void, Void, DefaultHttpClient> {

		/**
		 * Supplies the debug flag, the timeouts and the requests list to the task.
		 */
		private Http owner = null; // == owner
		private String url = null;
		private List<Param> params = new ArrayList<Param>();
		private String body = null;
		private List<Param> headers = new ArrayList<Param>();
		private ResponseHandlerBase handler = null;
		private int method;
		/**
		 * Filled in doInBackground. requestSync reads it after being interrupted, and
		 * onPostExecute sends it to the handler.
		 */
		private Response ret = new Response();
		/**
		 * Holds the requestSync caller's thread; interrupting it ends that caller's sleep loop.
		 */
		private Thread interruptThread = null;
		
		/* DeleteのBody対応 */
		class HttpDeleteWithBody extends HttpEntityEnclosingRequestBase {
		    /**
		     * Builds on the entity-enclosing base so that DELETE can carry the same form or byte
		     * body as POST and PUT.
		     */
		    public static final String METHOD_NAME = "DELETE";
		    public String getMethod() { return METHOD_NAME; }

		    public HttpDeleteWithBody(final URI uri) {
		           super();
		           setURI(uri);
		    }
		}
		
		HttpRequest(Http httpController) {
			owner = httpController;
		}
		
		/**
		 * Kept as a field so that onCancelled can shut down its connection manager.
		 */
		DefaultHttpClient httpClient = null;
		
		@Override
		protected DefaultHttpClient doInBackground(Void... unused) {
			// If the URL is unparseable, the task returns null before building any request, and
			// ret keeps its defaults.
			URI uri = null;
			try {
				uri = new URI(url);
			} catch(URISyntaxException e) {
				e.printStackTrace();
				// wake up a waiting requestSync caller
				if(interruptThread != null) {
					interruptThread.interrupt();
				}
				return null;
			}
			
			HttpEntity entity = null;
			List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
            // Params take precedence over body. For example, params a=1 together with body "x"
            // sends only a=1.
            if(params != null && params.size() > 0) {
            	for(Param p:params) {
            		nameValuePairs.add(new BasicNameValuePair(p.key, p.value.toString()));
            	}
            	try {
					entity = new UrlEncodedFormEntity(nameValuePairs, "utf-8");	            	 
				} catch(UnsupportedEncodingException e) {
					e.printStackTrace();
				}	            		
	        } else if(body != null) {
				try {
					// Sends the raw body as UTF-8 bytes; no content type is set here.
					entity = new ByteArrayEntity(body.getBytes("UTF8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			
			HttpUriRequest request = null;
			switch(method) {
			case METHOD_POST:
				HttpPost post = new HttpPost(uri);
				post.setEntity(entity);
				request = post;
				break;
			case METHOD_PUT:
				HttpPut put = new HttpPut(uri);
				put.setEntity(entity);
				request = put;
				break;
			case METHOD_DELETE:	
				HttpDeleteWithBody delete = new HttpDeleteWithBody(uri);
				delete.setEntity(entity);
				request = delete;
				break;
			case METHOD_GET: 
			default:
				if(nameValuePairs.size() > 0) {					
					try {
						uri = new URI(url + (uri.getRawQuery() == null ? "?" : "&") + URLEncodedUtils.format(nameValuePairs, "utf-8"));
						params = null;
					} catch(URISyntaxException e) {
						e.printStackTrace();
					}
				}
				request = new HttpGet(uri);
				break;
			}
			
			/* debug start */
			if(owner.debug) {
				System.out.println("Http:URL:" + request.getURI().toString());
				if(params != null && params.size() > 0) {
					for(Param p:params) {
						System.out.println("Http:params:" + p.key + ":" + p.value);
					}
				}
				if(body != null) {
					System.out.println("Http:body:" + body);
				}
				if(headers != null && headers.size() > 0) {
					for(Param h:headers) {
						System.out.println("Http:headers:" + h.key + ":" + h.value);
					}
				}
			}
			/* debug end */
			
			
			// リクエストヘッダー追加.
			if(headers != null && headers.size() > 0) {	
		    	// Headers whose value is null are skipped.
		    	for(Param h:headers) {
		    		if(h.value != null) {
		    			request.addHeader(h.key, h.value);
		    		}
		    	}
	    	}
			
			// Added with addHeader after the caller's headers, so a caller-supplied Connection
			// header is sent alongside this one rather than replaced.
			request.addHeader("Connection", "Keep-Alive");

			HttpParams httpParameters = new BasicHttpParams();
			// 接続タイムアウト
			HttpConnectionParams.setConnectionTimeout(httpParameters, owner.connectionTimeout );
			// ソケットタイムアウト
			HttpConnectionParams.setSoTimeout(httpParameters, owner.socketTimeout);
			// Each request gets a new client, so no connections are shared between requests;
			// finally shuts it down.
			httpClient = new DefaultHttpClient(httpParameters);
			
			final SchemeRegistry schemeRegistry = httpClient.getConnectionManager().getSchemeRegistry();
			
			//http or https判定
			String scheme = uri.getScheme();
			// Any scheme other than https, or none, registers plain http on port 80. https uses the
			// platform SSL factory, with the socket timeout as its handshake timeout.
			if("https".equals(scheme)) {					
				schemeRegistry.register(new Scheme("https", SSLCertificateSocketFactory.getHttpSocketFactory(owner.socketTimeout, null), 443));
			} else {
				schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));	
			}
			
			try {
				HttpResponse response = httpClient.execute(request);
				
				ret.headers = new HashMap<String, Object>();
				HeaderIterator it = new BasicHeaderIterator(response.getAllHeaders(), null);
				while (it.hasNext()) {
					Header header = it.nextHeader();
					ret.headers.put(header.getName(), header.getValue());
				}
				
				
				ret.code = response.getStatusLine().getStatusCode();
				// Only status 200 goes to the handler. Other codes, such as 204, store the
				// "Status" header instead, which is null if the server sent none.
				if(ret.code == 200) {
					ret.value = handler.createObjectFromResponse(response);
				} else {
					ret.value = ret.headers.get("Status");
				}					
			} catch (ClientProtocolException e) {
				// Every failure sets code 0 and a value naming the exception. Subclasses are
				// caught before IOException so that each one keeps its own name.
				ret.code = 0;
				ret.value = "ClientProtocolException";
			} catch(ConnectTimeoutException e) {
				ret.code = 0;
				ret.value = "ConnectTimeoutException";
			} catch(SocketException e) {
				ret.code = 0;
				ret.value = "SocketException";
			} catch(SocketTimeoutException e) {
				ret.code = 0;
				ret.value = "SocketTimeoutException";
			} catch(SSLPeerUnverifiedException e) {
				ret.code = 0;
				ret.value = "SSLPeerUnverifiedException";
			} catch(UnknownHostException e) {
				ret.code = 0;
				ret.value = "UnknownHostException";
			} catch(SSLException e) {
				ret.code = 0;
				ret.value = "SSLException";
				e.printStackTrace();
			} catch (IOException e) {
				ret.code = 0;
				ret.value = "IOException";
				e.printStackTrace();
			} catch(Exception e) {
				ret.code = 0;
				ret.value = "Exception";
				e.printStackTrace();
			} finally {
				if(owner.debug) {
					System.out.println("Http:Response:code" + ret.code);
					System.out.println("Http:Response:value" + ret.value);
				}
				// Runs on every path. The client is shut down and ret is final before the waiting
				// thread is woken, so requestSync never returns a half-filled Response.
				if (httpClient != null) {
					try {
						httpClient.getConnectionManager().shutdown();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				
				if(interruptThread != null) {
					interruptThread.interrupt();
				}
				
			}
			
			return httpClient;
		}
		
		/**
		 * AsyncTask calls this after cancel instead of onPostExecute, and onPostExecute also calls
		 * it directly. It deregisters the task and shuts the client down again, and any exception
		 * from that shutdown is caught.
		 */
		protected void onCancelled() {
			if(owner.requests != null) {
				owner.requests.remove(this);
			}				
			if (httpClient != null) {
				try {	
				//クライアント接続(httpClient)の切断が必要
					httpClient.getConnectionManager().shutdown();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		@Override
		protected void onPostExecute(DefaultHttpClient httpClient) {
			
			// Tasks absent from requests send nothing. This covers requestSync tasks, which are
			// never added, and tasks already removed.
			if(owner.requests != null && owner.requests.contains(this)) {
				Message message = new Message();
				Bundle bundle = new Bundle();
				bundle.putSerializable("http_response", ret);
				message.setData(bundle);
				handler.sendMessage(message);
				onCancelled();
			}
		}
		
		
		
	}

	
	/**
	 * Blocks the calling thread, sleeping in 10 ms steps until the task interrupts it when it
	 * finishes. The task is never added to requests, so onStop cannot cancel it and onFinish is
	 * never called. The result arrives only as this return value, with its body built by
	 * createObjectFromResponse.
	 */
	public final Response requestSync(Request request, ResponseHandlerBase handler) {
		HttpRequest httpReq = new HttpRequest(this);
		httpReq.url = request.url;		
		httpReq.handler = handler;		
		if(request.params != null) {
			httpReq.params.addAll(request.params);
		}		
		if(request.body != null) {
			httpReq.body = request.body;
		}
		if(request.headers != null) {
			httpReq.headers.addAll(request.headers);
		}
		httpReq.method = request.method;		
		
		//手動解除が有る場合
		httpReq.interruptThread = Thread.currentThread();
		httpReq.execute();
		try {
			while(true) {
				Thread.sleep(10);
			}				
		} catch(InterruptedException e) {
		}		
		return httpReq.ret;
	}
	
	/**
	 * Returns at once. The result reaches handler.onFinish through a Message when the task
	 * finishes, unless onStop cancels the task first.
	 */
	public final void request(Request request, ResponseHandlerBase handler) {
		
		HttpRequest httpReq = new HttpRequest(this);
		httpReq.url = request.url;		
		httpReq.handler = handler;		
		if(request.params != null) {
			httpReq.params.addAll(request.params);
		}		
		if(request.body != null) {
			httpReq.body = request.body;
		}
		if(request.headers != null) {
			httpReq.headers.addAll(request.headers);
		}
		httpReq.method = request.method;		
		
		//手動解除が無い場合
		httpReq.interruptThread = null;
		requests.add(httpReq.execute());
	}
	
	/**
	 * Reads the body as UTF-8 text and returns null if parsing or reading fails.
	 */
	public abstract static class StringResponseHandler extends ResponseHandlerBase {
		@Override
		public Object createObjectFromResponse(org.apache.http.HttpResponse response) {

 		   try {
					return EntityUtils.toString(response.getEntity(),"UTF-8");
		       } catch (ParseException e) {
		       }  catch (IOException e) {
		       }
			return null;
		}
		
		/**
		 * Returns a handler with an empty onFinish, which fits requestSync, where only the
		 * returned Response is used.
		 */
		public static final StringResponseHandler getInstance() {
			return new StringResponseHandler() {
				@Override
				public void onFinish(Response response) {
				}
			};
	    }	
	}
	
	/**
	 * Returns the raw body bytes, or null if reading fails.
	 */
	public abstract static class ByteResponseHandler extends ResponseHandlerBase {
		@Override
		public Object createObjectFromResponse(org.apache.http.HttpResponse response) {


    		try {
    			return EntityUtils.toByteArray(response.getEntity());
			} catch (IOException e) {
			}
			return null;
		}
		
		public static final ByteResponseHandler getInstance() {
			return new ByteResponseHandler() {
				@Override
				public void onFinish(Response response) {
				}
			};
	    }		
	}	
	
	/**
	 * Returns null when reading fails or when BitmapFactory cannot decode the bytes.
	 */
	public abstract static class BitmapResponseHandler extends ResponseHandlerBase {

	    @Override
	    public Object createObjectFromResponse(org.apache.http.HttpResponse response) {
	    	 byte[] bin = null;
	    		try {
					bin = EntityUtils.toByteArray(response.getEntity());
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			
    		BitmapFactory.Options opt = new BitmapFactory.Options();
    		return BitmapFactory.decodeByteArray(bin, 0, bin.length, opt);
	    }
    	
		public static final BitmapResponseHandler getInstance() {
			return new BitmapResponseHandler() {
				@Override
				public void onFinish(Response response) {
				}
			};
	    }
	    
	}

	
	/**
	 * Returns false when there is no active network; otherwise returns whether the active network
	 * is connected.
	 */
	public static boolean isConencted(Context context) {
		ConnectivityManager connectivityManager
			= (ConnectivityManager)context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
 
		if (networkInfo == null) {
			return false;
		}
		return networkInfo.isConnected();
	}
	
    /**
     * 実行中のリクエストを終了する
     */
    public void onStop() {
    	// cancel(true) makes AsyncTask run onCancelled instead of onPostExecute, so a cancelled
    	// task never reaches its handler.
    	for(AsyncTask<Void, Void, DefaultHttpClient> request:requests) {
    		request.cancel(true);
    	}
    }
    
    /**
     * 今のインスタンスの不要なメモリ開放
     */
    public void onDestory() {
    	
    	this.onStop();
    	
    	Destroy.object(this);
    	
    }
	
}

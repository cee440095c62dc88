/*
 * Loads images by URI through a file cache in the app's cache directory, with each file named
 * after the URI's hashCode. getLocalBitmap and isCacheBitmap only read the cache. getSyncBitmap
 * downloads a missing image through Http.requestSync and blocks until it is done. getBitmap gives
 * a cached image to the listener at once; otherwise an AsyncTask downloads it with
 * HttpURLConnection, writes it as PNG, decodes it on the UI thread and calls the listener. A
 * singleton instance and a static requests registry tie tasks to onStop, and only registered tasks
 * notify their listener.
 */
package co.zenletor.leonis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

public class Image {

	private static Image instance = null;
	/**
	 * Keeps the Context from the first call and ignores later ones. requests is created only here,
	 * so it stays null until the first getInstance.
	 */
	public synchronized static Image getInstance(Context context) {
		if(instance == null) {
			instance = new Image(context);
			requests = new ArrayList<AsyncTask<Object, Void, File>>();
		}
		return instance;
	}
	private Image(Context context) {
		this.context = context;
	}
		
	
	/**
	 * Static registry of running downloads, shared by getBitmap, onStop and each task's callbacks.
	 */
	private static ArrayList<AsyncTask<Object, Void, File>> requests;
	private Context context;
	
		
	
	// == public methods
	public Bitmap getLocalBitmap(String uri) {
	    Bitmap bitmap = null;
	    // The file name is the decimal hashCode of the full URI string; a negative hash gives a
	    // name starting with '-'.
	    String id = String.valueOf(uri.hashCode());

		File file = new File(context.getCacheDir().getAbsolutePath(), id);
		// Never downloads; a missing file returns null.
		if(file.exists() == false) {
			return null;
		}
		try (FileInputStream fis = new FileInputStream(file)) {
		    bitmap = BitmapFactory.decodeStream(fis);
		} catch (IOException e) {
			e.printStackTrace();
		}	
		return bitmap;
	}
	
	/**
	 * On a miss the method blocks the caller for the whole request. The image is cached only when
	 * it decodes.
	 */
	public Bitmap getSyncBitmap(String uri) {
	    Bitmap bitmap = null;
	    String id = String.valueOf(uri.hashCode());	    
		
		File file = new File(context.getCacheDir().getAbsolutePath(), id);
		if(file.exists() == false) {
			Http.Request httpReq = new Http.Request();
			httpReq.url = uri;
			
			Http.Response httpRet = Http.getInstance().requestSync(httpReq, Http.ByteResponseHandler.getInstance());
			// For a non-200 status or a failed request, nothing is written and null is returned.
			if(httpRet.code == 200) {
				byte[] bin = (byte[])httpRet.value;
				if(bin != null) {
					bitmap = BitmapFactory.decodeByteArray(bin, 0, bin.length);
					if(bitmap != null) {
						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(file);
							// PNG is lossless, so the quality argument 60 has no effect.
							bitmap.compress(Bitmap.CompressFormat.PNG, 60, fos);
						} catch (OutOfMemoryError e) {
							e.printStackTrace();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} finally {
							if(fos != null) {
								try {
									fos.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
			} else {
				//失敗時
				System.err.println("Leonis.image.getSyncBitmap response Error:" + uri);
			}
		} else {
			try (FileInputStream fis = new FileInputStream(file)) {
			    bitmap = BitmapFactory.decodeStream(fis);
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		return bitmap;
	}
	
	/**
	 * Behaves like getLocalBitmap but also catches OutOfMemoryError, returning null in that case.
	 */
	public Bitmap isCacheBitmap(String uri) {
	    Bitmap bitmap = null;
	    String id = String.valueOf(uri.hashCode());
	    
		File file = new File(context.getCacheDir().getAbsolutePath(), id);
		if(file.exists()) {
			try (FileInputStream fis = new FileInputStream(file)) {
			    bitmap = BitmapFactory.decodeStream(fis);
			} catch (IOException e) {
				e.printStackTrace();
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			}
		}
		return bitmap;
	}
	
	/**
	 * 非同期：キャッシュまたは通信から画像を取得する
	 * @param uri
	 * @param view
	 * @param listener
	 */
	//キャッシュの読み込み、キャッシュへ保存、通信からの取得を一つのサービスで担う
	//ハッシュの衝突が起こる可能性がある
	public void getBitmap(
		final String uri,
		final View view, 
		ImageListener listener
	) {
		// On a cache hit the listener runs at once on the calling thread. On a miss it runs later
		// on the UI thread, after the task finishes.
		final String id = String.valueOf(uri.hashCode());
		//キャッシュファイルが存在する場合のみ、ここでビューを生成する      
		Bitmap bitmap = isCacheBitmap(uri);
		if(bitmap == null) {
		    //URLからファイルへの保存		
			AsyncTask<Object, Void, File> task = new AsyncTask<Object, Void, File>() {
				@Override
				protected void onPreExecute () {
				}
				@Override
			    protected File doInBackground(Object... urls) {
			    	
					String url = (String)urls[0];
					
					File file = new File(context.getCacheDir().getAbsolutePath(), id);
					//既に同時に呼ばれた時に、登録前にすりぬける可能性がある
					if(file.exists() == false) {
						// With no connection nothing is written, so the listener later receives a
						// null bitmap.
						if(Http.isConencted(context)) {
						    FileOutputStream fos = null;
						    try {
							    HttpURLConnection conn = (HttpURLConnection)(new URL(url).openConnection());
							    // Http.getInstance() builds a fresh controller here, so both
							    // timeouts are always the default 10000 ms.
							    conn.setReadTimeout(Http.getInstance().getTimeout());
							    conn.setConnectTimeout(Http.getInstance().getTimeout());
							    conn.connect();
							    if(conn.getResponseCode () == HttpURLConnection.HTTP_OK) {
							    	InputStream inputStream = conn.getInputStream();
							    	BitmapFactory.Options options = new BitmapFactory.Options();
							    	if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
							    		inputStream = conn.getInputStream();
								        options.inJustDecodeBounds = false;

								        // Bitmap読み込み
							        	Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
					        			if(bitmap != null) {
							            	fos = new FileOutputStream(file);
							            	bitmap.compress(Bitmap.CompressFormat.PNG, 60, fos);
					        			}
							            inputStream.close();
							    	}
							    }
						    } catch (OutOfMemoryError e) {
						    	e.printStackTrace();
						    } catch (MalformedURLException e) {
						    	e.printStackTrace();
						    } catch (IOException e) {
								e.printStackTrace();
							} finally {
								if(fos != null) {
									try {
										fos.close();
									} catch (IOException e) {
										e.printStackTrace();
									}
								}
							}
						}
					}
					// Returns the cache path even when the download failed; onPostExecute checks
					// whether the file exists.
					return new File(context.getCacheDir().getAbsolutePath(), id);
				}
				@Override
				protected void onCancelled() {
					if(requests != null) {					
						requests.remove(this);
					}
				}
				@Override
			    protected void onPostExecute(File file) {
					if(requests == null) {
						//end async task and calling on postExecute
						return;
					}
			    	// Only registered tasks call the listener, so tasks cancelled by onStop stay
			    	// silent. onCancelled then removes this task from the registry.
			    	if(requests.contains(this)) {
			    		Bitmap bitmap = null;
			    		if(file != null && file.exists()) {
							try (FileInputStream fis = new FileInputStream(file)) {
							    bitmap = BitmapFactory.decodeStream(fis);
							} catch (IOException e) {
								e.printStackTrace();
							} catch (OutOfMemoryError e) {
								e.printStackTrace();
							}    		
			    		}
			    		if(listener != null) {
			    			listener.onDone(view, bitmap);	
			    		}
						onCancelled();
			    	}
			    }			
			};
			if(requests != null) {
				requests.add(task.execute(uri));
			}
		} else {
			if(listener != null) {
				listener.onDone(view, bitmap);	
			}
		}
	}
	
	//画像の取得が終わった時に呼ばれる
	public static interface ImageListener {
		/**
		 * bitmap is null when the image could not be fetched, cached or decoded.
		 */
		public void onDone(View view, Bitmap bitmap);
	}
	
	
	//実行中のリクエストを終了する
    public void onStop() {
    	// Cancels every registered download; cancelled tasks run onCancelled instead of
    	// onPostExecute.
    	for(AsyncTask<Object, Void, File> request:requests) {
    		request.cancel(true);
    	}
    }
    
    /**
     * 今のインスタンスの不要なメモリ開放
     */
    public void onDestory() {
    	Destroy.object(Image.instance);
    }	
	
}

package com.draleza.eateries.library;

import org.json.JSONObject;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.draleza.eateries.R;

/**
 * Connects a Foursquare account by OAuth: the authenticate page runs in a WebView dialog, and
 * when it sends the WebView to the callback URL with a code, the code is traded for a token.
 * The token and the user's name are kept in FoursquareSession.
 */
public class FoursquareApp {

	private Context mContext;
	private FoursquareSession mSession;
	private FsqAuthListener mListener;
	private String mClientId, mClientSecret, mCallbackUrl;
	private String mAccessToken;

	public FoursquareApp(Context context, String clientId, String clientSecret) {
		mContext = context;
		mClientId = clientId;
		mClientSecret = clientSecret;
		mCallbackUrl = context.getString(R.string.foursquare_callback_url);
		mSession = new FoursquareSession(context);
		// Read once here; a token stored later by another instance is not seen until a new
		// FoursquareApp is made.
		mAccessToken = mSession.getAccessToken();
	}

	public boolean hasAccessToken() {
		return mAccessToken != null;
	}

	public void setListener(FsqAuthListener listener) {
		mListener = listener;
	}

	public String getUserName() {
		return mSession.getUsername();
	}

	public String getToken() {
		return mAccessToken;
	}

	public void disconnect() {
		mSession.resetAccessToken();
		mAccessToken = null;
	}

	public void authorize() {
		final Dialog dialog = new Dialog(mContext);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		WebView webView = new WebView(mContext);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every other URL, the authenticate page's own links included, loads in the
				// WebView as usual.
				if (!url.startsWith(mCallbackUrl))
					return false;
				// The dialog closes before the code is traded, so it is gone on success and on
				// failure alike.
				dialog.dismiss();
				// The callback carries either the code or, when the user declines, an error
				String code = Uri.parse(url).getQueryParameter("code");
				if (code != null)
					new GetToken().execute(code);
				else
					mListener.onFail(Uri.parse(url).getQueryParameter("error"));
				return true;
			}
		});
		// OAuth requires the redirect_uri here to match the one sent with the code when trading it
		// for the token.
		webView.loadUrl(Uri.parse(mContext.getString(R.string.foursquare_auth_url)).buildUpon()
				.appendQueryParameter("client_id", mClientId)
				.appendQueryParameter("response_type", "code")
				.appendQueryParameter("redirect_uri", mCallbackUrl).build().toString());
		dialog.setContentView(webView);
		dialog.show();
	}

	/**
	 * Trades the code for a token, then asks users/self for the name. The result is null on
	 * success, else the error message.
	 */
	private class GetToken extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... code) {
			try {
				RestClient client = new RestClient(mContext.getString(R.string.foursquare_token_url));
				client.AddParam("client_id", mClientId);
				client.AddParam("client_secret", mClientSecret);
				client.AddParam("grant_type", "authorization_code");
				client.AddParam("redirect_uri", mCallbackUrl);
				client.AddParam("code", code[0]);
				client.Execute(RestClient.RequestMethod.GET);
				// getJSON gives null on a body that is no JSON object; the NullPointerException
				// then lands in the catch and becomes the error text.
				String token = client.getJSON().getString("access_token");

				client = new RestClient(mContext.getString(R.string.foursquare_api_url) + "users/self");
				client.AddParam("oauth_token", token);
				client.AddParam("v", "20130101");
				client.Execute(RestClient.RequestMethod.GET);
				JSONObject user = client.getJSON().getJSONObject("response").getJSONObject("user");
				// The token is stored only after the name is read, so a failed users/self call
				// leaves no token behind.
				mSession.storeAccessToken(token, user.getString("firstName") + " " + user.getString("lastName"));
				mAccessToken = token;
				return null;
			} catch (Exception e) {
				e.printStackTrace();
				// This text is what onFail receives.
				return e.toString();
			}
		}

		@Override
		protected void onPostExecute(String error) {
			// Runs on the UI thread, so listeners may touch views.
			if (error == null)
				mListener.onSuccess();
			else
				mListener.onFail(error);
		}
	}

	public interface FsqAuthListener {
		public abstract void onSuccess();

		public abstract void onFail(String error);
	}
}

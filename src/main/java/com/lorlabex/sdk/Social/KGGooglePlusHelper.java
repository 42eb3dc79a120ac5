/*
 * Provides a single shared helper that signs the user in with Google and reports the outcome as a
 * JSON string to the handler passed to googleLogin. googlePlusHelperInit registers the helper as
 * the SDK's activity callback and builds and connects a client that requests an ID token for the
 * configured client id and the email address. googleLogin launches the sign-in activity with
 * RC_SIGN_IN, and the result is read back in onActivityResult. Init must run before login; without
 * it, googleLogin fails on the missing client, catches the exception and reports 42001. Success
 * reports errorCode 0 with the account fields, a failed sign-in reports 42002, and connection
 * failures report 42001.
 */
package com.lorlabex.sdk.Social;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.lorlabex.sdk.IActivityCallback;
import com.lorlabex.sdk.KGLogger;
import com.lorlabex.sdk.KGSDK;

import org.json.JSONObject;

public class KGGooglePlusHelper implements GoogleApiClient.OnConnectionFailedListener, IActivityCallback
{
	private static final String LOG_TAG = KGGooglePlusHelper.class.getSimpleName();


	/**
	 * onActivityResult ignores every other request code and does not call the handler for them.
	 */
	private static final int RC_SIGN_IN = 9001;


	/**
	 * Set only after the client is built and connect is called, so a failed init can be retried by
	 * calling again.
	 */
	private boolean isGooglePlusHelperInit = false;

	private GoogleApiClient googleApiClient;


	/**
	 * Replaced on each googleLogin; every result path reports through the most recently stored
	 * handler.
	 */
	private KGSDK.SocialAuthHandler socialAuthHandler = null;



	private static KGGooglePlusHelper instance;
	/**
	 * Created lazily on first call; later calls return that same object.
	 */
	public static KGGooglePlusHelper getInstance()
	{
		if(instance == null)
		{
			instance = new KGGooglePlusHelper();

		}
		return instance;
	}





	public void googlePlusHelperInit(Activity context)
	{
		if(!isGooglePlusHelperInit)
		{
			// Registers this object so the SDK can route activity results here; onActivityResult
			// below reads the sign-in result.
			KGSDK.getInstance().setActivityCallback(this);

			try {
				KGLogger.e(LOG_TAG, "[KGGooglePlusHelper] googlePlusHelperInit clientId = " + KGSDK.getInstance().getConfig().getGoogleClientId());
				// requestIdToken with the configured client id makes a signed-in account carry the
				// ID token later sent as socialToken.
				GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestIdToken(KGSDK.getInstance().getConfig().getGoogleClientId()).requestEmail().build();


				googleApiClient = new GoogleApiClient.Builder(context).addApi(Auth.GOOGLE_SIGN_IN_API, gso).build();
				googleApiClient.connect();



				isGooglePlusHelperInit = true;
			}
			catch (Exception e) {
				e.printStackTrace();
				KGLogger.e(LOG_TAG, "[KGGooglePlusHelper] googlePlusHelperInit error !");
			}

		}
	}






	public void googleLogin(KGSDK.SocialAuthHandler socialAuthHandler)
	{
		KGLogger.i(LOG_TAG, "[KGGooglePlusHelper] googleLogin");
		this.socialAuthHandler = socialAuthHandler;

		try {

			// Clears the remembered account so the user is asked to pick an account again; any
			// exception from here on is reported as 42001.
			googleApiClient.clearDefaultAccountAndReconnect();
			Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
			// The result arrives in onActivityResult under RC_SIGN_IN.
			KGSDK.getInstance().getContext().startActivityForResult(signInIntent, RC_SIGN_IN);
		}
		catch (Exception e) {
			try {
				JSONObject googleAuthResultJObj = new JSONObject();
				googleAuthResultJObj.put("errorCode", 42001);
				googleAuthResultJObj.put("errorMessage", "GooglePlus: connection error.");
				this.socialAuthHandler.socialAuthFinish(googleAuthResultJObj.toString());
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			e.printStackTrace();
		}
	}




	public void googleLogout()
	{
		// The sign-out result is ignored, and no handler is called.
		Auth.GoogleSignInApi.signOut(googleApiClient).setResultCallback(
				new ResultCallback<Status>() {
					@Override
					public void onResult(Status status) {

					}
				});
	}



	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		// Reports through the handler from the last googleLogin; if none was stored, the call
		// throws and the catch only prints it.
		try {
			JSONObject googleAuthResultJObj = new JSONObject();
			googleAuthResultJObj.put("errorCode", 42001);
			googleAuthResultJObj.put("errorMessage", "GooglePlus: connection error.");
			this.socialAuthHandler.socialAuthFinish(googleAuthResultJObj.toString());

		} catch (Exception e) {
			e.printStackTrace();
		}
	}



	/**
	 * Each lifecycle hook here is empty; only onActivityResult does any work.
	 */
	@Override
	public void onCreate() {

	}


	@Override
	public void onStart() {

	}


	@Override
	public void onPause() {

	}


	@Override
	public void onResume() {

	}

	@Override
	public void onBackPressed() {

	}

	@Override
	public void onNewIntent(Intent newIntent) {

	}

	@Override
	public void onStop() {

	}

	@Override
	public void onDestroy() {

	}

	@Override
	public void onRestart() {

	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {

	}

	@Override
	public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		try {
			JSONObject googleAuthResultJObj = new JSONObject();

			if (requestCode == RC_SIGN_IN)
			{
				GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);

				// A null or unsuccessful result reports 42002 with no account fields.
				if (result != null && result.isSuccess())
				{
					GoogleSignInAccount googleSignInAccount = result.getSignInAccount();
					googleAuthResultJObj.put("errorCode", 0);
					// Each account field is added only when non-null and non-empty, so a success
					// can be as small as {"errorCode":0}.
					if( googleSignInAccount.getDisplayName() != null && !googleSignInAccount.getDisplayName().isEmpty()) {
						googleAuthResultJObj.put("socialName", googleSignInAccount.getDisplayName());
					}
					if(googleSignInAccount.getEmail() != null && !googleSignInAccount.getEmail().isEmpty()) {
						googleAuthResultJObj.put("socialEmail", googleSignInAccount.getEmail());
					}
					if(googleSignInAccount.getId() != null && !googleSignInAccount.getId().isEmpty()) {
						googleAuthResultJObj.put("socialId", googleSignInAccount.getId());
					}
					if(googleSignInAccount.getIdToken() != null && !googleSignInAccount.getIdToken().isEmpty()) {
						googleAuthResultJObj.put("socialToken", googleSignInAccount.getIdToken());
					}
				}
				else
				{
					googleAuthResultJObj.put("errorCode", 42002);
					googleAuthResultJObj.put("errorMessage", "GooglePlus: authorization error.");
				}


				// Only a RC_SIGN_IN result reaches the handler; any exception while building or
				// sending the JSON is printed and nothing is reported.
				this.socialAuthHandler.socialAuthFinish(googleAuthResultJObj.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}

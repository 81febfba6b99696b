/*
 * Runs a faucet-style claim screen. On start it shows a sign-up dialog if no stored user id
 * exists, or otherwise reads the id and fetches the balance from a remote endpoint. The sign-up
 * and login dialogs start background tasks that post credentials, store the returned id in a
 * private file and then chain into GetBalance. GetBalance shows the balance and compares the
 * server time with a locally stored, encrypted collection time, then either counts down the rest
 * of a 30-minute wait or reveals the collector image. Tapping the collector shows ads and runs
 * TransferPayment, which posts the displayed balance plus 500, saves the new collection time and
 * runs GetBalance again. The tasks pass data through the fragment's fields, so each task reads
 * values the previous one set.
 */
package uk.co.elvinia.freebits;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import library.UserFunctions;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class Earner extends Fragment {
	/**
	 * Shared between dialogs and tasks: dialogs fill username and password, tasks fill profileid,
	 * currentTime and totalBalance, and profileid also carries the marker "ERROR" after a failed
	 * sign-up or transfer.
	 */
	String username, password,comformation,profileid,totalBalance,
	bitcoinAddress,newBalance,lastCollectionTime,currentTime,appVersion;
	CustomTopicDialog login;
	/**
	 * loadAgain is set when the collector is tapped while no video ad is playable; TransferPayment
	 * then plays ads after a successful claim and clears it.
	 */
	boolean firstLoad,loggingIn,loadAgain;
	int myBalance,minutes,seconds;
	private static final String APP_PNAME = "uk.co.elvinia.freebits";
	private static final String FORMAT = "%d:%02d";
	BitcoinAddressDialog addyUpdate;
	JSONParser2 jParser = new JSONParser2();
	ConnectionDetector cd;
	Context context;
	View rootView;
	JSONObject json;
	InterstitialAd mInterstitialAd;
	ProgressBar loader;
	Button rateApp,claimBitcoin;
	/**
	 * Keys read from the login response and its nested "user" object.
	 */
	private static String KEY_SUCCESS = "success";
    private static String KEY_UID = "uid";
    private static String KEY_NAME = "first_name";
    private static String KEY_TOKENS = "email";
    private static String KEY_VERSION = "version";
    private static String KEY_ADDRESS = "address";
    private static String KEY_LAST_COLLECTION = "lstcol";
    /**
     * Keys read from the JSON returned by the signup, get_balance and update_balance endpoints.
     */
    private static final String TAG_SUCCESS = "success";
	private static final String TAG_VERSION = "version";
	private static final String TAG_NOTE = "note";
	private static final String TAG_UID = "uid";
	private static final String TAG_BALANCE = "ecnalab";
	private static final String TAG_TIMER = "timer";
	private static final String TAG_TIME = "cur";
	TextView text1,satoshiValue;
	AdRequest adRequest,adRequest2;
	private AdView adView;
	ImageView collector;
	LoginDialog loginAccount;
	
	/**
	 * POST endpoints called through jParser from the SignUp, GetBalance and TransferPayment tasks.
	 */
	private static String update_balance = "https://www.faucet-backend.example/frebt/uscale.php";
	private static String signup= "https://www.faucet-backend.example/frebt/signup.php";
	private static String get_balance = "https://www.faucet-backend.example/frebt/ecanalab.php";
	
    public Earner() {}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.earnme, container, false);
		// The application context is kept for connection checks and notifications because it
		// outlives this fragment's activity.
		context  = inflater.getContext().getApplicationContext();
		cd = new ConnectionDetector(context);
		text1 = (TextView) rootView.findViewById(R.id.textView1);
		satoshiValue = (TextView) rootView.findViewById(R.id.satoshi_value);
		claimBitcoin = (Button)rootView.findViewById(R.id.withdraw);
		loader = (ProgressBar) rootView.findViewById(R.id.loading);
		rateApp = (Button)rootView.findViewById(R.id.rate_us);
		rateApp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				System.out.println("RATING APP");
				// The market scheme opens the store listing for this package name.
				Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + APP_PNAME));
				getActivity().startActivity(rateIntent);
			}
		});
		adView = (AdView)rootView.findViewById(R.id.adView);
		// The interstitial is requested once per view creation; later code shows it only after
		// isLoaded reports true.
		mInterstitialAd = new InterstitialAd(getActivity());
		mInterstitialAd.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
		adRequest2 = new AdRequest.Builder().build();
		mInterstitialAd.loadAd(adRequest2);
		
		collector = (ImageView) rootView.findViewById(R.id.collector);
		collector.setImageResource(R.drawable.claimer);
		
		collector.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				 
				 // This branch only shows the interstitial; the payment itself is sent by
				 // whichever of the two branches below runs.
				 if (mInterstitialAd.isLoaded()) {
				        mInterstitialAd.show();
				        text1.setVisibility(View.GONE);
						collector.setVisibility(View.VISIBLE);
						Toast.makeText(getActivity(),"Claimed 500 Satoshis", Toast.LENGTH_LONG).show();
				    }
					// With a playable video ad, the ad plays and the transfer runs at once;
					// otherwise loadAgain is set so the ads are played after the transfer
					// succeeds.
					if(MainActivity.vunglePub.isAdPlayable()){
					   MainActivity.vunglePub.playAd();
					   System.out.println("PLAYING AD");
						text1.setVisibility(View.GONE);
						collector.setVisibility(View.VISIBLE);
						
						if (!cd.isConnectingToInternet()){
							noInternet();
						}else{
							new TransferPayment().execute();
						}
				    }else{
				    	System.out.println("Not loaded");
						text1.setVisibility(View.GONE);
						collector.setVisibility(View.VISIBLE);
						if (!cd.isConnectingToInternet()){
							noInternet();
						}else{
							Toast.makeText(getActivity(),"Claimed 500 Satoshis", Toast.LENGTH_LONG).show();
							loadAgain = true;
							new TransferPayment().execute();
						}
				    }
			}
		});
		// The presence of uid.txt decides the first-run path: without it, a non-cancelable sign-up
		// dialog opens; with it, the stored id is loaded and the balance fetched.
		if(!fileExistance("uid.txt")){
			login = new CustomTopicDialog(getActivity());
			login.setCancelable(false);
			login.show();
		}else{
			profileid = readUIDFile();
			if (!cd.isConnectingToInternet()){
				noInternet();
			}else{
				new GetBalance().execute();
			}
		}
		return rootView;
	}
	
	public void noInternet(){
		Toast.makeText(getActivity(),"No Internet Connection", Toast.LENGTH_LONG).show();
	}
	
	
	/**
	 * Joins every line of uid.txt without separators; returns an empty string when the file is
	 * missing or cannot be read.
	 */
	private String readUIDFile(){
		String ret = "";
		  BufferedReader inputReader;
		  try {
		   inputReader = new BufferedReader(new FileReader(new File(getActivity().getFilesDir() + File.separator + "uid.txt" )));
		   String inputString;
		   StringBuilder stringBuffer = new StringBuilder("");               
		        while ((inputString = inputReader.readLine()) != null) { 
		           stringBuffer.append(inputString);
		        }
		        Log.d("Output", stringBuffer.toString());
		        ret = stringBuffer.toString();
		        inputReader.close();
		  } catch (Exception e) {
		   System.out.println("No file exists...");
		  }
		return ret;
	}
	
	/**
	 * Same read pattern as readUIDFile, applied to version.txt.
	 */
	private String readVersionFile(){
		String ret = "";
		  BufferedReader inputReader;
		  try {
		   inputReader = new BufferedReader(new FileReader(new File(getActivity().getFilesDir() + File.separator + "version.txt" )));
		   String inputString;
		   StringBuilder stringBuffer = new StringBuilder("");               
		        while ((inputString = inputReader.readLine()) != null) { 
		           stringBuffer.append(inputString);
		        }
		        Log.d("Output", stringBuffer.toString());
		        ret = stringBuffer.toString();
		        inputReader.close();
		  } catch (Exception e) {
		   System.out.println("No file exists...");
		  }
		return ret;
	}
	
	@SuppressLint("NewApi")
	public void createNotification() {    
		Intent intent = new Intent(context, MainActivity.class);
		// The millisecond clock is narrowed to int and used as the request code, so successive
		// calls use different request codes.
		PendingIntent pIntent = PendingIntent.getActivity(context, (int) System.currentTimeMillis(), intent, 0);
	    Notification noti = new Notification.Builder(context)
	        .setContentTitle("Bitcoin Maker")
	        .setContentText("Claim your Bitcoin")
	        .setSmallIcon(R.drawable.bitcoin)  
	        .setContentIntent(pIntent)
	        .build();
	    
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);  
	    // hide the notification after its selected  
	    noti.flags |= Notification.FLAG_AUTO_CANCEL;
	    // A fixed id of 0 means each new notification replaces the previous one instead of
	    // stacking.
	    notificationManager.notify(0, noti); 
	}
	
	/**
	 * Returns whole minutes, truncated toward zero: a gap of 1,800,000 ms gives 30, and 1,799,999
	 * ms gives 29; an older currentTime gives a negative result.
	 */
	public static long compareTwoTimeStamps(long currentTime, long oldTime) {
	    long diff = currentTime - oldTime;
	    return diff / (60 * 1000);
	}
	
	public boolean fileExistance(String fname){
		// getFileStreamPath resolves into the same private files directory that the writers reach
		// through getFilesDir.
		File file = getActivity().getBaseContext().getFileStreamPath(fname);
		return file.exists();  
	}
	
	/**
	 * FileWriter without append truncates tms.txt, so only the latest value is kept; callers pass
	 * an already encrypted timestamp.
	 */
	public void saveLastWithdrawTime(String timestamp){
		try {
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(new File(getActivity().getFilesDir()+File.separator+"tms.txt")));
			bufferedWriter.write(timestamp);
			bufferedWriter.close();
			System.out.println("ENCRYPTED");
			System.out.println("READ ENCRYPTED VERSON: " + readLastCollectionTime());
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Returns the raw, still encrypted contents of tms.txt, or an empty string if the file is
	 * missing.
	 */
	private String readLastCollectionTime(){
		String ret = "";
		  BufferedReader inputReader;
		  try {
		   inputReader = new BufferedReader(new FileReader(new File(getActivity().getFilesDir() + File.separator + "tms.txt" )));
		   String inputString;
		   StringBuilder stringBuffer = new StringBuilder("");               
			   while ((inputString = inputReader.readLine()) != null) { 
				   stringBuffer.append(inputString);
			   }
		        Log.d("Output", stringBuffer.toString());
		        ret = stringBuffer.toString();
		        inputReader.close();
		  } catch (Exception e) {
		   System.out.println("No file exists...");
		  }
		return ret;
	}
	
	@Override
	public void onDestroy() {
		// The banner is destroyed before the superclass teardown so it releases its resources
		// while the view still exists.
		if (adView != null) {
			adView.destroy();
		}
		super.onDestroy();
	}
	
	public void loginAccountDialog(){
		loginAccount = new LoginDialog(getActivity());
		// Non-cancelable, so it closes only through its own buttons.
		loginAccount.setCancelable(false);
		loginAccount.show();
	}
	
	/**
	 * Overwrites uid.txt; once the file exists, onCreateView takes the balance-fetch path on later
	 * launches.
	 */
	public void saveUserID(String uid){
		try {
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(new File(getActivity().getFilesDir()+File.separator+"uid.txt")));
			bufferedWriter.write(uid);
			bufferedWriter.close();
			System.out.println("SAVED USER ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	public void saveVersion(String version){
		try {
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(new File(getActivity().getFilesDir()+File.separator+"version.txt")));
			bufferedWriter.write(version);
			bufferedWriter.close();
			System.out.println("SAVED VERSION");
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Runs on the TransferPayment worker thread and stores the padded balance in toks.txt.
	 */
	public void updateBalance(String balance){
		int currentLength = balance.length();
		String totalBalance = balance;
		if(balance.length() < 9){
			// Left-pads to nine characters: for "1234" the loop adds four zeros and the line after
			// adds one more, giving "000001234".
			for(int i = currentLength; i < 8; i++){
				totalBalance = "0" + totalBalance;
			}
			totalBalance = "0" + totalBalance;
		}
		System.out.println("TOTAL BALANCE " + totalBalance);
		// A value that parses below zero is stored as "0"; otherwise the padded string is written.
		if(Integer.parseInt(totalBalance) < 0){
			totalBalance = "0";
		}
		try {
			BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(new File(getActivity().getFilesDir()+File.separator+"toks.txt")));
			bufferedWriter.write(totalBalance);
			bufferedWriter.close();
			System.out.println("UPDATED BALANCE");
		}catch (Exception e) {
			e.printStackTrace();
		}
    }
	
	/**
	 * Does no background work; the banner request is made in onPostExecute on the UI thread.
	 */
	private class LoadAdvert extends AsyncTask<String, Void, String> {
	    
	    @Override
	    protected void onPreExecute() {
	        super.onPreExecute();
	        System.out.println("Loading ad....");
	    }
	    
		@Override
		protected String doInBackground(String... params) {
			return "All Done";
		}
		@Override
		protected void onPostExecute(String result) {
			// doInBackground returns this literal, which leads to the banner load.
			if(result=="All Done"){
				System.out.println("Loaded Complete....");
				adRequest = new AdRequest.Builder().build();
				adView.loadAd(adRequest);
			}
		}
	}
	
	/**
	 * Login form for an existing account, opened from the sign-up dialog's cancel button.
	 */
	class LoginDialog extends Dialog implements android.view.View.OnClickListener {
		
		public Activity activity;
		public EditText user,pass,dialogTitle,dialogMessage,passConfirm;
		public Dialog d;
		public Button closeMe,posterButton,no;
		public TextView topicTitle,error;
		 public Button yes;

		public LoginDialog(Activity activity) {
			super(activity);
			this.activity = activity;
			
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.login_dialog);
			dialogTitle = (EditText) findViewById(R.id.topic_subject);
			topicTitle = (TextView) findViewById(R.id.topic_title);
			dialogMessage = (EditText) findViewById(R.id.topic_main);
			closeMe = (Button) findViewById(R.id.cancel_post);
			passConfirm= (EditText) findViewById(R.id.repeat_password);
			posterButton = (Button) findViewById(R.id.poster);
			error = (TextView) findViewById(R.id.error_message);
			posterButton.setOnClickListener(this);
			closeMe.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.poster:
				// Written to the fragment's fields because LoginUser reads them from there.
				username = dialogTitle.getText().toString();
				password = dialogMessage.getText().toString();
				if(password.equalsIgnoreCase(password)){
					loggingIn = true;
					postDetails();
					System.out.println("USERNAME: " + username);
					// The dialog closes once the request starts; on failure LoginUser shows this
					// same dialog again with an error.
					dismiss();
				}else{
					loggingIn = false;
					error.setVisibility(View.VISIBLE);
					error.setText("PASSWORDS DONT MATCH");
				}
				
				 break;
				// Cancelling goes back to the sign-up dialog, which is non-cancelable again.
				case R.id.cancel_post:
					dismiss();
					login.setCancelable(false);
					login.show();
					break;
				default:
				break;
			}
		}
		
		/**
		 * With an empty username or password no request starts, but the caller still dismisses the
		 * dialog.
		 */
		public void postDetails() {
			if(username.equalsIgnoreCase("") || password.equalsIgnoreCase("")){
				//Don't save.
			}else{
				if (!cd.isConnectingToInternet()){
					noInternet();
				}else{
					new LoginUser().execute();
				}
				
			}
			
		}
	}
	
	/**
	 * Inflates btc_addy without a title bar and registers no click listeners.
	 */
	class BitcoinAddressDialog extends Dialog implements android.view.View.OnClickListener {
		
		public Activity activity;
		public EditText user,pass,dialogTitle,dialogMessage,passConfirm;
		public Dialog d;
		public Button closeMe,posterButton,no;
		public TextView topicTitle,error;
		 public Button yes;

		public BitcoinAddressDialog(Activity activity) {
			super(activity);
			this.activity = activity;
			
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.btc_addy);
			
		}

		@Override
		public void onClick(View v) {
		}
		
		public void postDetails() {
			
		}
	}
	
	/**
	 * Sign-up form with a password confirmation field, shown on first run while uid.txt is
	 * missing.
	 */
	class CustomTopicDialog extends Dialog implements android.view.View.OnClickListener {
		
		public Activity activity;
		public EditText user,pass,dialogTitle,dialogMessage,passConfirm;
		public Dialog d;
		public Button closeMe,posterButton,no;
		public TextView topicTitle,error;
		 public Button yes;

		public CustomTopicDialog(Activity activity) {
			super(activity);
			this.activity = activity;
			
		}
		
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.my_topic_dialog);
			dialogTitle = (EditText) findViewById(R.id.topic_subject);
			topicTitle = (TextView) findViewById(R.id.topic_title);
			dialogMessage = (EditText) findViewById(R.id.topic_main);
			closeMe = (Button) findViewById(R.id.cancel_post);
			passConfirm= (EditText) findViewById(R.id.repeat_password);
			posterButton = (Button) findViewById(R.id.poster);
			error = (TextView) findViewById(R.id.error_message);
			posterButton.setOnClickListener(this);
			closeMe.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.poster:
				username = dialogTitle.getText().toString();
				password = dialogMessage.getText().toString();
				comformation = passConfirm.getText().toString();
				// The password must match its confirmation exactly, case included, before sign-up
				// proceeds.
				if(password.equals(comformation)){
					loggingIn = true;
					postDetails();
					dismiss();
				}else{
					loggingIn = false;
					error.setVisibility(View.VISIBLE);
					error.setText("PASSWORDS DONT MATCH");
				}
				 break;
				// Cancel opens the login dialog before this one is dismissed.
				case R.id.cancel_post:
					loginAccountDialog();
					dismiss();
					break;
				default:
				break;
			}
		}
		
		/**
		 * Same empty-field rule as the login dialog, but it starts SignUp.
		 */
		public void postDetails() {
			if(username.equalsIgnoreCase("") || password.equalsIgnoreCase("")){
				//Don't save.
			}else{
				if (!cd.isConnectingToInternet()){
					noInternet();
				}else{
					new SignUp().execute();
				}
				
			}
			
		}
	}
	
	private class LoginUser extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();System.out.println(username);
			System.out.println("LOADING");
		}

		protected String doInBackground(String... args) {
			System.out.println("DURING EXECUTE");
			String isCompleted = "";
			System.out.println("BEFORE QUERY...");
			try {
				// The username field is replaced with its encrypted form before sending; the
				// password is sent as entered.
				username = AESencrypt.encrypt(username);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
			UserFunctions userFunction = new UserFunctions();
			json = userFunction.loginUser(username, password);
			try {
				// A success value of 1 yields "All Done"; any other value yields "Nope", and a
				// JSON error leaves the empty string.
				if (json.getString(KEY_SUCCESS) != null) {
					String res = json.getString(KEY_SUCCESS);
					if(Integer.parseInt(res) == 1){
						JSONObject json_user = json.getJSONObject("user");
						System.out.println("SUCCESS");
						System.out.println("USER ID: " + json_user.getString(KEY_UID) );
						System.out.println("FIRST NAME: " + json_user.getString(KEY_NAME));
						System.out.println("EMAIL: " + json_user.getString(KEY_TOKENS));
						// appVersion and profileid are stored on the fragment for onPostExecute to
						// save.
						appVersion = json_user.getString(KEY_VERSION);
						profileid = json_user.getString(KEY_UID);
						isCompleted = "All Done";
						System.out.println("isCompleted: "+isCompleted);
					}else{
						isCompleted = "Nope";
						System.out.println("isCompleted: "+isCompleted);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return isCompleted;
		}

		protected void onPostExecute(String result) {
			
			// On success, the version and the user id are written to their files, and the id file
			// makes later launches skip the dialogs.
			if(result=="All Done"){
				System.out.println("SAVE VERSION: " + appVersion);
				saveVersion(appVersion);
				System.out.println("COOL PASSWORD " + profileid);
				try {
					 BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(new File(getActivity().getFilesDir()+File.separator+"uid.txt")));
					 bufferedWriter.write(profileid);
				     bufferedWriter.close();
				     System.out.println("Created....");
				} catch (Exception e) {
				     e.printStackTrace();
				}
				
				if (!cd.isConnectingToInternet()){
					noInternet();
				}else{
					new GetBalance().execute();
				}
			}else{
				System.out.println("NOT COOL");
				// On failure the login dialog is shown again with an error message.
				loginAccount.show();
				loginAccount.error.setVisibility(View.VISIBLE);
				loginAccount.error.setText("SIGN IN FAILED");
			}
		}

	}
	
	/**
	 * Registers a new account. The result travels in profileid rather than in the return value,
	 * which is null.
	 */
	public class SignUp extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			System.out.println("REGISTER ATTEMPT");
		}

		protected String doInBackground(String... args) {
			System.out.println("BEFORE QUERY...");
			List<NameValuePair> args1 = new ArrayList<NameValuePair>();
				try {
					// The username is encrypted before posting, as in LoginUser.
					username = AESencrypt.encrypt(username);
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			args1.add(new BasicNameValuePair("username", username));
			args1.add(new BasicNameValuePair("password", password));
			System.out.println("DEETS: " + username);
			JSONObject json = jParser.makeHttpRequest(signup, "POST", args1);
			System.out.println("AFTER QUERY...");
			try {
				// A success value of 1 gives the new uid; any other value, or a missing key, marks
				// profileid as "ERROR".
				int success = json.getInt(TAG_SUCCESS);
				if(success == 1){
					profileid = json.getString(TAG_UID);
				}else{
					profileid = "ERROR";
				}
			} catch (JSONException e) {
				System.out.println("EOORRRIN|G");
				e.printStackTrace();
				profileid = "ERROR";
			}
			return null;
		}

		protected void onPostExecute(String file_url) {
			System.out.println(profileid);
			// On success the id is saved and the balance fetched; otherwise the sign-up dialog is
			// shown again with an error.
			if(!profileid.equalsIgnoreCase("ERROR")){
				saveUserID(profileid);
				firstLoad = true;
				if(!cd.isConnectingToInternet()){
					noInternet();
				}else{
					new GetBalance().execute();
				}
			}else{
				login.show();
				login.error.setVisibility(View.VISIBLE);
				login.error.setText("SIGN UP FAILED");
			}
		}

	}
	
	/**
	 * Fetches the balance and server time, then sets up either the countdown or the collector.
	 */
	public class GetBalance extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			System.out.println("REGISTER ATTEMPT");
			 // The timer text is shown and the collector hidden while the request runs.
			 text1.setVisibility(View.VISIBLE);
			collector.setVisibility(View.GONE);
		}

		protected String doInBackground(String... args) {
			System.out.println("BEFORE QUERY...");
			List<NameValuePair> args2 = new ArrayList<NameValuePair>();
			// The id is read from uid.txt on the worker thread, so it must have been saved before
			// this task starts.
			args2.add(new BasicNameValuePair("oid", readUIDFile()));
			
			JSONObject json = jParser.makeHttpRequest(get_balance, "POST", args2);
			System.out.println("AFTER QUERY...");
			try {
				int success = json.getInt(TAG_SUCCESS);
				if(success == 1){
					// The timer value is only logged.
					String timer = json.getString(TAG_TIMER);
					System.out.println("TIMER: " + timer );
					// The server time is handled as seconds; onPostExecute multiplies it by 1000
					// before comparing.
					currentTime = json.getString(TAG_TIME);
					totalBalance = json.getString(TAG_BALANCE);
					try {
						// If decryption throws, totalBalance keeps the encrypted text.
						totalBalance = AESencrypt.decrypt(totalBalance);
					} catch (Exception e) {
						e.printStackTrace();
					}
					System.out.println("TOTAL BALANCE: " + totalBalance);
					// left-pad the balance with zeros to nine digits
					if(totalBalance.length() < 9){
						// Example: "500" gets five zeros in the loop and one more after it, giving
						// "000000500".
						for(int i = totalBalance.length(); i < 8; i++){
							totalBalance = "0" + totalBalance;
						}
						totalBalance = "0" + totalBalance;
					}
				}
			} catch (JSONException e) {
				System.out.println("ERROR");
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String file_url) {
			// currentTime stays null until a response has set it, so a first fetch that fails
			// leaves the screen as it is.
			if(currentTime == null){
				return;
			}
			satoshiValue.setText(totalBalance);
			
			// On the first fetch, the server time is saved as the last collection time, so the
			// difference starts at 0 minutes and a full 30-minute wait follows.
			if(!fileExistance("tms.txt")){
				try {
					long timestamp = Long.parseLong(currentTime);
					saveLastWithdrawTime(AESencrypt.encrypt(Long.toString(timestamp)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}else{
				
				System.out.println("File ALREADY");
			}
			
			System.out.println("ENCRYPTED: " + readLastCollectionTime());
			
			long lastCollection = 0;
			try {
				 // If the stored time cannot be decrypted or parsed, lastCollection stays 0, the
				 // difference becomes very large, and the collector is shown.
				 lastCollection = Long.parseLong(AESencrypt.decrypt(readLastCollectionTime()));
				System.out.println("SAVED LT: " + lastCollection);
				System.out.println("SAVED CT: " + currentTime);
				
			} catch (NumberFormatException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Seconds to milliseconds: with a current time of 10,000 and a last collection of
			// 8,800, the gap is 1,200,000 ms, which is 20 minutes, leaving a 10-minute countdown.
			long currentLong = (Long.parseLong(currentTime)*1000);
			long oldLong = (1000*lastCollection);
			long timeDfference = compareTwoTimeStamps(currentLong,oldLong);
			System.out.println("MINUTES DIFFERENCE: " + timeDfference + " MINUTES.");
			if(!cd.isConnectingToInternet()){
				noInternet();
			}else{
				new LoadAdvert().execute();
			}
			// Because minutes are truncated, 29.9 elapsed minutes count as 29 and leave a
			// one-minute countdown.
			if(timeDfference < 30){
				System.out.println("UNDER 30");
				long timeLeft = 30 - timeDfference;
				System.out.println("timeleft: " + timeLeft);
				new CountDownTimer(timeLeft*60000, 1000) {
				     public void onTick(long millisUntilFinished) {
				    	 // Shows minutes and the leftover seconds: 605,000 ms gives 10 minutes and
				    	 // 605 - 600 = 5 seconds, displayed as "10:05".
				    	 text1.setText("" + String.format("%02d:%02d", 
				    			    TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished),
				    			    TimeUnit.MILLISECONDS.toSeconds(millisUntilFinished) - 
				    			    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished))));
				     }
				     // When the wait ends, the collector is shown, a notification is posted, and
				     // the server time from this fetch is saved as the collection time.
				     public void onFinish() {
				        text1.setText("");
						System.out.println("PLAYING AD");
						text1.setVisibility(View.GONE);
						collector.setVisibility(View.VISIBLE);
						createNotification();
						try {
							long timestamp = Long.parseLong(currentTime);
							saveLastWithdrawTime(AESencrypt.encrypt(Long.toString(timestamp)));
						} catch (Exception e) {
							e.printStackTrace();
						}
				     }
			  }.start();
			}else{
				// After 30 minutes or more, a progress bar shows for five seconds before the
				// collector appears.
				text1.setVisibility(View.GONE);
				loader.setVisibility(View.VISIBLE);
				new CountDownTimer(5000, 1000) {
				     public void onTick(long millisUntilFinished) {
				    	 System.out.println("SECOND");
				     }
				     public void onFinish() {
				        loader.setVisibility(View.GONE);
				        text1.setVisibility(View.GONE);
						collector.setVisibility(View.VISIBLE);
						// The cast requires the claimer drawable set in onCreateView to be an
						// animation list.
						AnimationDrawable frameAnimation = (AnimationDrawable) collector.getDrawable();
						frameAnimation.start();
				     }
			  }.start();
			}
		}

	}
	
	public class TransferPayment extends AsyncTask<String, String, String> {
		/**
		 * This field shadows the fragment's totalBalance, so the fragment field is not changed by
		 * this task.
		 */
		String totalBalance;
		
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			System.out.println("GET BALANCE");
			// Runs on the UI thread so it can read the displayed balance: "000001234" parses to
			// 1234, giving "1734", which is then encrypted.
			newBalance = Integer.toString(Integer.parseInt(satoshiValue.getText().toString()) + 500);
			System.out.println("FFFFFFFFF: " + newBalance);
			try {
				newBalance = AESencrypt.encrypt(newBalance);
			} catch (Exception e) {
				e.printStackTrace();
			}
			System.out.println("NEW BALANCE " + newBalance);
		}

		protected String doInBackground(String... args) {
			List<NameValuePair> args1 = new ArrayList<NameValuePair>();
			// Sends the user id, the encrypted new balance, and 500 under the key wsk.
			args1.add(new BasicNameValuePair("oid", readUIDFile()));
			args1.add(new BasicNameValuePair("ecnalab", newBalance));
			args1.add(new BasicNameValuePair("wsk", Integer.toString(500)));
			JSONObject json = jParser.makeHttpRequest(update_balance, "POST", args1);
			try {
				int success = json.getInt(TAG_SUCCESS);
				if(success == 1){
					// profileid is overwritten from the response; it becomes "ERROR" on a non-1
					// result or a JSON error, and onPostExecute checks for that marker.
					profileid = json.getString(TAG_UID);
					String testBalance = json.getString(TAG_BALANCE);
					System.out.println("BALANCE: " + testBalance);
					totalBalance = json.getString(TAG_BALANCE);
					System.out.println("TERRY BALANCE: " + totalBalance);
					try {
						totalBalance = AESencrypt.decrypt(totalBalance);
					} catch (Exception e) {
						e.printStackTrace();
					}
					System.out.println("TOTAL BALANCE: " + totalBalance);
					if(totalBalance.length() < 9){
						for(int i = totalBalance.length(); i < 8; i++){
							totalBalance = "0" + totalBalance;
						}
						totalBalance = "0" + totalBalance;
					}
					// The collection time comes from the response and is saved in onPostExecute.
					currentTime = json.getString(KEY_LAST_COLLECTION);
					updateBalance(totalBalance);
				}else{
					profileid = "ERROR";
				}
			} catch (JSONException e) {
				System.out.println("EOORRRIN|G");
				e.printStackTrace();
				profileid = "ERROR";
			}
			return null;
		}

		protected void onPostExecute(String file_url) {
			// On failure nothing further happens and the collector stays visible.
			if(!profileid.equalsIgnoreCase("ERROR")){
				System.out.println("OK");
				try {
					long timestamp = Long.parseLong(currentTime);
					saveLastWithdrawTime(AESencrypt.encrypt(Long.toString(timestamp)));
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The ads deferred by the collector click are played here, and the flag is
				// cleared.
				if(loadAgain){
					MainActivity.vunglePub.playAd();
					System.out.println("PLAYING AD");
					if (mInterstitialAd.isLoaded()) {
				        mInterstitialAd.show();
				    }
					loadAgain = false;
				}
				text1.setVisibility(View.VISIBLE);
				collector.setVisibility(View.GONE);
				if(!cd.isConnectingToInternet()){
					noInternet();
				}else{
					// GetBalance then compares the server time with the collection time just
					// saved.
					new GetBalance().execute();
				}
			}
		}

	}
	
}

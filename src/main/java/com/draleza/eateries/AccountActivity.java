/*
 * Shows the signed-in user's profile from the local DatabaseHandler so it can be edited, and lets
 * the user pick a new avatar and birthday. On save, everything goes to the server through
 * UserFunctions.updateUser. The birthday is held in two forms: the field shows day/month/year,
 * while newBday keeps the year-month-day text that is sent and that survives recreation through
 * onSaveInstanceState. The avatar URI from the chooser is decoded, scaled, JPEG-compressed and
 * Base64-encoded only at save time. A logout receiver, registered in onCreate and unregistered in
 * onDestroy, sends the user to WelcomeActivity and closes the screen.
 */
package com.draleza.eateries;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.draleza.eateries.library.DatabaseHandler;
import com.draleza.eateries.library.OptimizedImageLoader;
import com.draleza.eateries.library.UserFunctions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AccountActivity extends FragmentActivity implements View.OnClickListener {
    
    /**
     * Kept as a field so that onDestroy unregisters the same instance that onCreate registered.
     */
    private BroadcastReceiver broadcast;
    
    private final OptimizedImageLoader imageLoader = new OptimizedImageLoader(this);
    
    private final DatabaseHandler db = new DatabaseHandler(this);
  	
  	private Spinner inputPurpose;
  	
  	
  	// user avatar
  	private ImageView ava;
  	
  	// Current image URI
  	private Uri currImageURI;
    
  	private EditText name, email, bday, bio;
  	private AutoCompleteTextView nat;
  	
  	/**
  	 * purpose is set only by the spinner listener. newBday holds the text sent as the birthday;
  	 * for example, picking 5 February 1991 gives "1991-2-5", with no zero padding.
  	 */
  	private String purpose, newBday;
  	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		// The title is dealt with before setContentView, because requestWindowFeature has to run
		// before the content is set.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
		    ActionBar actionBar = getActionBar();
		    actionBar.hide();
		} else {
		   //Remove title bar
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}
		
		setContentView(R.layout.account);
		
		IntentFilter intentFilter = new IntentFilter();
        // Each screen listens for this same action, so one logout broadcast closes every open
        // screen that registered it.
        intentFilter.addAction("com.package.ACTION_LOGOUT"); 
		
        broadcast = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
        		//stop the user from returning to the previous screen by pressing back button
	    		Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
	    		// CLEAR_TOP removes the activities above an existing WelcomeActivity in the task,
	    		// so back does not return to this screen.
	    		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    		startActivity(i);
	    		finish();
            }
        };
		
        // Paired with unregisterReceiver in onDestroy; both must stay in step, or the receiver
        // leaks or unregister throws.
        registerReceiver(broadcast, intentFilter);	
		
		// upload avatar
		ava = (ImageView)findViewById(R.id.user_avar);
		
		// The stored value "none" means there is no avatar. Any other value is appended to
		// uploads_url and loaded, with ic_ava shown while it loads.
		if (!db.getUserDetails().get("ava").equals("none")){
			imageLoader.DisplayImage(getString(R.string.uploads_url)+db.getUserDetails().get("ava"), ava, R.drawable.ic_ava);
		}
		Button upload_ava = (Button)findViewById(R.id.select_ava_btn);
		upload_ava.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	Intent intent = new Intent();
	     	    intent.setType("image/*");
	     	    intent.setAction(Intent.ACTION_GET_CONTENT);
	     	    // Request code 1 is the one onActivityResult checks before taking the picked
	     	    // image.
	     	    startActivityForResult(Intent.createChooser(intent,"Select Picture"), 1);
		    }
		});
		
		// Array of nationalities
        String[] countries = getResources().getStringArray(R.array.countries_array);
		
		// user details
		name = (EditText)findViewById(R.id.profileName);
		email = (EditText)findViewById(R.id.profileEmail);
		bday = (EditText)findViewById(R.id.profileBday);
		nat = (AutoCompleteTextView)findViewById(R.id.profileNat);
		bio = (EditText)findViewById(R.id.profileBio);
		
		// Load user data
		name.setText(db.getUserDetails().get("name"));
		email.setText(db.getUserDetails().get("email"));
		
		// Format birthday
		String bdayTxt = db.getUserDetails().get("bday");
		// The stored birthday is expected as year-month-day. For example, "1990-07-25" splits into
		// three parts and is shown as "25/07/1990"; fewer than three parts would throw.
		String[] array = bdayTxt.split("-");
		bday.setText(array[2] + "/" + array[1] + "/" + array[0] );
		// Starts as the stored birthday, so saving without picking a date sends it unchanged.
		newBday = bdayTxt;
		// A date picked before the screen was recreated (a rotation) is kept, as the birthday
		// field keeps the text that shows it.
		if (savedInstanceState != null) {
			newBday = savedInstanceState.getString("newBday");
		}
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,countries);
		// A threshold of 1 makes suggestions appear after the first typed character.
		nat.setThreshold(1);
		nat.setAdapter(adapter);
		nat.setText(db.getUserDetails().get("country"));
		bio.setText(db.getUserDetails().get("bio"));
		
		Button btnDatePicker=(Button)findViewById(R.id.btnBday);
        btnDatePicker.setOnClickListener(this);
        
        
        // purposes for using app
		inputPurpose = (Spinner)findViewById(R.id.profilePurpose);
        ArrayAdapter<CharSequence> purpose_adapter = ArrayAdapter.createFromResource(
        		this, R.array.user_purposes, android.R.layout.simple_spinner_item);
        purpose_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        inputPurpose.setAdapter(purpose_adapter);
        
        // select purpose for using app
        String currentPurpose = db.getUserDetails().get("purpose");
        // Maps the stored purpose to a spinner position. The order must match
        // R.array.user_purposes and the switch below; an unknown value leaves the spinner at its
        // default position.
        if (currentPurpose.equals("traveler")){
        	inputPurpose.setSelection(0);
        } else if (currentPurpose.equals("business")){
        	inputPurpose.setSelection(1);
        } else if (currentPurpose.equals("citizen")){
        	inputPurpose.setSelection(2);
        }
        // Spinners also report their initial selection through this listener, which is how purpose
        // gets a value before the user touches it.
        inputPurpose.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// Positions 0 and 1 map as in the selection code above, and every other position
				// maps to "citizen".
				switch(pos){
				case 0: purpose = "traveler";
						break;
				case 1: purpose = "business";
						break;
				default: purpose = "citizen";
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				purpose = "traveler";	
			}
        	
        });
		 
        RelativeLayout saveBtn = (RelativeLayout)findViewById(R.id.saveBtn); 
        saveBtn.setOnClickListener(this);
        
        // exit btn
		RelativeLayout backBtn = (RelativeLayout)findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		
	}
  	
	// store the picked image and show its path
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A cancelled chooser leaves currImageURI as it was, so the last picked image is still
	    // used.
	    if (resultCode == RESULT_OK) {
	        if (requestCode == 1) {
	    	    //data.getData return the content URI for the selected Image
	    	    currImageURI = data.getData();
	    	    TextView text = (TextView) findViewById(R.id.photo_path);
	    	    text.setText(getRealPathFromURI(currImageURI));
	    	}
	    }
	}

	/**
	 * Queries the content resolver for the DATA column of the given URI and returns the first
	 * row's value, or null when no row comes back.
	 */
	public String getRealPathFromURI(Uri contentUri) {
	    String res = null;
	    String[] proj = { MediaStore.Images.Media.DATA };
	    Cursor cursor = this.getContentResolver().query(contentUri, proj, null, null, null);
	    if(cursor.moveToFirst()){
	       int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
	       res = cursor.getString(column_index);
	    }
	    cursor.close();
	    return res;
	}
	
	
    /**
     * Expects a 1-based month. It updates the visible field and the value to be sent together.
     */
    private void populateSetDate(int year, int month, int day) {
        bday.setText(day+"/"+month+"/"+year);
        newBday = year+"-"+month+"-"+day;
    }
    
    // Static, so the framework can create it again when a rotation recreates the screen.
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // DatePickerDialog months are zero-based, so the dialog opens on 1 February 1991.
            return new DatePickerDialog(getActivity(), this, 1991, 1, 1);
        }
 
        /**
         * The picker reports months from 0, so adding 1 turns 0 (January) into 1 before
         * populateSetDate.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            ((AccountActivity) getActivity()).populateSetDate(year, month+1, day);
        }
    }
    
	
	@Override
	public void onClick(View v) {
		// Exit btn clicked
		if(v.getId()==R.id.backBtn){
			finish();
		}
		
		
		if(v.getId()==R.id.btnBday){
        	// Shown through the support fragment manager under the tag "datePicker", so the
        	// framework restores it after recreation.
        	DialogFragment newFragment = new DatePickerFragment();
        	
            newFragment.show(getSupportFragmentManager(), "datePicker");
        }
		
		// save button clicked
		else if(v.getId()==R.id.saveBtn){
			// Sent as the avatar argument when no new picture was chosen, the same marker that
			// onCreate treats as no avatar.
			String ba1 = "none";
			// new avatar selected
			if(currImageURI != null){
				// convert to byte array
				String image = getRealPathFromURI(currImageURI);
				// decodeFile gives null when the path is null or cannot be read, which is the case
				// the stream fallback below handles.
				Bitmap bitmapOrg = BitmapFactory.decodeFile(image);
				// A provider that gives no file path for the picture still serves it as a stream.
				if (bitmapOrg == null) {
					try {
						InputStream is = getContentResolver().openInputStream(currImageURI);
						bitmapOrg = BitmapFactory.decodeStream(is);
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				ByteArrayOutputStream bao = new ByteArrayOutputStream();
		        
		        // Resize the bitmap to a width of 400, keeping the aspect ratio, to reduce space
		        double width = bitmapOrg.getWidth();
		        double height = bitmapOrg.getHeight();
		        int newheight = (int)(400/width*height);
		        bitmapOrg = Bitmap.createScaledBitmap(bitmapOrg, 400, newheight, true);
		        
		        // Compress image to jpeg format, quality of 95%
		        bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 95, bao);
				byte[] ba = bao.toByteArray();
				// Base64.DEFAULT inserts line breaks into the output.
				ba1 = Base64.encodeToString(ba, Base64.DEFAULT);
					
		    }
			
			// Hides the soft keyboard; bio's window token identifies this window.
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(bio.getWindowToken(), 0);
			

			UserFunctions userFunction = new UserFunctions(this);
			// The uid comes from the local user details. The other arguments are the current texts
			// of the fields, plus purpose and newBday.
			userFunction.updateUser(db.getUserDetails().get("uid"), email.getText().toString(), name.getText().toString(), ba1, newBday, 
					nat.getText().toString(), purpose, bio.getText().toString());
		}
		
		
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Read back in onCreate, so a date picked before a rotation is not lost.
		outState.putString("newBday", newBday);
	}
	
	@Override
    public void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration in onCreate.
        unregisterReceiver(broadcast);
        super.onDestroy();
    }
	
}

package com.draleza.eateries;

import android.app.ActionBar;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draleza.eateries.library.UserFunctions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Registration form with the controls of AccountActivity. UserFunctions.registerUser sends it,
 * stores the new user and opens the dashboard on success.
 */
public class RegisterActivity extends FragmentActivity implements View.OnClickListener {

	// Current image URI
	private Uri currImageURI;

	private EditText name, email, password, bday;
	private AutoCompleteTextView nat;

	private String purpose, newBday;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
			ActionBar actionBar = getActionBar();
			actionBar.hide();
		} else {
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		}

		setContentView(R.layout.register);

		name = (EditText)findViewById(R.id.profileName);
		email = (EditText)findViewById(R.id.profileEmail);
		password = (EditText)findViewById(R.id.regPassword);
		bday = (EditText)findViewById(R.id.profileBday);
		nat = (AutoCompleteTextView)findViewById(R.id.profileNat);

		// The picker opens on 1 February 1991, which is also sent if no date is picked, so the
		// stored birthday always has the year-month-day form AccountActivity splits.
		populateSetDate(1991, 2, 1);
		// A date picked before the screen was recreated (a rotation) is kept, as the birthday
		// field keeps the text that shows it.
		if (savedInstanceState != null) {
			newBday = savedInstanceState.getString("newBday");
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,
				getResources().getStringArray(R.array.countries_array));
		// Suggestions appear from the first typed character. The field stays free text, so any
		// value can be sent.
		nat.setThreshold(1);
		nat.setAdapter(adapter);

		// purposes for using app, in the order of R.array.user_purposes: traveler, business, citizen
		Spinner inputPurpose = (Spinner)findViewById(R.id.profilePurpose);
		ArrayAdapter<CharSequence> purpose_adapter = ArrayAdapter.createFromResource(
				this, R.array.user_purposes, android.R.layout.simple_spinner_item);
		purpose_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		inputPurpose.setAdapter(purpose_adapter);
		inputPurpose.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				switch(pos){
				case 0: purpose = "traveler";
						break;
				case 1: purpose = "business";
						break;
				// Any position past 1 counts as citizen.
				default: purpose = "citizen";
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				purpose = "traveler";
			}

		});

		findViewById(R.id.select_ava_btn).setOnClickListener(this);
		findViewById(R.id.btnBday).setOnClickListener(this);
		findViewById(R.id.regTerms).setOnClickListener(this);
		findViewById(R.id.regPrivacy).setOnClickListener(this);
		findViewById(R.id.btnRegister).setOnClickListener(this);
		findViewById(R.id.backBtn).setOnClickListener(this);
	}

	// store the picked image and show its path
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 1 is the image chooser started by the photo button.
		if (resultCode == RESULT_OK && requestCode == 1) {
			// Only the URI is kept. The image is decoded when Register is pressed.
			currImageURI = data.getData();
			TextView text = (TextView) findViewById(R.id.photo_path);
			// The path can be null when the provider has no file for the picture.
			text.setText(getRealPathFromURI(currImageURI));
		}
	}

	public String getRealPathFromURI(Uri contentUri) {
		String res = null;
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = this.getContentResolver().query(contentUri, proj, null, null, null);
		// Only the first row is read. An empty result gives null.
		if(cursor.moveToFirst()){
			res = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
		}
		cursor.close();
		return res;
	}

	// Shown as day/month/year, sent as year-month-day, as AccountActivity does.
	private void populateSetDate(int year, int month, int day) {
		// No zero padding: (1991, 2, 1) shows "1/2/1991" and sends "1991-2-1".
		bday.setText(day+"/"+month+"/"+year);
		newBday = year+"-"+month+"-"+day;
	}

	// Static, so the framework can create it again when a rotation recreates the screen.
	public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener{

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// DatePickerDialog months are 0-based, so the dialog opens on 1 February 1991.
			return new DatePickerDialog(getActivity(), this, 1991, 1, 1);
		}

		public void onDateSet(DatePicker view, int year, int month, int day) {
			((RegisterActivity) getActivity()).populateSetDate(year, month+1, day);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("newBday", newBday);
	}

	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.backBtn){
			// Login and Welcome finish when they open this screen, so back goes to Welcome.
			Intent i = new Intent(getApplicationContext(), WelcomeActivity.class);
			// CLEAR_TOP reuses a Welcome screen already in the stack and drops the screens above
			// it.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}
		else if(v.getId()==R.id.btnBday){
			DialogFragment newFragment = new DatePickerFragment();
			newFragment.show(getSupportFragmentManager(), "datePicker");
		}
		else if(v.getId()==R.id.select_ava_btn){
			Intent intent = new Intent();
			intent.setType("image/*");
			intent.setAction(Intent.ACTION_GET_CONTENT);
			// Request code 1 is matched in onActivityResult.
			startActivityForResult(Intent.createChooser(intent,"Select Picture"), 1);
		}
		// Terms and Privacy label their back button "Register" when the BACK extra is present.
		else if(v.getId()==R.id.regTerms){
			startActivity(new Intent(this, TermsActivity.class).putExtra("BACK", "register"));
		}
		else if(v.getId()==R.id.regPrivacy){
			startActivity(new Intent(this, PrivacyActivity.class).putExtra("BACK", "register"));
		}
		else if(v.getId()==R.id.btnRegister){
			// "none" tells the server no photo was chosen
			String ba1 = "none";
			if(currImageURI != null){
				Bitmap bitmapOrg = BitmapFactory.decodeFile(getRealPathFromURI(currImageURI));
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
				// Resize to a width of 400, keeping the aspect ratio, then JPEG at 95%
				double width = bitmapOrg.getWidth();
				double height = bitmapOrg.getHeight();
				// Height is computed in doubles and then truncated, e.g. 1600x1200 becomes
				// 400x300. Integer division would lose the ratio.
				bitmapOrg = Bitmap.createScaledBitmap(bitmapOrg, 400, (int)(400/width*height), true);
				bitmapOrg.compress(Bitmap.CompressFormat.JPEG, 95, bao);
				// Base64.DEFAULT breaks the output into lines of 76 characters.
				ba1 = Base64.encodeToString(bao.toByteArray(), Base64.DEFAULT);
			}

			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// The keyboard is hidden so it does not cover what registerUser shows next.
			imm.hideSoftInputFromWindow(password.getWindowToken(), 0);

			// The arguments follow registerUser's order: email, name, password, photo, purpose,
			// birthday, nationality. Swapping two still compiles but sends wrong values.
			new UserFunctions(this).registerUser(email.getText().toString(), name.getText().toString(),
					password.getText().toString(), ba1, purpose, newBday, nat.getText().toString());
		}
	}
}

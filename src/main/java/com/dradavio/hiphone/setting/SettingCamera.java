/*
 * Collects a name and passport number, writes them to a text file, then slides from the input
 * panel to a live camera preview, takes a JPEG, shows it and saves a scaled copy beside the text
 * file. After that it uploads both files over FTP on a worker thread and requests a URL with the
 * account number, storing the reply. The three panels (LL_input, RL_preview, LL_image) are swapped
 * by paired slide animations. mImageData carries the captured bytes from the camera callback to
 * setPassportImage, and dialog is shared by uploadImage, the worker threads, the handlers and
 * onDestroy. Upload reads both files, so goCamera and a picture must come before it.
 */
package com.dradavio.hiphone.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dradavio.hiphone.R;
import com.dradavio.hiphone.db.AccountDB;
import com.dradavio.hiphone.func.Common;
import com.dradavio.hiphone.func.FTP;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class SettingCamera extends Activity implements View.OnClickListener{

	Button BTN_submit, BTN_take, BTN_upload, BTN_back, BTN_cancel;
	LinearLayout LL_input, LL_image;	
	EditText ET_name, ET_passport;
	RelativeLayout RL_preview;
	CameraView cv;
	ImageView IV_passport;
	/**
	 * Set in setPath; both files sit in the same directory, and each path ends in "/" so path plus
	 * name gives the full file path.
	 */
	public String IMAGE_PATH , IMAGE_NAME; // JPG
	public String TEXT_PATH, TEXT_NAME; // Text file

	Common common;
	FTP ftp;
	AccountDB acc;

	ProgressDialog dialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.setting_camera);

		// A one-slot array lets the anonymous JPEG callback hand its bytes to setPassportImage; it
		// must exist before any picture is taken.
		mImageData = new byte[1][];

		initClass();
		setLayout();
		// Paths must be set before saveTextfile or saveImage run, which onCreate ensures because
		// no button works until after it returns.
		setPath();
	}

	public void initClass(){
		common = new Common();
		acc = new AccountDB();

		ftp = new FTP();
	}

	public void setLayout(){
		LL_input = (LinearLayout) findViewById(R.id.ll_input);
		ET_name = (EditText) findViewById(R.id.et_name);
		ET_passport = (EditText) findViewById(R.id.et_passport);
		BTN_submit = (Button) findViewById(R.id.btn_submit);
		BTN_submit.setOnClickListener(this);

		RL_preview = (RelativeLayout)findViewById(R.id.rl_preview);
		cv = (CameraView) findViewById(R.id.ll_preview);
		BTN_take = (Button) findViewById(R.id.btn_take);
		BTN_take.setOnClickListener(this);
		BTN_back = (Button) findViewById(R.id.btn_back);
		BTN_back.setOnClickListener(this);

		LL_image = (LinearLayout)findViewById(R.id.ll_imagelayout);
		IV_passport = (ImageView) findViewById(R.id.iv_pic); 
		BTN_upload = (Button) findViewById(R.id.btn_upload);
		BTN_upload.setOnClickListener(this);
		BTN_cancel = (Button) findViewById(R.id.btn_cancel);
		BTN_cancel.setOnClickListener(this);
	}

	public void setPath(){
		// getFilesDir is the app's private internal storage directory.
		IMAGE_PATH = getFilesDir().getPath() + "/passport/";
		IMAGE_NAME = "passport.jpg";

		TEXT_PATH = getFilesDir().getPath() + "/passport/";
		TEXT_NAME = "passport.txt";
	}

	@Override
	public void onClick(View v) {
		// Views with other IDs fall through the switch and do nothing.
		switch(v.getId()){
		case R.id.btn_submit:
			goCamera(ET_name.getText().toString(), ET_passport.getText().toString());
			break;

		case R.id.btn_take:
			takePicture();
			break;

		case R.id.btn_upload:
			uploadImage();
			break;

		case R.id.btn_cancel:
			// Returns to the preview without deleting the saved image; the next capture overwrites
			// the same file.
			viewCamera();
			break;

		case R.id.btn_back:
			finish();
			break;
		}
	}

	public void goCamera(String name, String passport){
		// The name is checked before the passport, so with both empty only the name message shows.
		// Only the exact empty string is rejected; a value of spaces passes.
		if(name == null){
			common.showInfoDialog(this, getString(R.string.cam_empty_name));
		} else if(name.equalsIgnoreCase("")){
			common.showInfoDialog(this, getString(R.string.cam_empty_name));
		} else if(passport == null){
			common.showInfoDialog(this, getString(R.string.cam_empty_passport));
		} else if(passport.equalsIgnoreCase("")){
			common.showInfoDialog(this, getString(R.string.cam_empty_passport));
		} else { // Save text and Go Camera
			// The text file is written before the panel change, and any earlier file of the same
			// name is overwritten.
			saveTextfile(name, passport);

			InputMethodManager mgr = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			// Both fields are given the hide call because either may hold focus.
			mgr.hideSoftInputFromWindow(ET_name.getWindowToken(), 0);
			mgr.hideSoftInputFromWindow(ET_passport.getWindowToken(), 0);

			inputToCamera();
		}
	}

	public void saveTextfile(String name, String passport){
		File dir = new File(TEXT_PATH);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(TEXT_PATH+TEXT_NAME);

		// Stored as "name/passport", e.g. "Kim/M1234". A slash inside either value looks the same as
		// the separator.
		String storeText = name + "/" + passport;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(file);
			// getBytes uses the platform default charset.
			fos.write(storeText.getBytes());				
			fos.close();
		} catch (IOException ioe) {}

	}

	public void takePicture() {
		if (cv != null) { 
			// Of the three callbacks only the JPEG one does any work; cv.mCamera must already be
			// opened by CameraView.
			cv.mCamera.takePicture(mShutterCallback, mPictureCallbackRaw, mPictureCallbackJpeg);
		}
	}

	/**
	 * Returns 0 on success and -1 on any failure. The bitmap is read back from the ImageView and
	 * forced to 300x300 whatever its shape, so a 1600x1200 photo is squashed to a square, then
	 * written as JPEG at quality 50.
	 */
	public int saveImage(ImageView iv) {
		int ret = 0;
		File dir = new File(IMAGE_PATH);
		if (!dir.exists()) {
			dir.mkdirs(); 
		}
		try {
			FileOutputStream fos= new FileOutputStream(IMAGE_PATH+IMAGE_NAME);

			Drawable d = iv.getDrawable();
			// The cast holds when the image was set by setImageBitmap; any other drawable throws
			// ClassCastException, which the last catch turns into -1.
			Bitmap bit = ((BitmapDrawable)d).getBitmap();
			Bitmap sBit = Bitmap.createScaledBitmap(bit, 300, 300, true);

			sBit.compress(Bitmap.CompressFormat.JPEG, 50, fos);
			fos.flush();
			fos.close();
		} catch (FileNotFoundException fne) {
			fne.printStackTrace();

			ret = -1;
		} catch (IOException ioe) {
			ioe.printStackTrace();

			ret = -1;
		} catch (Exception e) {
			ret = -1;
		}  

		return ret;
	} 

	public void inputToCamera(){
		// Both panels are made visible so both can be animated; the outgoing one is set GONE right
		// after the animations start so it stops taking layout space.
		LL_input.setVisibility(View.VISIBLE);
		RL_preview.setVisibility(View.VISIBLE);

		Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_to_left);
		Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_from_right);
		// Both animations wait 20 ms so they start together.
		slideOut.setStartOffset(20);
		slideIn.setStartOffset(20);
		LL_input.startAnimation(slideOut);
		RL_preview.startAnimation(slideIn);

		LL_input.setVisibility(View.GONE);
	}

	public void viewPassport(){
		RL_preview.setVisibility(View.VISIBLE);
		LL_image.setVisibility(View.VISIBLE);

		Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_to_left);
		Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_from_right);
		slideOut.setStartOffset(20);
		slideIn.setStartOffset(20);
		RL_preview.startAnimation(slideOut);
		LL_image.startAnimation(slideIn);

		RL_preview.setVisibility(View.GONE);

		// Decoding and saving the photo happens after the panel switch.
		onCreatePassport();
	}

	public void viewCamera(){
		RL_preview.setVisibility(View.VISIBLE);
		LL_image.setVisibility(View.VISIBLE);

		Animation slideOut = AnimationUtils.loadAnimation(this, R.anim.slide_to_right);
		Animation slideIn = AnimationUtils.loadAnimation(this, R.anim.slide_from_left);
		slideOut.setStartOffset(20);
		slideIn.setStartOffset(20);
		// The reverse of viewPassport: the preview comes in from the left while the image panel
		// leaves to the right.
		RL_preview.startAnimation(slideIn);
		LL_image.startAnimation(slideOut);

		LL_image.setVisibility(View.GONE);
	}

	@Override
	protected void onDestroy() {
		// Dismisses a still-showing progress dialog so it does not outlive its window when the
		// activity ends during an upload.
		if(dialog != null){
			dialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Raw and shutter callbacks are empty; they are passed only to fill takePicture's arguments.
	 */
	Camera.PictureCallback mPictureCallbackRaw = new Camera.PictureCallback(){
		@Override
		public void onPictureTaken(byte[] data, Camera c) { 
		}
	};

	private byte[][] mImageData;

	Camera.PictureCallback mPictureCallbackJpeg = new Camera.PictureCallback(){  
		@Override
		public void onPictureTaken(byte[] data, Camera c) {  
			Log.d(null,"::: jpg "+data.length);
			// Replaces any earlier capture; viewPassport reads this slot, so the assignment must
			// come first.
			mImageData[0] = data;
			viewPassport();
			if (cv.mCamera != null) {
				try {
					// The camera stops its preview after a picture is taken, so it is restarted
					// here for the cancel path back to RL_preview.
					cv.mCamera.startPreview();
				} catch (Exception ex) {

				}
			}
		}
	};

	Camera.ShutterCallback mShutterCallback = new Camera.ShutterCallback() {  
		@Override  
		public void onShutter() {
		}  
	};

	public void onCreatePassport() {
		setPassportImage();
	}
	public void setPassportImage() {
		// Decodes the full-size JPEG; saveImage then re-encodes the smaller copy that is uploaded.
		Bitmap bitmap = BitmapFactory.decodeByteArray(mImageData[0], 0, mImageData[0].length);
		IV_passport.setImageBitmap(bitmap);
		saveImage(IV_passport);
	}

	Camera.AutoFocusCallback cb = new Camera.AutoFocusCallback(){
		@Override
		public void onAutoFocus(boolean success, Camera c) {
		} 
	};

	/**
	 * Built while the activity is constructed on the main thread, so handleMessage runs there.
	 * FTP.OK starts ThreadKoreano and leaves the progress dialog up; any other code closes it and
	 * is shown after the message text.
	 */
	Handler uploadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			if(msg.what == FTP.OK){
				ThreadKoreano tk = new ThreadKoreano();
				tk.start();
			} else{	
				if(dialog != null){
					dialog.dismiss();	
				}

				common.showInfoDialog(SettingCamera.this, getString(R.string.cam_cannot_upload)+" "+msg.what);
			}
		}
	};

	public void uploadImage(){
		// Back can cancel the dialog but a touch outside cannot; cancelling does not stop the
		// upload thread.
		dialog = ProgressDialog.show(this, "", getString(R.string.loading));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);

		ThreadUpload tu = new ThreadUpload();
		tu.start();
	}

	/**
	 * Runs init, text upload, image upload and disconnect in order, stopping at the first result
	 * other than FTP.OK and sending that code. When both uploads succeed, the message carries the
	 * disconnect result, so a failed disconnect is still reported as an error.
	 */
	class ThreadUpload extends Thread{
		@Override
		public void run() {
			int rst = ftp.init();
			if(rst != FTP.OK){
				uploadHandler.sendEmptyMessage(rst);
			} else {
				// The account number is passed as the first argument of each upload.
				rst = ftp.upload(acc.getAccount(SettingCamera.this), new File(TEXT_PATH+TEXT_NAME));
				if(rst != FTP.OK){
					uploadHandler.sendEmptyMessage(rst);
				} else {
					rst = ftp.upload(acc.getAccount(SettingCamera.this), new File(IMAGE_PATH+IMAGE_NAME));
					if(rst != FTP.OK){
						uploadHandler.sendEmptyMessage(rst);
					} else {
						rst = ftp.disconnection();
						uploadHandler.sendEmptyMessage(rst);
					}
				}
			}
		}
	}

	/**
	 * Builds the query by appending straight onto the base URL with no "?" or "&" added, so
	 * account 1234 gives baseUrl + "req=10&accountno=1234".
	 */
	class ThreadKoreano extends Thread{
		@Override
		public void run() {
			String baseUrl = common.getBasedURL(SettingCamera.this);
			String req = "10";
			String accountno = acc.getAccount(SettingCamera.this);

			String finalUrl = baseUrl + "req=" + req + "&accountno=" + accountno;
			String rst = common.getURL(finalUrl);

			// The spinner is closed before the reply is posted, so the result dialog appears
			// without it.
			if(dialog != null){
				dialog.dismiss();
			}

			Message msg = new Message();
			msg.obj = rst;
			koreanoHandler.sendMessage(msg);
		}
	}

	Handler koreanoHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String rst = (String) msg.obj;
			// A null reply gets the same message as code 002. "001" is tested before "002", so a
			// reply holding both shows 001; an "ERR" reply with neither code shows nothing and the
			// activity stays open. Any reply without "ERR" counts as success and is stored before
			// finishing.
			if(rst == null){
				common.showInfoDialog(SettingCamera.this, getString(R.string.cam_req10_err_002));
			} else if(rst.contains("ERR")){
				if(rst.contains("001")){
					common.showInfoDialog(SettingCamera.this, getString(R.string.cam_req10_err_001));
				} else if(rst.contains("002")){
					common.showInfoDialog(SettingCamera.this, getString(R.string.cam_req10_err_002));
				}
			} else { // Success
				acc.setKoreano(SettingCamera.this, rst);

				finish();
			}
		}
	};
}

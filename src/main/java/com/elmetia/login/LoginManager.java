package com.elmetia.login;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elmetia.core.ElmeTiaManager;
import com.elmetia.loginpage.LoginPage;
import com.elmetia.model.BaseInfo;
import com.elmetia.open.KTAccountManager;
import com.lanvotec.error.KTError;
import com.elmetia.res.AppResources;
import com.elmetia.widget.PaneManager;

/**
 * Entry point for the login dialog. show checks BaseInfo.isReady, packs the caller's options into
 * a LoginSettings and posts them to a main-looper handler. The handler runs showDialog on the UI
 * thread, which builds a PaneManager holding a LoginPage, wraps it in a LoginDialog, inflates and
 * skins the layout, wires the close button, and adds the pane view. currentDialog is the state
 * shared with LoginDialog, which clears it on close or dismiss. applyTextSkin lets other views
 * apply the same dark skin.
 */
public class LoginManager {
	/**
	 * Set by showDialog and cleared by LoginDialog; while it is non-null and showing, further
	 * showDialog calls return without effect.
	 */
	static LoginDialog currentDialog;
	
	/**
	 * A new Handler is made per call, bound to the main looper, so showDialog runs on the UI
	 * thread whatever thread called show. Message what 0 carries a LoginSettings.
	 */
	private static Handler createHandler() {
		Handler handler = new Handler(Looper.getMainLooper(),
				new Handler.Callback() {

					@Override
					public boolean handleMessage(Message msg) {
						switch (msg.what) {
						case 0:
							showDialog((LoginSettings) msg.obj);
							break;

						default:
							break;
						}
						// Returning false lets the Handler also run its own handleMessage, which
						// does nothing for a plain Handler.
						return false;
					}
				});

		return handler;
	}
	
	public static void show(boolean closeable, int skin, KTAccountManager.KTLoginListener listener){
		if(!BaseInfo.isReady()){
			// When not ready, the failure is reported at once on the caller's thread, and no
			// dialog is created.
			if(listener != null){
				String errorMsg = "ElmeTia Feature is disabled in portal side";
				listener.onLoginResult(false, null, new KTError(errorMsg, errorMsg, errorMsg));
			}
			return;
		}
		
		LoginSettings settings = new LoginSettings();
		settings.closeable = closeable;
		settings.listener = listener;
		settings.dismissOnBack = false;
		settings.skin = skin;
		
		Handler handler = createHandler();
		// Posted rather than called directly, so show returns before the dialog exists.
		handler.sendMessage(handler.obtainMessage(0, settings));
	}
	
	/**
	 * Does nothing while a dialog is already showing, so repeated requests give a single dialog.
	 * ElmeTiaManager.getContext() must be an Activity, because its inflater is used below.
	 */
	public synchronized static void showDialog(final LoginSettings settings){
		if(currentDialog!= null && currentDialog.isShowing()){
			return;
		}
		
		final Context context = ElmeTiaManager.getContext();
		final PaneManager m = new PaneManager(context);
		LoginPage page;
		page= new LoginPage(context, settings);
		

		// The login page is pushed before the dialog exists; the pane's view is attached to the
		// layout only after dlg.show further down.
		m.push(context, page, null, null);
		LoginDialog dlg = new LoginDialog(context, m);
		currentDialog = dlg;
		// Stored as a LoginCloseable so code holding the settings can close this dialog.
		settings.dialog = dlg;
		
		// The cast means a non-Activity context from ElmeTiaManager fails here with
		// ClassCastException.
		ViewGroup fl = (ViewGroup) ((Activity)context)
				.getLayoutInflater().inflate(AppResources.LayoutIds.loginDialog, null);
		dlg.setContentView(fl);
		applyContentSkin(context, fl, settings);
		
		// load close button if closeable is true
		final View closeButton = fl.findViewById(AppResources.ViewIds.closeButton);
		if (settings.closeable) {
			closeButton.setOnClickListener(new View.OnClickListener() {
				 
				@Override
				public void onClick(View v) {
					// The dialog is closed first, then the listener gets a failed result with a
					// "Cancelled" error.
					dlg.close(context);
					if (settings.listener != null) {
						String cancelled = "Cancelled";
						KTError error = new KTError(cancelled, cancelled, cancelled);
						settings.listener.onLoginResult(false, null, error);
					}
				}
			});
		}
		else {
			closeButton.setVisibility(View.GONE);
		}
		
		// add top padding to background
		final View gamelogoView = fl.findViewById(AppResources.ViewIds.gameLogo);
		int gameLogoHeight = gamelogoView.getMeasuredHeight();
		View bgView = fl.findViewById(AppResources.ViewIds.background);
		bgView.setPadding(0, gameLogoHeight / 2, 0, 0);
		
		
		dlg.show();
		

		// add login manager view
		final ViewGroup contentView = (ViewGroup) fl.findViewById(AppResources.ViewIds.content);
		// Adds the pane manager's view into the content container after the dialog is showing.
		contentView.addView(m.getView());
		
	}
	
	/**
	 * Only skin 1 changes anything: it swaps the content container's background for the dark
	 * drawable; other skins keep the layout's default.
	 */
	private static void applyContentSkin(Context context, View rootView, LoginSettings settings) {
		if (settings.skin == 1) {
			View contentView = rootView.findViewById(AppResources.ViewIds.content);
			contentView.setBackgroundResource(AppResources.DrawableIds.darkContentBackground);
		}
	}
	
	/**
	 * textRole 0 expects an EditText and 1 to 3 a TextView, since the view is cast without a
	 * check. Roles 2 and 3 are styled the same way, and any other role is left unchanged. Skin
	 * values other than 1, or a null view, return at once.
	 */
	public final static void applyTextSkin(Context context, View view, int skin, int textRole) {
		if (skin != 1 || view == null) {
			return;
		}
		switch (textRole) {
		
		case 0:// editbox
			// Padding is saved before the background swap and restored afterwards, because
			// setBackgroundResource can replace padding with that of the new drawable.
			int paddingLeft = view.getPaddingLeft();
			int paddingRight = view.getPaddingRight();
			int paddingTop = view.getPaddingTop();
			int paddingBottom = view.getPaddingBottom();
			view.setBackgroundResource(AppResources.DrawableIds.darkEditTextBackground);
			EditText tv = (EditText)view;
			view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
			int textColor = context.getResources().getColor(AppResources.ColorIds.darkEditTextColor);;
			tv.setTextColor(textColor);
			tv.setHintTextColor(textColor);
			break;
			
		case 1: // button
			view.setBackgroundResource(AppResources.DrawableIds.darkButtonBackground);
			TextView tv1 = (TextView)view;
			textColor = context.getResources().getColor(AppResources.ColorIds.darkButtonTextColor);
			tv1.setTextColor(textColor);
			break;
			
		case 2: // popupdialog text
			tv1 = (TextView)view;
			textColor = context.getResources().getColor(AppResources.ColorIds.darkDialogTextColor);
			tv1.setTextColor(textColor);
			break;
			
		case 3: // popupdialog text
			tv1 = (TextView)view;
			textColor = context.getResources().getColor(AppResources.ColorIds.darkDialogTextColor);
			tv1.setTextColor(textColor);
			break;
		
		}
	}
}

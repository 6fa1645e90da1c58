/*
 * Builds a purchase dialog view from a layout and child ids looked up by name at runtime in the
 * app's own package. The constructor inflates the layout and binds the children. Setters then fill
 * the title, description, disclaimer, button text and button status, and setIconUrl loads the icon
 * off the UI thread. Clicks on the purchase button and the cancel view go to one listener.
 * getTransctionViewDialog lazily wraps the root view in a Dialog, and showProgressView and
 * hideProgressView swap the main container with the progress view.
 */
package com.lorrivia.xgen.iap;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrivia.xgen.logger.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

public class TransactionView {

	private View rootView = null;
	private TextView tvTitle = null;
	private TextView tvDescription = null;
	private ImageView imgvIcon = null;
	private IAPButton iapButton = null;
	private View cancelButton = null;
	private TextView tvDisclaimer = null;
	private View progressView = null;
	private View mainContainer = null;

	private Context context = null;

	private Dialog dialog = null;
	
	private OnTransactionViewListener mOnTransactionViewListener = null;

	public TransactionView(Context context) {
		this.context = context;
		init();
	}

	/**
	 * Each resource is found with getIdentifier by name and type under context.getPackageName(),
	 * so the layout and every id named here must exist in that package's resources.
	 */
	private void init() {

		int layout = 0;
		int id = 0;
		
		layout = this.context.getResources().getIdentifier(
				"lorrivia_purchase_layout", "layout",
				this.context.getPackageName());
		this.rootView = View.inflate(context, layout, null);

		id = this.context.getResources().getIdentifier(
				"purhcase_layout_item_title_text_view", "id",
				this.context.getPackageName());
		this.tvTitle = this.rootView.findViewById(id);

		id = this.context.getResources().getIdentifier(
				"purhcase_layout_item_description", "id",
				this.context.getPackageName());
		this.tvDescription = this.rootView.findViewById(id);

		id = this.context.getResources().getIdentifier(
				"purhcase_layout_dislaimer_text_view", "id",
				this.context.getPackageName());
		this.tvDisclaimer = this.rootView.findViewById(id);

		id = this.context.getResources().getIdentifier(
				"purchase_layout_item_image", "id",
				this.context.getPackageName());
		this.imgvIcon = this.rootView.findViewById(id);

		id = this.context.getResources().getIdentifier(
				"purhcase_layout_iAPButton", "id",
				this.context.getPackageName());
		this.iapButton = this.rootView.findViewById(id);

		id = this.context.getResources().getIdentifier(
				"purhcase_layout_cancel_button", "id",
				this.context.getPackageName());
		this.cancelButton = this.rootView.findViewById(id);

		id = this.context.getResources().getIdentifier(
				"purchase_layout_main_container", "id",
				this.context.getPackageName());
		this.mainContainer = this.rootView.findViewById(id);

		id = this.context.getResources().getIdentifier(
				"purchase_layout_progress_layout", "id",
				this.context.getPackageName());
		this.progressView = this.rootView.findViewById(id);

		// Starts in the same state that hideProgressView sets: content shown, progress hidden.
		this.mainContainer.setVisibility(View.VISIBLE);
		this.progressView.setVisibility(View.GONE);
		
		// The listener is read at click time, so it can be set or replaced after construction.
		// While it is null, clicks do nothing.
		iapButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mOnTransactionViewListener!=null){
					mOnTransactionViewListener.onIAPButtonClick(iapButton);
				}
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (mOnTransactionViewListener!=null){
					mOnTransactionViewListener.onCloseViewClick(v);
				}
			}
		});		
	}
	
	public View getRootView(){
		return this.rootView;
	}

	/**
	 * Only the first call creates the dialog, sets its title and attaches rootView as its content.
	 * Later calls return that same instance.
	 */
	public Dialog getTransctionViewDialog() {
		if (this.dialog == null) {
			this.dialog = new Dialog(this.context);
			// A non-cancelable dialog is not dismissed by the back key or by touches outside it.
			// The cancel view only notifies the listener.
			this.dialog.setCancelable(false);

			int dialogTitle = context.getResources().getIdentifier(
					"lorrivia_label_lorrivia", "string",
					context.getPackageName());
			// The title is passed as a string resource id found by name, not as text.
			this.dialog.setTitle(dialogTitle);

			this.dialog.setContentView(this.rootView);

		}

		return this.dialog;
	}

	public void hideProgressView() {
		this.mainContainer.setVisibility(View.VISIBLE);
		this.progressView.setVisibility(View.GONE);
	}

	/**
	 * @param description
	 *            the description to set
	 */
	public void setDescription(String description) {
		this.tvDescription.setText(description);
	}

	/**
	 * @param disclaimer
	 *            the disclaimer to set
	 */
	public void setDislaimer(String disclaimer) {
		this.tvDisclaimer.setText(disclaimer);
	}

	/**
	 * @param status
	 *            the button status to set
	 */
	public void setIAPButtonStatus(IAPButton.IAPButtonStatus status) {
		this.iapButton.setButtonStatus(status);
	}

	/**
	 * @param buttonText
	 *            the text of the iAPButton to set
	 */
	public void setIAPButtonText(String buttonText) {
		this.iapButton.setText(buttonText);
	}
	
	/**
	 * Each call starts its own loader task. If several run at once, whichever finishes last sets
	 * the image.
	 */
	public void setIconUrl(String url){
		new SimpleImageLoader(url, this.imgvIcon).execute();
	}

	public void setOnTransactionViewListener(
			OnTransactionViewListener mOnTransactionViewListener) {
		this.mOnTransactionViewListener = mOnTransactionViewListener;
	}
	
	/**
	 * @param title
	 *            the title to set
	 */
	public void setTitle(String title) {
		this.tvTitle.setText(title);
	}

	public void showProgressView() {
		this.mainContainer.setVisibility(View.GONE);
		this.progressView.setVisibility(View.VISIBLE);
	}
	
	public static interface OnTransactionViewListener {
		public void onIAPButtonClick(IAPButton iapButtonClicked);
		public void onCloseViewClick(View v);		
	}
	
	/**
	 * Static, so the task holds only the ImageView and URL, not the enclosing TransactionView.
	 */
	protected static class SimpleImageLoader extends AsyncTask<Void, Void, Bitmap>{
		
		private String url = null;
		private ImageView imageView = null;
		
		public SimpleImageLoader(String url, ImageView imageView){
			this.url = url;
			this.imageView = imageView;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			try {				
				InputStream in = (InputStream)new URL(this.url).getContent();
				try {
					return BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (MalformedURLException e) {
				Logger.printStackTrace(e);
			} catch (IOException e) {
				Logger.printStackTrace(e);				
			}catch (Exception e) {
				Logger.printStackTrace(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// Runs on the UI thread. A null bitmap leaves whatever image the view already shows.
			if (result!=null && this.imageView!=null){
				this.imageView.setImageBitmap(result);
			}
		}
		
	}
}

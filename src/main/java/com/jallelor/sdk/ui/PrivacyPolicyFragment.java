/*
 * Shows a policy page from the ARG_URL argument in a WebView, with agree and disagree buttons.
 * Agreeing stores the ARG_VERSION argument under PRIVACY_POLICY_VERSION in the supplied
 * Preferences and then calls the listener. Disagreeing only shows an informational dialog and
 * keeps the fragment in place. Arguments, preferences and listener are used without null checks,
 * so all three must be set before the view is created or a button is pressed.
 */
package com.jallelor.sdk.ui;

import android.app.AlertDialog;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.jallelor.sdk.R;
import com.jallelor.sdk.model.Preferences;

public class PrivacyPolicyFragment extends Fragment {
	
	/**
	 * Receives the acceptance callback; the fragment does not remove itself.
	 */
	private PrivacyFragmentListener listener;

	public void setListener(PrivacyFragmentListener listener) {
		this.listener = listener;
	}
	
	public interface PrivacyFragmentListener {
		void policyAccepted(PrivacyPolicyFragment fragment);
	}
	
	public final static String ARG_VERSION = "version";
	public final static String ARG_URL = "url";

	WebView webView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.jallelor__fragment_privacy_policy, container, false);
		webView = (WebView) view.findViewById(R.id.jallelor__webView);
		
		String url = getArguments().getString(ARG_URL);
		
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// The page can finish loading after the fragment's view is gone, in which case
				// getView returns null.
				if (getView() != null) {
					getView().findViewById(R.id.progressBarWebView).setVisibility(View.GONE);
				}
			}
		});
		webView.loadUrl(url);
		
		view.findViewById(R.id.jallelor__agreeButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The version is read from the arguments at click time, not cached when the view
				// is created.
				String version = getArguments().getString(ARG_VERSION);
				preferences.setString(Preferences.PRIVACY_POLICY_VERSION, version);
				finish();
			}
		});
		
		view.findViewById(R.id.jallelor__disagreeButton).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				// The OK button has a null listener, so it just dismisses the dialog and leaves
				// the policy unanswered.
				builder.setTitle(R.string.jallelor__dialog_privacy_disagree_title)
					   .setMessage(R.string.jallelor__dialog_privacy_disagree_message)
					   .setPositiveButton(R.string.jallelor__ok, null)
					   .show();
			}
		});
		
		return view;
	}

	private Preferences preferences;
	
	public void setPreferences(Preferences preferences) {
		this.preferences = preferences;		
	}
	
	private void finish() {
		// Called only after the accepted version has been saved.
		listener.policyAccepted(this);
	}
}

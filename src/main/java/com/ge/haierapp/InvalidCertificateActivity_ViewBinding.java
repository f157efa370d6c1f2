/*
 * Binds InvalidCertificateActivity's views and click handlers. The constructor finds the content
 * text, the re-sign-in layout and both buttons under the given root view, failing if any is
 * missing, and wires debounced clicks to closeApp and reSignIn. unbind undoes this once, and a
 * second call throws.
 */
package com.ge.haierapp;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

public class InvalidCertificateActivity_ViewBinding implements Unbinder {

	private InvalidCertificateActivity target;

	private View closeAppButton;
	private View reSignInButton;

	public InvalidCertificateActivity_ViewBinding(InvalidCertificateActivity target) {
		// With no root given, the window's decor view is searched.
		this(target, target.getWindow().getDecorView());
	}

	public InvalidCertificateActivity_ViewBinding(final InvalidCertificateActivity target, View view) {

		this.target = target;

		target.contentView = Utils.findRequiredViewAsType(view, R.id.InvalidCertificateContent, "field 'contentView'", TextView.class);
		target.resignInLayout = Utils.findRequiredView(view, R.id.layoutResignIn, "field 'resignInLayout'");

		closeAppButton = Utils.findRequiredView(view, R.id.buttonCloseApp, "method 'closeApp'");
		closeAppButton.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View view) { target.closeApp(); }
		});
		reSignInButton = Utils.findRequiredView(view, R.id.buttonReSignin, "method 'reSignIn'");
		reSignInButton.setOnClickListener(new DebouncingOnClickListener() {
			@Override public void doClick(View view) { target.reSignIn(); }
		});

	}

	@Override
	public void unbind() {
		InvalidCertificateActivity target = this.target;
		// A null target means unbind already ran.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.contentView = null;
		target.resignInLayout = null;

		// Listeners are removed before the view references are dropped, so the views no longer
		// hold the activity.
		closeAppButton.setOnClickListener(null);
		closeAppButton = null;
		reSignInButton.setOnClickListener(null);
		reSignInButton = null;
	}
}

/*
 * A WebView client that drives a form's progress bar and reacts to page events for one Form. A
 * page start shows the bar. A page finish hides the bar and calls onPageLoaded on the FormLoader.
 * Both skip about:blank. A load error counts as a form failure only when the failing URL equals
 * the formUrl given to setFormUrl; then LoaderRegistry.refresh is posted to the main thread, and
 * any other failure is only logged. Links whose scheme is not http or https go to an ACTION_VIEW
 * intent so that another app can open them.
 */
package com.jalsanex.nebulacxsdk;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

class NebulaWebViewClient extends WebViewClient {
    private Form form;
    private FormType formType;
    private ProgressBar progressBar;
    private String formUrl;

    NebulaWebViewClient(Form form, FormType formType, ProgressBar progressBar) {
        this.form = form;
        this.formType = formType;
        this.progressBar = progressBar;

        Logger.log("NebulaWebViewClient | created", Severity.DEBUG);
    }

    /**
     * Both progress-bar helpers do nothing when no bar was supplied, so a null ProgressBar is
     * allowed.
     */
    void startProgressBar() {
        if (progressBar != null) {
            Logger.log("NebulaWebViewClient | startProgressBar | Show progress bar", Severity.DEBUG);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * While this is null, checkError only logs and never triggers a refresh, so it must be set
     * before errors are expected to reload the form.
     */
    void setFormUrl(String formUrl) {
        this.formUrl = formUrl;
    }

    void stopProgressBar() {
        if (progressBar != null) {
            Logger.log("NebulaWebViewClient | stopProgressBar | Hide progress bar", Severity.DEBUG);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onLoadResource(WebView view, String url) {
        Logger.log("NebulaWebViewClient | onLoadResource | url: " + url, Severity.DEBUG);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        Logger.log("NebulaWebViewClient | onPageFinished | form id: " + form.getFormId() + "; url: " + url, Severity.DEBUG);

        // Only a FormLoader view can be told the page loaded; any other WebView just gets a log
        // line.
        if (view instanceof FormLoader) {
            FormLoader formLoader = (FormLoader) view;
            // about:blank is excluded so that a blank page neither hides the bar nor reports the
            // form as loaded.
            if (!"about:blank".equals(url)) {
                stopProgressBar();
                formLoader.onPageLoaded();
            }
        } else {
            Logger.log("NebulaWebViewClient | onPageFinished | webView isn't WebViewNebula object", Severity.DEBUG);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        Logger.log("NebulaWebViewClient | onPageStarted | form id: " + form.getFormId() + "; url: " + url, Severity.DEBUG);

        // This matches onPageFinished: a blank page does not show the progress bar.
        if (!"about:blank".equals(url)) {
            startProgressBar();
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This is the four-argument error callback, deprecated since API 23. It forwards the
        // failing URL to checkError with a label for the log.
        checkError("API < 23", view, description, errorCode, failingUrl);
    }

    private void checkError(String apiInfo, WebView view, String errorMessage, int errorCode, String eRequestUrl) {
        if (formUrl == null) {
            Logger.log("NebulaWebViewClient | checkError | " + apiInfo + " | form id: " + form.getFormId() + "; formUrl = null", Severity.DEBUG);
        } else {
            // A failure on the form's own URL means the form itself failed. A failing
            // sub-resource, such as an image, only logs at debug level.
            if (formUrl.equals(eRequestUrl)) {
                Logger.log("NebulaWebViewClient | checkError | " + apiInfo + " |  Can't load form with id: " + form.getFormId() +
                        "\nwebErrorCode: " + errorCode +
                        "\nerrorDescription: " + errorMessage +
                        "\nerror reason request: " + eRequestUrl, Severity.ERROR);
                // The refresh is posted to the main looper, so it runs after this callback
                // returns. The cast assumes the view is a FormLoader and throws ClassCastException
                // otherwise.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        LoaderRegistry.refresh((FormLoader) view);
                    }
                });
            } else {
                Logger.log("NebulaWebViewClient | checkError | " + apiInfo + " | Can't load resource for form with id: " + form.getFormId() +
                        "\nerrorCode: " + errorCode +
                        "\nerrorMessage: " + errorMessage +
                        "\nerrorRequestUrl: " + eRequestUrl, Severity.DEBUG);
            }
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Logger.log("NebulaWebViewClient | shouldOverrideUrlLoading | url: " + url, Severity.DEBUG);
        boolean result;

        // Any other scheme, such as mailto: or tel:, is handed to an external app, and returning
        // true keeps the WebView from loading it.
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // A new task is needed because the view's context may not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse(url));
                if (view.getContext() != null) {
                    view.getContext().startActivity(intent);
                    result = true;
                } else {
                    result = super.shouldOverrideUrlLoading(view, url);
                }
            } catch (ActivityNotFoundException e) {
                // No installed app handles the scheme, so the default WebViewClient decision
                // applies.
                result = super.shouldOverrideUrlLoading(view, url);
            }
        } else {
            // http and https fall through to the default, which lets the WebView load the page
            // itself.
            result = super.shouldOverrideUrlLoading(view, url);
        }

        return result;
    }
}

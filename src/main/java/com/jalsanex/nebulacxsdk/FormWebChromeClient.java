package com.jalsanex.nebulacxsdk;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

/**
 * Passes the form page's console messages to the SDK log.
 */
class FormWebChromeClient extends WebChromeClient {

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        Logger.log("FormWebChromeClient | onConsoleMessage | " + consoleMessage.message() +
                " (" + consoleMessage.sourceId() + ":" + consoleMessage.lineNumber() + ")", Severity.DEBUG);
        return true;
    }
}

// Stand-in for the VK SDK's VKCaptchaDialog: the stand-in never asks for a captcha, so show() only tells the user on the top activity.
package com.vk.sdk.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;

public class VKCaptchaDialog {

    private final VKError captchaError;

    public VKCaptchaDialog(VKError captchaError) {
        this.captchaError = captchaError;
    }

    public void show() {
        Activity top = VKUIHelper.getTopActivity();
        if (top != null && !top.isFinishing()) {
            new AlertDialog.Builder(top).setMessage(String.valueOf(captchaError)).show();
        }
    }
}

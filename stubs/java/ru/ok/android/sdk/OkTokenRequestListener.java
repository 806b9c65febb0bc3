// Stand-in for the Odnoklassniki Android SDK 1.x OkTokenRequestListener.
package ru.ok.android.sdk;

public interface OkTokenRequestListener {

    void onSuccess(String accessToken);

    void onError();

    void onCancel();
}

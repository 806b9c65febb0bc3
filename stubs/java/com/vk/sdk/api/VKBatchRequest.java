// Stand-in for the VK SDK's VKBatchRequest: runs its requests in order and reports all answers together on the main thread.
package com.vk.sdk.api;

import com.vk.sdk.VKSdk;

public class VKBatchRequest {

    public abstract static class VKBatchRequestListener {
        public void onComplete(VKResponse[] responses) {
        }

        public void onError(VKError error) {
        }
    }

    private final VKRequest[] requests;

    public VKBatchRequest(VKRequest... requests) {
        this.requests = requests.clone();
    }

    public void executeWithListener(final VKBatchRequestListener listener) {
        VKSdk.postToMain(new Runnable() {
            @Override
            public void run() {
                VKResponse[] responses = new VKResponse[requests.length];
                for (int i = 0; i < requests.length; i++) {
                    Object answer = requests[i].answer();
                    if (answer instanceof VKError) {
                        if (listener != null) {
                            listener.onError((VKError) answer);
                        }
                        return;
                    }
                    responses[i] = (VKResponse) answer;
                }
                if (listener != null) {
                    listener.onComplete(responses);
                }
            }
        });
    }
}

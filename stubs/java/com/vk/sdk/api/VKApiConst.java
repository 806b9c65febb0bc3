// Stand-in for the VK SDK's VKApiConst: parameter names.
package com.vk.sdk.api;

public class VKApiConst {
    public static final String USER_ID = "user_id";
    public static final String USER_IDS = "user_ids";
    public static final String FIELDS = "fields";
    public static final String OWNER_ID = "owner_id";
    public static final String MESSAGE = "message";
    public static final String ATTACHMENTS = "attachments";
}

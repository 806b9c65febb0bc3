// Stand-in for the VK SDK's VKParameters: request parameters by name.
package com.vk.sdk.api;

import java.util.HashMap;
import java.util.Map;

public class VKParameters extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    public VKParameters() {
        super();
    }

    public VKParameters(Map<String, ?> from) {
        super(from);
    }

    /** Builds parameters from name, value, name, value, ... */
    public static VKParameters from(Object... args) {
        VKParameters result = new VKParameters();
        for (int i = 0; i + 1 < args.length; i += 2) {
            result.put(String.valueOf(args[i]), args[i + 1]);
        }
        return result;
    }
}

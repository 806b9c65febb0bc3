package com.pritelio.placechat.release.models;

import java.io.Serializable;

// simple class model for one message.

public class ModMessage implements Serializable {

    private static final long serialVersionUID = 4966933786117785056L;

    /**
     * Strings default to empty, not null, so callers can call equals on them directly.
     */
    public String sId = ""; // server id
    public String mId = ""; // message id
    public String text = ""; // message body text
    public String image = ""; // link for attached image
    public String video = ""; // link for attached video
    public String room = ""; // room id of this message
    public String user = ""; // sender user id
    /**
     * -1 means the send state is unknown, and it is also the fallback when the server gives none.
     */
    public int status = -1; // status of message send state
    public String unixtime = ""; // message time

    // for stickers
    public String sticker_set = "";
    public String sticker_file = "";
    public String sticker_url = "";

    /**
     * Package-private, so instances come from subclasses or this package.
     */
    ModMessage() {
    }

}

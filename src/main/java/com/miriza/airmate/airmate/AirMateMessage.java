package com.miriza.airmate.airmate;

import org.json.JSONObject;

/**
 * A community message (get_msgs / snd_msg). Natural order: newest first.
 */
public class AirMateMessage extends CommunityItem implements Comparable<AirMateMessage> {
    public int id = 0;
    public boolean is_airmate = false;
    public int sender_id = 0;
    public int dest_id = 0;
    public String sender_nickname = "";
    public String dest_nickname = "";
    public int sender_seqnum = 0;
    public int dest_seqnum = 0;
    public String subject = "";
    public String body = "";
    public int status = 0;
    public int type = 0;
    public long ts_created = 0;
    public long ts_sent = 0;
    public long ts_read = 0;
    public long ts_recv = 0;
    public String language = "";
    public int flags = 0;
    public String actions = "";
    public int body_type = 0;
    public int priority = 0;

    public AirMateMessage() {
    }

    /**
     * Text to show for a body. Body type 1 is plain text, or a JSON object whose "body" member
     * holds the text (the buddy notices the app sends); any other type is shown as it is.
     */
    public static String decode_message_body(String body, int body_type) {
        if (body == null) return "";
        if (body_type == 1 && body.trim().startsWith("{")) {
            try {
                return new JSONObject(body).optString("body", body);
            } catch (Exception e) {
            }
        }
        return body;
    }

    // sent time, or creation time for an unsent message
    private long get_ts_display() {
        return (ts_sent > 0) ? ts_sent : ts_created;
    }

    @Override
    public int compareTo(AirMateMessage o) {
        int rv = Long.compare(o.get_ts_display(), this.get_ts_display());
        if (rv != 0) return rv;
        return Integer.compare(o.id, this.id);
    }
}

/*
 * Holds a push-message answer in public fields: method, resource, result, error message and
 * content; only resource also has a getter.
 */
package tw.org.taltalix.beaconcontentsdk.json.push_message;

/** The answer of notifications/push_message and notifications/push_message_by_id. */
public class Push_message {
    public String method;
    public String resource;
    public String result;
    public String error_msg;
    public Result_content result_content;

    public String getResource() {
        return resource;
    }
}

package sms.pay.core.api;

/**
 * Stand-in for the SMS billing SDK's sender (see README). It sends nothing: every message is
 * answered at once as unpaid through the listener.
 */
public class SmsSender {
    private final SmsListener listener;

    public SmsSender(SmsListener listener) {
        this.listener = listener;
    }

    public void open(String url) {
    }

    public void send(String port, String text, Object options) {
        listener.onSmsResult(false);
    }
}

package sms.pay.core.api;

/**
 * Stand-in for the SMS billing SDK's listener (see README): told once per message sent.
 */
public interface SmsListener {
    void onSmsResult(boolean success);
}

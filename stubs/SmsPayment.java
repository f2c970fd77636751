/*
 * Stand-in for the phone's SMS billing service, which is not rebuilt here. It sends nothing and
 * answers unpaid at once. Only a test's own call to setPaid may make it answer paid.
 */
public class SmsPayment {

    private boolean paid;

    /** Sends the paid request text for stage to number; true when the payment went through. */
    public boolean send(String text, int stage, String number) {
        return paid;
    }

    /** For tests only: the answer that send gives. */
    public void setPaid(boolean paid) {
        this.paid = paid;
    }
}

/*
 * One upcoming payment as PaymentsActivity reads it from upcomingpayments.php: its position in
 * the reply as id, the overdue flag, due date, due amount and message, all as the server sends
 * them.
 */
package model;

public class PaymentItem {

    private int id;
    private String isOverdue;
    private String date;
    private String amount;
    private String message;

    public PaymentItem(int id, String isOverdue, String date, String amount, String message) {
        this.id = id;
        this.isOverdue = isOverdue;
        this.date = date;
        this.amount = amount;
        this.message = message;
    }

    public int getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

    public String getAmount() {
        return amount;
    }

    public String getMessage() {
        return message;
    }
}

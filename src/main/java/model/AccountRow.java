/*
 * One of the customer's accounts as the switch-account list shows it: the texts of its card,
 * already formatted by the screen that loads the list.
 */
package model;

/**
 * Holds display text only: every field is final, set once by the constructor and stored without
 * parsing or checks, so null values are kept as given.
 */
public class AccountRow {
    private final int id;
    private final String customerName;
    private final String accountIdentifier;
    private final String lastStatement;
    private final String lastStatementDate;
    private final String totalOwingLabel;
    private final String totalOwing;
    private final String totalOwingDate;
    private final String overdue;
    private final String overdueDate;

    /**
     * Ten positional arguments, eight of them strings in a row, so two swapped strings still
     * compile and simply show in the wrong place on the card.
     */
    public AccountRow(int id, String customerName, String accountIdentifier, String lastStatement,
                      String lastStatementDate, String totalOwingLabel, String totalOwing,
                      String totalOwingDate, String overdue, String overdueDate) {
        this.id = id;
        this.customerName = customerName;
        this.accountIdentifier = accountIdentifier;
        this.lastStatement = lastStatement;
        this.lastStatementDate = lastStatementDate;
        this.totalOwingLabel = totalOwingLabel;
        this.totalOwing = totalOwing;
        this.totalOwingDate = totalOwingDate;
        this.overdue = overdue;
        this.overdueDate = overdueDate;
    }

    /**
     * The id is returned exactly as passed to the constructor; nothing here gives it any further
     * meaning.
     */
    public int getId() {
        return id;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getAccountIdentifier() {
        return accountIdentifier;
    }

    public String getLastStatement() {
        return lastStatement;
    }

    public String getLastStatementDate() {
        return lastStatementDate;
    }

    public String getTotalOwingLabel() {
        return totalOwingLabel;
    }

    public String getTotalOwing() {
        return totalOwing;
    }

    public String getTotalOwingDate() {
        return totalOwingDate;
    }

    public String getOverdue() {
        return overdue;
    }

    public String getOverdueDate() {
        return overdueDate;
    }
}

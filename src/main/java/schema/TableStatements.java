/*
 * The CREATE TABLE statements of the app's seven tables, one per method, in the order that
 * AccountDatabase.initTables collects them. Every id is INTEGER, so that max(id) and ORDER BY ID
 * compare numbers; the other values are kept as text.
 */
package schema;

public class TableStatements {

    public String accessibleAccountsTable() {
        return "CREATE TABLE IF NOT EXISTS EFLACCESSIBLEACCOUNTS (ID INTEGER, ACCOUNTIDENTIFIER TEXT)";
    }

    public String recentStatementsTable() {
        return "CREATE TABLE IF NOT EXISTS EFLRECENTSTATEMENTS (ID INTEGER, STATEMENTIDENTIFIER TEXT, STATEMENTDATE TEXT, "
                + "CLOSINGBALANCE TEXT, STATEMENTDOWNLOADID TEXT)";
    }

    public String propertiesTable() {
        return "CREATE TABLE IF NOT EXISTS EFLPROPERTIES (ID INTEGER, PROPERTYIDENTIFIER TEXT, SHORTADDRESS TEXT)";
    }

    public String servicesTable() {
        return "CREATE TABLE IF NOT EXISTS EFLSERVICES (ID INTEGER, PROPERTYIDENTIFIER TEXT, SERVICEIDENTIFIER TEXT, "
                + "SERVICETYPE TEXT, INVOICEDUPTO TEXT, NEXTONSITEMETERREADING TEXT, NEXTINVOICEEXPECTED TEXT, "
                + "DATEAVAILABLE TEXT, CONSUMPTIONUNIT TEXT)";
    }

    public String consumptionGraphBandTable() {
        return "CREATE TABLE IF NOT EXISTS EFLCONSUMPTIONGRAPHBAND (ID INTEGER, SERVICEIDENTIFIER TEXT, TITLE TEXT)";
    }

    public String menuTable() {
        return "CREATE TABLE IF NOT EXISTS EFLMENU (ID INTEGER, PARENT TEXT, TARGET TEXT, ICONINDEX TEXT)";
    }

    public String messagesTable() {
        return "CREATE TABLE IF NOT EXISTS EFLMESSAGES (ID INTEGER, TITLE TEXT, MESSAGE TEXT, TIMESTAMP TEXT, STATUS TEXT)";
    }
}

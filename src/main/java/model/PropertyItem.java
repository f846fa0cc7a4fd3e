/*
 * One property of the account as the local tables hold it (EFLPROPERTIES), with the dates of its
 * first service (EFLSERVICES): invoiced up to, next on-site meter reading, next invoice expected.
 */
package model;

public class PropertyItem {

    private final long id;
    private final String propertyIdentifier;
    private final String propertyAddress;
    private final String serviceIdentifier;
    private final String invoicedTo;
    private final String nextMeterReading;
    private final String nextInvoice;

    public PropertyItem(long id, String propertyIdentifier, String propertyAddress, String serviceIdentifier,
                        String invoicedTo, String nextMeterReading, String nextInvoice) {
        this.id = id;
        this.propertyIdentifier = propertyIdentifier;
        this.propertyAddress = propertyAddress;
        this.serviceIdentifier = serviceIdentifier;
        this.invoicedTo = invoicedTo;
        this.nextMeterReading = nextMeterReading;
        this.nextInvoice = nextInvoice;
    }

    public long getId() {
        return id;
    }

    public String getPropertyIdentifier() {
        return propertyIdentifier;
    }

    public String getPropertyAddress() {
        return propertyAddress;
    }

    public String getInvoicedTo() {
        return invoicedTo;
    }

    public String getNextMeterReading() {
        return nextMeterReading;
    }

    public String getNextInvoice() {
        return nextInvoice;
    }
}

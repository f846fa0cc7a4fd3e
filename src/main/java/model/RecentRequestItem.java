/*
 * One service request in the recent requests list: its position id, reference number, when it was
 * raised, its type code, status, completed flag and when its status last changed.
 */
package model;

public class RecentRequestItem {

	private final int id;
	private final String referenceNumber;
	private final String dateRaised;
	private final String timeRaised;
	private final String requestType;
	private final String status;
	private final String completed;
	private final String dateCompleted;
	private final String timeCompleted;

	public RecentRequestItem(int id, String referenceNumber, String dateRaised, String timeRaised,
			String requestType, String status, String completed, String dateCompleted, String timeCompleted) {
		this.id = id;
		this.referenceNumber = referenceNumber;
		this.dateRaised = dateRaised;
		this.timeRaised = timeRaised;
		this.requestType = requestType;
		this.status = status;
		this.completed = completed;
		this.dateCompleted = dateCompleted;
		this.timeCompleted = timeCompleted;
	}

	public int getId() {
		return id;
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public String getDateRaised() {
		return dateRaised;
	}

	public String getTimeRaised() {
		return timeRaised;
	}

	public String getRequestType() {
		return requestType;
	}

	public String getStatus() {
		return status;
	}

	public String getCompleted() {
		return completed;
	}

	public String getDateCompleted() {
		return dateCompleted;
	}

	public String getTimeCompleted() {
		return timeCompleted;
	}
}

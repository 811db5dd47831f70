/*
 * Mutable holder for one queued sync entry: two integer ids, two string uuids, an object type, an
 * operation type and a timestamp. Each field has a plain getter and setter with no checks, so
 * every field stays null until it is set.
 */
package de.obviza.v2.sync;

import de.obviza.sync.serialization.OperationType;

import java.sql.Timestamp;

public class SyncQueueItem {

	private Integer objectId;
	private Integer object2Id;
	private String uuid;
	private String uuid2;
	private ObjectType objectType;
	private OperationType operationType;
	/**
	 * Stored as java.sql.Timestamp, so it carries nanosecond precision and can be bound directly
	 * as a JDBC timestamp value.
	 */
	private Timestamp date;

	public Integer getObjectId() {
		return objectId;
	}

	public void setObjectId( Integer objectId ) {
		this.objectId = objectId;
	}

	public Integer getObject2Id() {
		return object2Id;
	}

	public void setObject2Id( Integer object2Id ) {
		this.object2Id = object2Id;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid( String uuid ) {
		this.uuid = uuid;
	}

	public String getUuid2() {
		return uuid2;
	}

	public void setUuid2( String uuid2 ) {
		this.uuid2 = uuid2;
	}

	public ObjectType getObjectType() {
		return objectType;
	}

	public void setObjectType( ObjectType objectType ) {
		this.objectType = objectType;
	}

	public OperationType getOperationType() {
		return operationType;
	}

	public void setOperationType( OperationType operationType ) {
		this.operationType = operationType;
	}

	public Timestamp getDate() {
		return date;
	}

	public void setDate( Timestamp date ) {
		this.date = date;
	}

}

package com.jalvedex.social;

/**
 * A challenge sent from one player to another, with a text or binary payload of the game's own.
 *
 * @see PPYSocialChallengeService
 */
public class PPYSocialChallengeRecord {
    /** The payload is a string */
    public static final int PAYLOAD_STRING = 0;
    /** The payload is binary */
    public static final int PAYLOAD_BINARY = 1;

    private int recordID;
    private int challengeDefinitionID;
    private int senderUserID;
    private int receiverUserID;
    private String message;
    private String payload;
    private byte[] payloadBinary;
    /**
     * A new record counts as a string payload, with both payload fields null.
     */
    private int payloadType = PAYLOAD_STRING;

    public int getRecordID() {
        return recordID;
    }

    public void setRecordID(int recordID) {
        this.recordID = recordID;
    }

    public int getChallengeDefinitionID() {
        return challengeDefinitionID;
    }

    public void setChallengeDefinitionID(int challengeDefinitionID) {
        this.challengeDefinitionID = challengeDefinitionID;
    }

    public int getSenderUserID() {
        return senderUserID;
    }

    public void setSenderUserID(int senderUserID) {
        this.senderUserID = senderUserID;
    }

    public int getReceiverUserID() {
        return receiverUserID;
    }

    public void setReceiverUserID(int receiverUserID) {
        this.receiverUserID = receiverUserID;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getPayload() {
        return payload;
    }

    /**
     * Sets a string payload; any binary payload is dropped.
     */
    public void setPayload(String payload) {
        // Together with setPayloadBinary, this keeps exactly one payload kind set and payloadType
        // naming it.
        this.payload = payload;
        this.payloadBinary = null;
        this.payloadType = PAYLOAD_STRING;
    }

    /**
     * This returns the stored array itself, so changes to it show in the record.
     */
    public byte[] getPayloadBinary() {
        return payloadBinary;
    }

    /**
     * Sets a binary payload; any string payload is dropped.
     */
    public void setPayloadBinary(byte[] payloadBinary) {
        // The array is stored as given, not copied, so later changes by the caller show in the
        // record.
        this.payloadBinary = payloadBinary;
        this.payload = null;
        this.payloadType = PAYLOAD_BINARY;
    }

    /**
     * @return {@link #PAYLOAD_STRING} or {@link #PAYLOAD_BINARY}
     */
    public int getPayloadType() {
        return payloadType;
    }
}
